/*
 * Maps rows of the bans table, keyed by the player's UUID as text, to and from BanRecord through
 * the shared Dao helpers: get reads one row, upsert writes a whole row and remove deletes it.
 */
package com.ixdador.db;

import com.ixdador.model.BanRecord;

import java.util.List;
import java.util.UUID;

/**
 * Reads and writes the plug-in's own bans. A NULL expires_at stands for a permanent ban.
 */
public class BanDao extends Dao {
    public BanDao(Database database) {
        super(database);
    }

    public BanRecord get(UUID uuid) {
        // getObject is checked before getLong because getLong returns 0 for SQL NULL, which would
        // lose the NULL that marks a permanent ban.
        List<BanRecord> rows = queryRows("SELECT reason, created_at, expires_at FROM bans WHERE uuid = ?",
                rs -> new BanRecord(uuid, rs.getString("reason"), rs.getLong("created_at"),
                        rs.getObject("expires_at") == null ? null : rs.getLong("expires_at")),
                uuid.toString());
        // Null means no ban is stored or the query failed.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void upsert(BanRecord record) {
        // A clash on the row's unique key replaces the old row.
        update("INSERT OR REPLACE INTO bans (uuid, reason, created_at, expires_at) VALUES (?, ?, ?, ?)",
                record.getUuid().toString(), record.getReason(), record.getCreatedAtMillis(), record.getExpiresAtMillis());
    }

    public void remove(UUID uuid) {
        update("DELETE FROM bans WHERE uuid = ?", uuid.toString());
    }
}
