package com.ixdador.db;

import com.ixdador.model.PlayerMeta;

import java.util.List;
import java.util.UUID;

/**
 * Reads and writes player_meta, one row per player who has joined.
 */
public class PlayerMetaDao extends Dao {
    public PlayerMetaDao(Database database) {
        super(database);
    }

    /**
     * Inserts the row on first join; later joins only refresh the name and updated_at, so
     * playtime and flags are kept.
     */
    public void upsertPlayer(UUID uuid, String name) {
        update("INSERT INTO player_meta (uuid, name, updated_at) VALUES (?, ?, ?) "
                + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, updated_at = excluded.updated_at",
                uuid.toString(), name, System.currentTimeMillis());
    }

    public PlayerMeta get(UUID uuid) {
        List<PlayerMeta> rows = queryRows("SELECT name, total_playtime_seconds, orphaned, last_request_at "
                        + "FROM player_meta WHERE uuid = ?",
                rs -> new PlayerMeta(uuid, rs.getString("name"), rs.getLong("total_playtime_seconds"),
                        rs.getInt("orphaned") != 0, rs.getLong("last_request_at")),
                uuid.toString());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Names are matched ignoring case. When several rows share a name, the most recently updated
     * one wins.
     */
    public UUID findUuidByName(String name) {
        String uuid = queryFirst("SELECT uuid FROM player_meta WHERE name = ? COLLATE NOCASE "
                + "ORDER BY updated_at DESC LIMIT 1", name);
        return uuid == null ? null : UUID.fromString(uuid);
    }

    public void incrementPlaytime(UUID uuid, long seconds) {
        update("UPDATE player_meta SET total_playtime_seconds = total_playtime_seconds + ? WHERE uuid = ?",
                seconds, uuid.toString());
    }

    public void setOrphaned(UUID uuid, boolean orphaned) {
        update("UPDATE player_meta SET orphaned = ? WHERE uuid = ?", orphaned ? 1 : 0, uuid.toString());
    }

    /**
     * 0 when the player has no row, so a first request never meets a cooldown.
     */
    public long getLastRequestAt(UUID uuid) {
        PlayerMeta meta = get(uuid);
        return meta != null ? meta.getLastRequestAtMillis() : 0L;
    }

    public void setLastRequestAt(UUID uuid, long millis) {
        update("UPDATE player_meta SET last_request_at = ? WHERE uuid = ?", millis, uuid.toString());
    }

    public String getLastGamemode(UUID uuid) {
        return queryFirst("SELECT last_gamemode FROM player_meta WHERE uuid = ?", uuid.toString());
    }

    /**
     * A null value clears the stored mode.
     */
    public void setLastGamemode(UUID uuid, String gamemode) {
        update("UPDATE player_meta SET last_gamemode = ? WHERE uuid = ?", gamemode, uuid.toString());
    }
}
