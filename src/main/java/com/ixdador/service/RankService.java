/*
 * Picks a player's rank from the config's ordered rank list and derives guarantor eligibility and
 * the guarantee cap from it. When no rank matches, the "default" rank is used.
 */
package com.ixdador.service;

import com.ixdador.config.ConfigManager;
import com.ixdador.model.RankDefinition;

import java.util.List;

import org.bukkit.entity.Player;

public class RankService {
    private final ConfigManager configManager;

    public RankService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Returns the first rank whose permission is empty or held by the player, so a rank with no
     * permission matches everyone and hides every rank after it.
     */
    public RankDefinition resolveRank(Player player) {
        List<RankDefinition> ordered = configManager.getOrderedRanks();
        for (RankDefinition rank : ordered) {
            String permission = rank.getPermission();
            if (permission == null || permission.isEmpty()) {
                return rank;
            }
            if (player.hasPermission(permission)) {
                return rank;
            }
        }
        return configManager.getRank("default");
    }

    public boolean canBeGuarantor(Player player, long playtimeSeconds) {
        RankDefinition rank = resolveRank(player);
        if (rank == null) {
            return false;
        }
        if (!rank.canBeGuarantor()) {
            return false;
        }
        // Hours are turned into seconds: a 10-hour minimum needs 36000 seconds, so 35999 fails.
        long requiredSeconds = rank.getMinPlaytimeHours() * 3600L;
        return playtimeSeconds >= requiredSeconds;
    }

    public int getMaxGuarantees(Player player) {
        RankDefinition rank = resolveRank(player);
        if (rank == null) {
            // With no rank resolved, not even "default", the player may hold no guarantees.
            return 0;
        }
        return rank.getMaxGuarantees();
    }
}
