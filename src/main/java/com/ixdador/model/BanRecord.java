/*
 * Immutable ban entry for one player UUID, holding the reason, the creation time and an optional
 * expiry, both times in epoch milliseconds.
 */
package com.ixdador.model;

import java.util.UUID;

public class BanRecord {
    private final UUID uuid;
    private final String reason;
    private final long createdAtMillis;
    private final Long expiresAtMillis;

    public BanRecord(UUID uuid, String reason, long createdAtMillis, Long expiresAtMillis) {
        this.uuid = uuid;
        this.reason = reason;
        this.createdAtMillis = createdAtMillis;
        this.expiresAtMillis = expiresAtMillis;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getReason() {
        return reason;
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    public Long getExpiresAtMillis() {
        return expiresAtMillis;
    }

    /**
     * A null expiry is a permanent ban that never expires; otherwise the ban counts as expired
     * from its exact expiry millisecond onward, so an expiry of 5000 checked at 5000 is already
     * expired.
     */
    public boolean isExpired(long nowMillis) {
        return expiresAtMillis != null && expiresAtMillis <= nowMillis;
    }
}
