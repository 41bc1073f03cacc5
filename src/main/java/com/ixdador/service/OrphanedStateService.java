/*
 * Caches each player's orphaned flag from the player-meta store. handleJoin loads it, handleQuit
 * drops it, and isOrphaned reloads on a cache miss. setOrphaned writes to the DAO first, then to
 * the cache.
 */
package com.ixdador.service;

import com.ixdador.db.PlayerMetaDao;
import com.ixdador.model.PlayerMeta;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class OrphanedStateService {
    private final PlayerMetaDao playerMetaDao;
    private final Map<UUID, Boolean> orphanedCache = new ConcurrentHashMap<>();

    public OrphanedStateService(PlayerMetaDao playerMetaDao) {
        this.playerMetaDao = playerMetaDao;
    }

    public void handleJoin(Player player) {
        load(player.getUniqueId());
    }

    public void handleQuit(Player player) {
        orphanedCache.remove(player.getUniqueId());
    }

    /**
     * A miss for any UUID, including an offline player's, loads the value and caches it. The entry
     * stays until handleQuit runs for that UUID.
     */
    public boolean isOrphaned(UUID uuid) {
        Boolean cached = orphanedCache.get(uuid);
        if (cached != null) {
            return cached;
        }
        return load(uuid);
    }

    public void setOrphaned(UUID uuid, boolean orphaned) {
        playerMetaDao.setOrphaned(uuid, orphaned);
        orphanedCache.put(uuid, orphaned);
    }

    private boolean load(UUID uuid) {
        PlayerMeta meta = playerMetaDao.get(uuid);
        // A player with no stored meta counts as not orphaned.
        boolean orphaned = meta != null && meta.isOrphaned();
        orphanedCache.put(uuid, orphaned);
        return orphaned;
    }
}
