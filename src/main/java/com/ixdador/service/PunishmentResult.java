/*
 * Carries the outcome of a punishment call from PunishmentService: whether the crime was found,
 * whether a fine applied, whether the economy was reachable, and which players' withdrawals
 * failed.
 */
package com.ixdador.service;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PunishmentResult {
    private final boolean success;
    private final boolean economyConfigured;
    private final boolean economyAvailable;
    private final List<UUID> economyFailed;

    public PunishmentResult(boolean success, boolean economyConfigured, boolean economyAvailable, List<UUID> economyFailed) {
        this.success = success;
        this.economyConfigured = economyConfigured;
        this.economyAvailable = economyAvailable;
        // A null list is stored as an empty list, so callers can iterate without a null check.
        this.economyFailed = economyFailed == null ? Collections.emptyList() : economyFailed;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isEconomyConfigured() {
        return economyConfigured;
    }

    public boolean isEconomyAvailable() {
        return economyAvailable;
    }

    public List<UUID> getEconomyFailed() {
        return economyFailed;
    }

    /**
     * Marks a crime key with no definition: success false and both economy flags false.
     */
    public static PunishmentResult notFound() {
        return new PunishmentResult(false, false, false, Collections.emptyList());
    }
}
