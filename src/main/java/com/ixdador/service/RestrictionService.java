/*
 * Decides whether a player is restricted. It combines LobbyService's no-guarantor flag with the
 * orphaned flag, and each check is switched on or off by config.
 */
package com.ixdador.service;

import com.ixdador.config.ConfigManager;

import org.bukkit.entity.Player;

public class RestrictionService {
    private final OrphanedStateService orphanedStateService;
    private final LobbyService lobbyService;
    private final ConfigManager configManager;

    public RestrictionService(OrphanedStateService orphanedStateService, LobbyService lobbyService, ConfigManager configManager) {
        this.orphanedStateService = orphanedStateService;
        this.lobbyService = lobbyService;
        this.configManager = configManager;
    }

    public boolean isRestricted(Player player) {
        // The no-guarantor check is off by default and the orphaned check on. isNoGuarantor reads
        // the lobby set even when the lobby is disabled, and isOrphaned may query the DAO on a
        // cache miss.
        boolean applyNoGuarantor = configManager.getBoolean("restrictions.apply_when_no_guarantor", false);
        boolean applyOrphaned = configManager.getBoolean("restrictions.apply_when_orphaned", true);
        if (applyNoGuarantor && lobbyService.isNoGuarantor(player)) {
            return true;
        }
        if (applyOrphaned) {
            return orphanedStateService.isOrphaned(player.getUniqueId());
        }
        return false;
    }
}
