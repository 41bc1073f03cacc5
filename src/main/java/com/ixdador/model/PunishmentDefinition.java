/*
 * Immutable pairing of a punishment type with a duration and a reason text; the duration is in
 * seconds, the unit that BanService.ban and EssentialsService.ban take.
 */
package com.ixdador.model;

public class PunishmentDefinition {
    private final PunishmentType type;
    private final long durationSeconds;
    private final String reason;

    public PunishmentDefinition(PunishmentType type, long durationSeconds, String reason) {
        this.type = type;
        this.durationSeconds = durationSeconds;
        this.reason = reason;
    }

    public PunishmentType getType() {
        return type;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public String getReason() {
        return reason;
    }
}
