/*
 * Watches ban, tempban and kick commands from players or the console and, while the hook is
 * enabled and Essentials is available, mirrors them into this plugin's punishment system. Both
 * handlers feed handleCommand. It parses the command line, checks the sender's permission on the
 * registered command and resolves the target name to a UUID. It then applies permanent-ban side
 * effects, turns the reason text into a reason key and passes that key to the guarantor-share
 * punishment. Commands the Essentials service flags as an internal dispatch are skipped.
 */
package com.ixdador.listener;

import com.ixdador.config.ConfigManager;
import com.ixdador.db.PlayerMetaDao;
import com.ixdador.service.AuditService;
import com.ixdador.service.BanService;
import com.ixdador.service.EssentialsService;
import com.ixdador.service.NameService;
import com.ixdador.service.PunishmentResult;
import com.ixdador.service.PunishmentService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class EssentialsHookListener implements Listener {
    private final ConfigManager configManager;
    private final PunishmentService punishmentService;
    private final PlayerMetaDao playerMetaDao;
    private final NameService nameService;
    private final EssentialsService essentialsService;
    private final AuditService auditService;
    private final BanService banService;

    public EssentialsHookListener(ConfigManager configManager,
                                  PunishmentService punishmentService,
                                  PlayerMetaDao playerMetaDao,
                                  NameService nameService,
                                  EssentialsService essentialsService,
                                  AuditService auditService,
                                  BanService banService) {
        this.configManager = configManager;
        this.punishmentService = punishmentService;
        this.playerMetaDao = playerMetaDao;
        this.nameService = nameService;
        this.essentialsService = essentialsService;
        this.auditService = auditService;
        this.banService = banService;
    }

    /**
     * MONITOR priority with ignoreCancelled means only commands no other listener cancelled reach
     * the hook, and the event itself is never modified here.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!shouldHook()) {
            return;
        }
        if (essentialsService.isInternalDispatch()) {
            return;
        }
        handleCommand(event.getMessage(), event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        if (!shouldHook()) {
            return;
        }
        if (essentialsService.isInternalDispatch()) {
            return;
        }
        handleCommand(event.getCommand(), event.getSender());
    }

    /**
     * The hook needs both the config switch, which is on by default, and an available Essentials
     * service.
     */
    private boolean shouldHook() {
        if (!configManager.getBoolean("punishments.essentials.hook_enabled", true)) {
            return false;
        }
        return essentialsService.isAvailable();
    }

    private void handleCommand(String rawCommand, CommandSender sender) {
        if (rawCommand == null || rawCommand.trim().isEmpty()) {
            return;
        }
        String trimmed = rawCommand.trim();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        // Splitting on whitespace runs puts the command label at index 0 and the target at index
        // 1. With fewer than two tokens there is no target, so nothing happens.
        String[] parts = trimmed.split("\\s+");
        if (parts.length < 2) {
            return;
        }
        String command = parts[0].toLowerCase(Locale.ROOT);
        List<String> banCommands = getLowerList("punishments.essentials.hook_ban_commands", List.of("ban", "essentials:ban"));
        List<String> tempbanCommands = getLowerList("punishments.essentials.hook_tempban_commands", List.of("tempban", "essentials:tempban"));
        List<String> kickCommands = getLowerList("punishments.essentials.hook_kick_commands", List.of("kick", "essentials:kick"));

        // For "/tempban Steve 1d griefing" the tokens are [tempban, Steve, 1d, griefing], so the
        // duration at index 2 is skipped and the reason starts at 3. Ban and kick carry no
        // duration, so their reason starts at 2.
        int reasonStartIndex;
        boolean permaBan = false;
        if (banCommands.contains(command)) {
            reasonStartIndex = 2;
            permaBan = true;
        } else if (tempbanCommands.contains(command)) {
            reasonStartIndex = 3;
        } else if (kickCommands.contains(command)) {
            reasonStartIndex = 2;
        } else {
            return;
        }

        // Permission is tested silently against whatever command the server map has under that
        // label, so an unknown label or a sender without permission mirrors nothing.
        Command registered = Bukkit.getCommandMap().getCommand(command);
        if (registered == null || !registered.testPermissionSilent(sender)) {
            return;
        }

        String targetName = parts[1];
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) {
            return;
        }

        // Side effects run as soon as the target resolves and before the reason checks, so a bare
        // "/ban Steve" still triggers them.
        if (permaBan) {
            banService.handlePermaBanSideEffects(targetUuid);
        }

        if (parts.length <= reasonStartIndex) {
            return;
        }
        String reasonFull = join(parts, reasonStartIndex);
        if (reasonFull.isEmpty()) {
            return;
        }

        // FIRST_TOKEN is the default and applies to any value other than CONTAINS; it takes the
        // first reason word as the key, e.g. "griefing" from "griefing at spawn". CONTAINS
        // searches the whole reason for a configured crime suggestion.
        String matchMode = configManager.getConfig().getString("punishments.essentials.reason_match", "FIRST_TOKEN");
        String key;
        if ("CONTAINS".equalsIgnoreCase(matchMode)) {
            key = findReasonByContains(reasonFull);
        } else {
            key = parts[reasonStartIndex];
        }
        if (key == null || key.isEmpty()) {
            return;
        }

        boolean applyEconomy = configManager.getBoolean("punishments.essentials.apply_economy_share", false);
        // The key selects the punishment and the full reason travels with it. The economy share is
        // applied only when the config enables it, which it does not by default.
        PunishmentResult result = punishmentService.applyGuarantorShare(targetUuid, key, reasonFull, applyEconomy);
        if (!result.isSuccess()) {
            return;
        }
        auditService.log("ESSENTIALS_HOOK " + sender.getName() + " -> " + nameService.getName(targetUuid) + " reason=" + key + " raw=\"" + reasonFull + "\"");
        // Economy problems are reported to the command sender: once when an economy is configured
        // but unavailable, and once per player whose economy step failed.
        if (result.isEconomyConfigured() && !result.isEconomyAvailable()) {
            sender.sendMessage(configManager.message("economy_not_available"));
        }
        if (!result.getEconomyFailed().isEmpty()) {
            for (UUID failed : result.getEconomyFailed()) {
                sender.sendMessage(configManager.message("economy_failed", Map.of("player", nameService.getName(failed))));
            }
        }
    }

    /**
     * Tokens are rejoined with single spaces, so whitespace runs in the typed reason collapse to
     * one space.
     */
    private String join(String[] parts, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < parts.length; i++) {
            if (i > start) {
                sb.append(' ');
            }
            sb.append(parts[i]);
        }
        return sb.toString().trim();
    }

    /**
     * Suggestions are tried longest first, so the more specific one wins. With "grief" and
     * "griefing" configured, "griefing at spawn" matches "griefing". Matching ignores case,
     * returns the suggestion as configured, and returns null when none occurs.
     */
    private String findReasonByContains(String reasonFull) {
        String lower = reasonFull.toLowerCase(Locale.ROOT);
        List<String> suggestions = configManager.getCrimeSuggestions().stream()
                .sorted((a, b) -> Integer.compare(b.length(), a.length()))
                .collect(Collectors.toList());
        for (String suggestion : suggestions) {
            if (suggestion == null || suggestion.isEmpty()) {
                continue;
            }
            if (lower.contains(suggestion.toLowerCase(Locale.ROOT))) {
                return suggestion;
            }
        }
        return null;
    }

    /**
     * Falls back to the defaults when the config list is missing or empty. Entries are lower-cased
     * to compare with the lower-cased label, and empty entries are dropped.
     */
    private List<String> getLowerList(String path, List<String> fallback) {
        List<String> list = configManager.getConfig().getStringList(path);
        if (list == null || list.isEmpty()) {
            list = fallback;
        }
        return list.stream()
                .filter(v -> v != null && !v.isEmpty())
                .map(v -> v.toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());
    }

    /**
     * Tries an exact-name online player first, then the player metadata table, then the server's
     * cached offline profile, ignoring a cached profile without a name. Null leaves the command
     * unmirrored.
     */
    private UUID resolveUuid(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        UUID fromDb = playerMetaDao.findUuidByName(name);
        if (fromDb != null) {
            return fromDb;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(name);
        if (offline != null && offline.getName() != null) {
            return offline.getUniqueId();
        }
        return null;
    }
}
