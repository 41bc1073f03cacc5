/*
 * Immutable rank settings: the rank name, an associated permission node, how many players a holder
 * may guarantee, the minimum playtime in hours, and whether holders may act as guarantors at all.
 */
package com.ixdador.model;

public class RankDefinition {
    private final String name;
    private final String permission;
    private final int maxGuarantees;
    private final int minPlaytimeHours;
    private final boolean canBeGuarantor;

    public RankDefinition(String name, String permission, int maxGuarantees, int minPlaytimeHours,
            boolean canBeGuarantor) {
        this.name = name;
        this.permission = permission;
        this.maxGuarantees = maxGuarantees;
        this.minPlaytimeHours = minPlaytimeHours;
        this.canBeGuarantor = canBeGuarantor;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public int getMaxGuarantees() {
        return maxGuarantees;
    }

    public int getMinPlaytimeHours() {
        return minPlaytimeHours;
    }

    public boolean canBeGuarantor() {
        return canBeGuarantor;
    }
}
