/*
 * Immutable snapshot of per-player data: UUID, name, total playtime, the orphaned flag and the
 * time of the player's last request in epoch milliseconds.
 */
package com.ixdador.model;

import java.util.UUID;

public class PlayerMeta {
    private final UUID uuid;
    private final String name;
    /**
     * Kept in seconds, while RankDefinition states its minimum in hours, so comparing the two
     * needs a factor of 3600.
     */
    private final long totalPlaytimeSeconds;
    private final boolean orphaned;
    private final long lastRequestAtMillis;

    public PlayerMeta(UUID uuid, String name, long totalPlaytimeSeconds, boolean orphaned, long lastRequestAtMillis) {
        this.uuid = uuid;
        this.name = name;
        this.totalPlaytimeSeconds = totalPlaytimeSeconds;
        this.orphaned = orphaned;
        this.lastRequestAtMillis = lastRequestAtMillis;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public long getTotalPlaytimeSeconds() {
        return totalPlaytimeSeconds;
    }

    public boolean isOrphaned() {
        return orphaned;
    }

    public long getLastRequestAtMillis() {
        return lastRequestAtMillis;
    }
}
