/*
 * Immutable description of a crime: its key name, display name, alternative names, the punishment
 * it carries, and two numeric amounts, one for the guarantor share and one for the economy.
 */
package com.ixdador.model;

import java.util.Collections;
import java.util.List;

public class CrimeDefinition {
    private final String name;
    private final String displayName;
    private final List<String> aliases;
    private final PunishmentDefinition punishment;
    private final double guarantorShare;
    private final double economyAmount;

    public CrimeDefinition(String name, String displayName, List<String> aliases, PunishmentDefinition punishment,
            double guarantorShare, double economyAmount) {
        this.name = name;
        this.displayName = displayName;
        // A null alias list becomes an empty list and a non-null one is wrapped read-only, so
        // getAliases never needs a null check and cannot be modified through; the wrapper still
        // shows later changes made through the caller's own list.
        this.aliases = aliases == null ? Collections.emptyList() : Collections.unmodifiableList(aliases);
        this.punishment = punishment;
        this.guarantorShare = guarantorShare;
        this.economyAmount = economyAmount;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public PunishmentDefinition getPunishment() {
        return punishment;
    }

    public double getGuarantorShare() {
        return guarantorShare;
    }

    public double getEconomyAmount() {
        return economyAmount;
    }
}
