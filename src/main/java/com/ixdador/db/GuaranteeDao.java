/*
 * Stores who guarantees whom in the guarantees table, one row per guaranteed player holding that
 * player's guarantor, through the shared Dao helpers. Lookups go both ways: from a player to their
 * guarantor, or from a guarantor to everyone they guarantee. UUIDs are written as text and parsed
 * back on every read.
 */
package com.ixdador.db;

import java.util.List;
import java.util.UUID;

/**
 * Reads and writes guarantees: one row per guaranteed player, naming their guarantor. Lists are
 * oldest first.
 */
public class GuaranteeDao extends Dao {
    public GuaranteeDao(Database database) {
        super(database);
    }

    public UUID getGuarantor(UUID playerUuid) {
        String guarantor = queryFirst("SELECT guarantor_uuid FROM guarantees WHERE player_uuid = ?", playerUuid.toString());
        return guarantor == null ? null : UUID.fromString(guarantor);
    }

    public List<UUID> getGuaranteedByGuarantor(UUID guarantorUuid) {
        // Two rows can share a created_at millisecond, so rowid breaks the tie and keeps insertion
        // order.
        return queryUuids("SELECT player_uuid FROM guarantees WHERE guarantor_uuid = ? ORDER BY created_at, rowid",
                guarantorUuid.toString());
    }

    public int countGuaranteedByGuarantor(UUID guarantorUuid) {
        String count = queryFirst("SELECT COUNT(*) FROM guarantees WHERE guarantor_uuid = ?", guarantorUuid.toString());
        // COUNT(*) always yields one row, which queryFirst returns as text; null only comes from a
        // failed query, which is then reported as 0.
        return count == null ? 0 : Integer.parseInt(count);
    }

    public void createGuarantee(UUID playerUuid, UUID guarantorUuid) {
        // The creation time is taken here, not passed in, and drives the oldest-first order of the
        // lists.
        update("INSERT INTO guarantees (player_uuid, guarantor_uuid, created_at) VALUES (?, ?, ?)",
                playerUuid.toString(), guarantorUuid.toString(), System.currentTimeMillis());
    }

    public void removeGuarantee(UUID playerUuid) {
        update("DELETE FROM guarantees WHERE player_uuid = ?", playerUuid.toString());
    }

    public List<GuaranteeRow> getAll() {
        // Both columns are read by position, so the column order in the SELECT must match the
        // constructor's argument order.
        return queryRows("SELECT player_uuid, guarantor_uuid FROM guarantees ORDER BY created_at, rowid",
                rs -> new GuaranteeRow(UUID.fromString(rs.getString(1)), UUID.fromString(rs.getString(2))));
    }

    public static class GuaranteeRow {
        private final UUID playerUuid;
        private final UUID guarantorUuid;

        public GuaranteeRow(UUID playerUuid, UUID guarantorUuid) {
            this.playerUuid = playerUuid;
            this.guarantorUuid = guarantorUuid;
        }

        public UUID getPlayerUuid() {
            return playerUuid;
        }

        public UUID getGuarantorUuid() {
            return guarantorUuid;
        }
    }
}
