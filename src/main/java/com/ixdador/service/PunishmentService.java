/*
 * Applies a configured crime to an offender and, where the crime sets a guarantor share, to the
 * offender's guarantor. The crime is looked up by its upper-cased key. The offender gets the
 * punishment at full share, and the guarantor gets a copy scaled by the share. Fines are then
 * withdrawn through EconomyService, and failures are collected into a PunishmentResult. Kicks and
 * bans go through Essentials when that is enabled and available, and through BanService otherwise.
 */
package com.ixdador.service;

import com.ixdador.config.ConfigManager;
import com.ixdador.model.CrimeDefinition;
import com.ixdador.model.PunishmentDefinition;
import com.ixdador.model.PunishmentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PunishmentService {
    private final ConfigManager configManager;
    private final BanService banService;
    private final GuaranteeService guaranteeService;
    private final EconomyService economyService;
    private final EssentialsService essentialsService;

    public PunishmentService(ConfigManager configManager,
                             BanService banService,
                             GuaranteeService guaranteeService,
                             EconomyService economyService,
                             EssentialsService essentialsService) {
        this.configManager = configManager;
        this.banService = banService;
        this.guaranteeService = guaranteeService;
        this.economyService = economyService;
        this.essentialsService = essentialsService;
    }

    /**
     * crimeKey must not be null, because it is upper-cased before the lookup. The guarantor is
     * looked up even when applyPunishment is false, so the guarantor's fine still applies.
     */
    public PunishmentResult applyReason(UUID offenderUuid, String crimeKey, String reasonOverride, boolean applyPunishment, boolean applyEconomy) {
        CrimeDefinition crime = configManager.getCrime(crimeKey.toUpperCase(Locale.ROOT));
        if (crime == null) {
            return PunishmentResult.notFound();
        }

        if (applyPunishment) {
            applyPunishment(offenderUuid, crime.getPunishment(), 1.0, reasonOverride);
        }

        UUID guarantorUuid = null;
        if (crime.getGuarantorShare() > 0.0) {
            guarantorUuid = guaranteeService.getGuarantor(offenderUuid);
            if (guarantorUuid != null && applyPunishment) {
                applyPunishment(guarantorUuid, crime.getPunishment(), crime.getGuarantorShare(), reasonOverride);
            }
        }

        // A crime with amount 0 counts as no fine configured, and no withdrawal is tried.
        boolean economyConfigured = applyEconomy && crime.getEconomyAmount() > 0.0;
        boolean economyAvailable = true;
        List<UUID> economyFailed = new ArrayList<>();

        if (applyEconomy) {
            if (economyConfigured) {
                EconomyService.EconomyWithdrawResult res = economyService.withdraw(offenderUuid, crime.getEconomyAmount());
                if (res == EconomyService.EconomyWithdrawResult.NOT_AVAILABLE) {
                    economyAvailable = false;
                } else if (res == EconomyService.EconomyWithdrawResult.FAILURE) {
                    economyFailed.add(offenderUuid);
                }
            }

            // The guarantor is not charged if the offender's withdrawal reported NOT_AVAILABLE.
            // For example, an amount of 100 with share 0.5 takes 50 from the guarantor.
            if (guarantorUuid != null && economyConfigured && economyAvailable) {
                double shareAmount = crime.getEconomyAmount() * crime.getGuarantorShare();
                if (shareAmount > 0.0) {
                    EconomyService.EconomyWithdrawResult res = economyService.withdraw(guarantorUuid, shareAmount);
                    if (res == EconomyService.EconomyWithdrawResult.NOT_AVAILABLE) {
                        economyAvailable = false;
                    } else if (res == EconomyService.EconomyWithdrawResult.FAILURE) {
                        economyFailed.add(guarantorUuid);
                    }
                }
            }
        }

        return new PunishmentResult(true, economyConfigured, economyAvailable, economyFailed);
    }

    /**
     * Punishes and fines only the guarantor, always applying the punishment. With no share or no
     * guarantor, it reports success with no fine and the economy marked available.
     */
    public PunishmentResult applyGuarantorShare(UUID offenderUuid, String crimeKey, String reasonOverride, boolean applyEconomy) {
        CrimeDefinition crime = configManager.getCrime(crimeKey.toUpperCase(Locale.ROOT));
        if (crime == null) {
            return PunishmentResult.notFound();
        }
        if (crime.getGuarantorShare() <= 0.0) {
            return new PunishmentResult(true, false, true, Collections.emptyList());
        }

        UUID guarantorUuid = guaranteeService.getGuarantor(offenderUuid);
        if (guarantorUuid == null) {
            return new PunishmentResult(true, false, true, Collections.emptyList());
        }

        applyPunishment(guarantorUuid, crime.getPunishment(), crime.getGuarantorShare(), reasonOverride);

        boolean economyConfigured = applyEconomy && crime.getEconomyAmount() > 0.0;
        boolean economyAvailable = true;
        List<UUID> economyFailed = new ArrayList<>();

        if (economyConfigured) {
            double shareAmount = crime.getEconomyAmount() * crime.getGuarantorShare();
            if (shareAmount > 0.0) {
                EconomyService.EconomyWithdrawResult res = economyService.withdraw(guarantorUuid, shareAmount);
                if (res == EconomyService.EconomyWithdrawResult.NOT_AVAILABLE) {
                    economyAvailable = false;
                } else if (res == EconomyService.EconomyWithdrawResult.FAILURE) {
                    economyFailed.add(guarantorUuid);
                }
            }
        }

        return new PunishmentResult(true, economyConfigured, economyAvailable, economyFailed);
    }

    /**
     * Scaling happens only when share is below 1, and kicks are never scaled. A temp ban of 3600 s
     * at share 0.25 becomes 900 s, with a floor of 1 s. A perma ban becomes a temp ban of fallback
     * × share only when guarantor_perma_fallback_seconds is above 0; otherwise it stays permanent.
     */
    private void applyPunishment(UUID targetUuid, PunishmentDefinition base, double share, String reasonOverride) {
        PunishmentType type = base.getType();
        long durationSeconds = base.getDurationSeconds();
        // A non-empty override replaces the crime's configured reason.
        String reason = reasonOverride != null && !reasonOverride.isEmpty() ? reasonOverride : base.getReason();

        if (share < 1.0) {
            if (type == PunishmentType.TEMP_BAN) {
                durationSeconds = Math.max(1, Math.round(durationSeconds * share));
            } else if (type == PunishmentType.PERMA_BAN) {
                long fallback = configManager.getLong("punishments.guarantor_perma_fallback_seconds", 0L);
                if (fallback > 0) {
                    type = PunishmentType.TEMP_BAN;
                    durationSeconds = Math.max(1, Math.round(fallback * share));
                }
            }
        }

        if (type == PunishmentType.KICK) {
            if (!applyEssentialsKick(targetUuid, reason)) {
                banService.kick(targetUuid, reason);
            }
            return;
        }

        if (type == PunishmentType.PERMA_BAN) {
            // When Essentials performs the perma ban, handlePermaBanSideEffects is called
            // separately; the BanService path does not call it here.
            if (!applyEssentialsBan(targetUuid, reason, null)) {
                banService.ban(targetUuid, reason, null);
            } else {
                banService.handlePermaBanSideEffects(targetUuid);
            }
            return;
        }

        if (type == PunishmentType.TEMP_BAN) {
            if (!applyEssentialsBan(targetUuid, reason, durationSeconds)) {
                banService.ban(targetUuid, reason, durationSeconds);
            }
        }
    }

    /**
     * A null duration asks Essentials for a permanent ban. Returning false makes the caller fall
     * back to BanService, which happens when the config flag is off, the service is absent or
     * unavailable, or Essentials reports failure.
     */
    private boolean applyEssentialsBan(UUID uuid, String reason, Long durationSeconds) {
        if (!configManager.getBoolean("punishments.use_essentials_if_available", true)) {
            return false;
        }
        if (essentialsService == null || !essentialsService.isAvailable()) {
            return false;
        }
        return essentialsService.ban(uuid, reason, durationSeconds);
    }

    private boolean applyEssentialsKick(UUID uuid, String reason) {
        if (!configManager.getBoolean("punishments.use_essentials_if_available", true)) {
            return false;
        }
        if (essentialsService == null || !essentialsService.isAvailable()) {
            return false;
        }
        return essentialsService.kick(uuid, reason);
    }
}
