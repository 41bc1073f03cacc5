/*
 * Keeps pending guarantee requests, one row per requester and target pair, each stamped with its
 * creation time in milliseconds. Callers check, add or drop a pair, purge rows by age, and list
 * requests from either side in creation order.
 */
package com.ixdador.db;

import java.util.List;
import java.util.UUID;

/**
 * Reads and writes guarantee_requests, keyed by requester then target. Lists are oldest first.
 */
public class GuaranteeRequestDao extends Dao {
    public GuaranteeRequestDao(Database database) {
        super(database);
    }

    public boolean exists(UUID requesterUuid, UUID targetUuid) {
        // SELECT 1 gives a non-null value for any matching row, so both a missing row and a failed
        // query read as false.
        return queryFirst("SELECT 1 FROM guarantee_requests WHERE requester_uuid = ? AND target_uuid = ?",
                requesterUuid.toString(), targetUuid.toString()) != null;
    }

    public void create(UUID requesterUuid, UUID targetUuid) {
        update("INSERT INTO guarantee_requests (requester_uuid, target_uuid, created_at) VALUES (?, ?, ?)",
                requesterUuid.toString(), targetUuid.toString(), System.currentTimeMillis());
    }

    public void remove(UUID requesterUuid, UUID targetUuid) {
        update("DELETE FROM guarantee_requests WHERE requester_uuid = ? AND target_uuid = ?",
                requesterUuid.toString(), targetUuid.toString());
    }

    /**
     * Deletes requests older than the given age. Zero or less means requests never expire.
     */
    public void removeExpired(long expirySeconds) {
        if (expirySeconds <= 0) {
            return;
        }
        // The cutoff is now minus the age in milliseconds: with 60 seconds and now at 1,000,000
        // ms, rows created before 940,000 ms are deleted.
        update("DELETE FROM guarantee_requests WHERE created_at < ?", System.currentTimeMillis() - expirySeconds * 1000L);
    }

    public List<UUID> getRequestsForTarget(UUID targetUuid) {
        // Only the requester column is read, so the list holds the players who asked this target.
        return queryUuids("SELECT requester_uuid FROM guarantee_requests WHERE target_uuid = ? ORDER BY created_at, rowid",
                targetUuid.toString());
    }

    public List<UUID> getRequestsByRequester(UUID requesterUuid) {
        return queryUuids("SELECT target_uuid FROM guarantee_requests WHERE requester_uuid = ? ORDER BY created_at, rowid",
                requesterUuid.toString());
    }
}
