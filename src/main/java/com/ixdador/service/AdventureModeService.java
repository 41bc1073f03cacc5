/*
 * Forces players into adventure mode while they are restricted and puts their earlier game mode
 * back once they are not. apply checks the restrictions.force_adventure switch and a bypass
 * permission, then either saves the current mode in the player metadata store before switching, or
 * reads that saved mode back, applies it and clears it.
 */
package com.ixdador.service;

import com.ixdador.config.ConfigManager;
import com.ixdador.db.PlayerMetaDao;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class AdventureModeService {
    private final ConfigManager configManager;
    private final PlayerMetaDao playerMetaDao;

    public AdventureModeService(ConfigManager configManager, PlayerMetaDao playerMetaDao) {
        this.configManager = configManager;
        this.playerMetaDao = playerMetaDao;
    }

    public void apply(Player player, boolean shouldRestrict) {
        // The switch defaults to off, so with the key missing nothing is changed.
        if (!configManager.getBoolean("restrictions.force_adventure", false)) {
            return;
        }
        if (player == null || hasBypass(player)) {
            return;
        }
        if (shouldRestrict) {
            ensureAdventure(player);
        } else {
            restore(player);
        }
    }

    private void ensureAdventure(Player player) {
        UUID uuid = player.getUniqueId();
        String stored = playerMetaDao.getLastGamemode(uuid);
        // The mode is recorded only when nothing is stored, so a second restrict call cannot
        // overwrite the original mode with ADVENTURE.
        if (stored == null || stored.isEmpty()) {
            playerMetaDao.setLastGamemode(uuid, player.getGameMode().name());
        }
        if (player.getGameMode() != GameMode.ADVENTURE) {
            player.setGameMode(GameMode.ADVENTURE);
        }
    }

    private void restore(Player player) {
        UUID uuid = player.getUniqueId();
        String stored = playerMetaDao.getLastGamemode(uuid);
        // With no saved mode the restore_fallback value is used (default SURVIVAL); NONE, in any
        // letter case, leaves the game mode untouched.
        if (stored == null || stored.isEmpty()) {
            String fallback = getFallbackMode();
            if ("NONE".equalsIgnoreCase(fallback)) {
                return;
            }
            GameMode mode = parseGameMode(fallback);
            if (mode != null && player.getGameMode() != mode) {
                player.setGameMode(mode);
            }
            return;
        }
        GameMode mode = parseGameMode(stored);
        // A stored name that is not a GameMode constant falls back to the configured fallback; if
        // that also fails the mode is left alone, but the stored value is still cleared below.
        if (mode == null) {
            mode = parseGameMode(getFallbackMode());
        }
        if (mode != null && player.getGameMode() != mode) {
            player.setGameMode(mode);
        }
        // Clearing the saved mode lets the next restriction record a fresh one.
        playerMetaDao.setLastGamemode(uuid, null);
    }

    private boolean hasBypass(Player player) {
        String perm = configManager.getConfig().getString("restrictions.adventure_bypass_permission", "");
        return perm != null && !perm.isEmpty() && player.hasPermission(perm);
    }

    private String getFallbackMode() {
        return configManager.getConfig().getString("restrictions.adventure_restore_fallback", "SURVIVAL");
    }

    private GameMode parseGameMode(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // Matching ignores case, so "survival" becomes SURVIVAL; an unknown name yields null
            // instead of throwing.
            return GameMode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
