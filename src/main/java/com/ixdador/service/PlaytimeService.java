/*
 * Tracks each online player's total playtime as a stored base plus the seconds since the last
 * save. Join upserts the player, loads the stored total and starts the clock. saveSession writes
 * the elapsed whole seconds to the DAO as an increment and moves the base and the clock forward
 * together. Quit saves and then clears both maps, and saveAllOnline flushes every online player.
 */
package com.ixdador.service;

import com.ixdador.db.PlayerMetaDao;
import com.ixdador.model.PlayerMeta;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlaytimeService {
    private final PlayerMetaDao playerMetaDao;
    private final Map<UUID, Long> basePlaytime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSaveMillis = new ConcurrentHashMap<>();

    public PlaytimeService(PlayerMetaDao playerMetaDao) {
        this.playerMetaDao = playerMetaDao;
    }

    public void handleJoin(Player player) {
        UUID uuid = player.getUniqueId();
        playerMetaDao.upsertPlayer(uuid, player.getName());
        PlayerMeta meta = playerMetaDao.get(uuid);
        long base = meta != null ? meta.getTotalPlaytimeSeconds() : 0L;
        basePlaytime.put(uuid, base);
        lastSaveMillis.put(uuid, System.currentTimeMillis());
    }

    public void handleQuit(Player player) {
        saveSession(player.getUniqueId());
        basePlaytime.remove(player.getUniqueId());
        lastSaveMillis.remove(player.getUniqueId());
    }

    public void saveAllOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            saveSession(player.getUniqueId());
        }
    }

    /**
     * For a player not tracked here, the stored DAO total is returned. Otherwise, with a base of
     * 3600 and a last save 2500 ms ago, the result is 3600 + 2 = 3602.
     */
    public long getTotalPlaytimeSeconds(UUID uuid) {
        Long base = basePlaytime.get(uuid);
        Long lastSave = lastSaveMillis.get(uuid);
        if (base == null || lastSave == null) {
            PlayerMeta meta = playerMetaDao.get(uuid);
            return meta != null ? meta.getTotalPlaytimeSeconds() : 0L;
        }
        long now = System.currentTimeMillis();
        long delta = Math.max(0L, (now - lastSave) / 1000L);
        return base + delta;
    }

    /**
     * Whole seconds are written and the clock moves to now, so a 2.7 s gap stores 2 and drops 0.7.
     * Under one second nothing is written and the clock stays put, so the time keeps adding up
     * until the next save.
     */
    private void saveSession(UUID uuid) {
        Long lastSave = lastSaveMillis.get(uuid);
        if (lastSave == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Math.max keeps a backwards system clock from producing a negative increment.
        long deltaSeconds = Math.max(0L, (now - lastSave) / 1000L);
        if (deltaSeconds <= 0L) {
            return;
        }
        playerMetaDao.incrementPlaytime(uuid, deltaSeconds);
        long updatedBase = basePlaytime.getOrDefault(uuid, 0L) + deltaSeconds;
        basePlaytime.put(uuid, updatedBase);
        lastSaveMillis.put(uuid, now);
    }
}
