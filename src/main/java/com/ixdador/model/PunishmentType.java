/*
 * Three kinds of punishment: permanent ban, timed ban and kick.
 */
package com.ixdador.model;

public enum PunishmentType {
    PERMA_BAN,
    TEMP_BAN,
    KICK
}
