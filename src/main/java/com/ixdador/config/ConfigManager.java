/*
 * Reads the plugin's Bukkit configuration and, on each reload, rebuilds typed lookups for ranks
 * and crimes; it also turns message templates into colored strings. The rank and crime collections
 * start empty, so reload must run before getRank, getOrderedRanks or getCrime can return anything.
 * reload re-reads the file, then parses ranks and then crimes, and each parser clears its own
 * collections first. Ranks are keyed in lower case with a separate order list. Crimes are keyed in
 * upper case, and a second alias map is consulted only when no primary key matches. Message and
 * getter methods read the live configuration on every call.
 */
package com.ixdador.config;

import com.ixdador.model.CrimeDefinition;
import com.ixdador.model.PunishmentDefinition;
import com.ixdador.model.PunishmentType;
import com.ixdador.model.RankDefinition;
import com.ixdador.util.ColorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wrapper around Bukkit configuration access that also parses ranks and crimes
 * into typed structures.
 */
public class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * Rank definitions keyed by the lower-cased config key, so lookups ignore case.
     */
    private final Map<String, RankDefinition> ranks = new HashMap<>();
    /**
     * Lower-cased names from ranks.order, possibly naming ranks that have no definition;
     * getOrderedRanks skips those.
     */
    private final List<String> rankOrder = new ArrayList<>();
    private final Map<String, CrimeDefinition> crimes = new HashMap<>();
    /**
     * Upper-cased alias to crime; when two crimes share an alias, the first one parsed keeps it
     * because of putIfAbsent.
     */
    private final Map<String, CrimeDefinition> crimeAliases = new HashMap<>();
    /**
     * Upper-cased crime keys in the order the crimes section yields them.
     */
    private final List<String> crimeKeys = new ArrayList<>();
    /**
     * Crime keys in their original case followed by their aliases; duplicates are skipped only on
     * an exact, case-sensitive match.
     */
    private final List<String> crimeSuggestions = new ArrayList<>();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The config is reloaded first so that both parsers see the fresh file rather than the cached
     * one.
     */
    public void reload() {
        plugin.reloadConfig();
        parseRanks();
        parseCrimes();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    /**
     * Lower-cases the argument to match the stored keys; a null name returns null instead of
     * throwing.
     */
    public RankDefinition getRank(String name) {
        if (name == null) {
            return null;
        }
        return ranks.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Walks rankOrder and keeps only names that resolve, so ranks missing from the order list
     * never appear. Example: order [vip, ghost] with a config defining vip and default gives
     * [vip].
     */
    public List<RankDefinition> getOrderedRanks() {
        List<RankDefinition> ordered = new ArrayList<>();
        for (String name : rankOrder) {
            RankDefinition rank = ranks.get(name);
            if (rank != null) {
                ordered.add(rank);
            }
        }
        return Collections.unmodifiableList(ordered);
    }

    /**
     * Primary keys are checked before aliases, so a crime key wins over an identical alias that
     * belongs to another crime.
     */
    public CrimeDefinition getCrime(String key) {
        if (key == null) {
            return null;
        }
        String normalized = key.toUpperCase(Locale.ROOT);
        CrimeDefinition crime = crimes.get(normalized);
        if (crime != null) {
            return crime;
        }
        return crimeAliases.get(normalized);
    }

    /**
     * A read-only view over the live map, so a held reference sees the map cleared and refilled by
     * the next reload.
     */
    public Map<String, CrimeDefinition> getCrimes() {
        return Collections.unmodifiableMap(crimes);
    }

    public List<String> getCrimeKeys() {
        return Collections.unmodifiableList(crimeKeys);
    }

    public List<String> getCrimeSuggestions() {
        return Collections.unmodifiableList(crimeSuggestions);
    }

    public String message(String key) {
        return message(key, Collections.emptyMap());
    }

    /**
     * The prefix is joined before substitution, so placeholders inside the prefix are replaced as
     * well; an unknown key yields just the prefix. Substituted values pass through ColorUtil.color
     * together with the template.
     */
    public String message(String key, Map<String, String> placeholders) {
        String prefix = getConfig().getString("messages.prefix", "");
        String raw = getConfig().getString("messages." + key, "");
        return ColorUtil.color(applyPlaceholders(prefix + raw, placeholders));
    }

    public String messageNoPrefix(String key, Map<String, String> placeholders) {
        String raw = getConfig().getString("messages." + key, "");
        return ColorUtil.color(applyPlaceholders(raw, placeholders));
    }

    /**
     * restrictions.message takes precedence; when it is empty the text falls back to
     * messages.restriction_message through message(). Neither path substitutes placeholders.
     */
    public String restrictionMessage() {
        String prefix = getConfig().getString("messages.prefix", "");
        String raw = getConfig().getString("restrictions.message", "");
        if (raw == null || raw.isEmpty()) {
            return message("restriction_message");
        }
        return ColorUtil.color(prefix + raw);
    }

    public long getLong(String path, long def) {
        return getConfig().getLong(path, def);
    }

    public int getInt(String path, int def) {
        return getConfig().getInt(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return getConfig().getBoolean(path, def);
    }

    /**
     * Every key of the ranks section except "order" (in any case) becomes a rank, defaulting to an
     * empty permission, 1 guarantee, 0 hours and guarantor eligibility.
     */
    private void parseRanks() {
        ranks.clear();
        rankOrder.clear();
        FileConfiguration config = getConfig();
        ConfigurationSection ranksSection = config.getConfigurationSection("ranks");
        // With no ranks section the collections stay empty and no default rank is added, so
        // getRank("default") returns null.
        if (ranksSection == null) {
            return;
        }
        // Lower-cased so these names match the map keys.
        List<String> order = config.getStringList("ranks.order");
        for (String name : order) {
            rankOrder.add(name.toLowerCase(Locale.ROOT));
        }
        for (String key : ranksSection.getKeys(false)) {
            if ("order".equalsIgnoreCase(key)) {
                continue;
            }
            String basePath = "ranks." + key + ".";
            String permission = config.getString(basePath + "permission", "");
            int maxGuarantees = config.getInt(basePath + "max_guarantees", 1);
            int minPlaytime = config.getInt(basePath + "min_playtime_hours", 0);
            boolean canBeGuarantor = config.getBoolean(basePath + "can_be_guarantor", true);
            RankDefinition rank = new RankDefinition(key, permission, maxGuarantees, minPlaytime, canBeGuarantor);
            // The map key is lower-cased, while the RankDefinition keeps the key in its original
            // case.
            ranks.put(key.toLowerCase(Locale.ROOT), rank);
        }
        // With a ranks section present, a "default" rank always exists afterwards, and a
        // synthesized one is appended to the end of the order.
        if (!ranks.containsKey("default")) {
            RankDefinition fallback = new RankDefinition("default", "guarantee.rank.default", 1, 0, true);
            ranks.put("default", fallback);
            if (!rankOrder.contains("default")) {
                rankOrder.add("default");
            }
        }
        // When the config defines default but lists no order, the order becomes just [default], so
        // getOrderedRanks hides every other rank.
        if (rankOrder.isEmpty()) {
            rankOrder.add("default");
        }
    }

    /**
     * Each key of the crimes section becomes an upper-cased crime with its punishment, guarantor
     * share, economy amount, display text and aliases.
     */
    private void parseCrimes() {
        crimes.clear();
        crimeAliases.clear();
        crimeKeys.clear();
        crimeSuggestions.clear();
        FileConfiguration config = getConfig();
        ConfigurationSection crimesSection = config.getConfigurationSection("crimes");
        if (crimesSection == null) {
            return;
        }
        for (String key : crimesSection.getKeys(false)) {
            crimeKeys.add(key.toUpperCase(Locale.ROOT));
            crimeSuggestions.add(key);
            String basePath = "crimes." + key + ".";
            // A missing or unrecognized type falls back to KICK; the name is upper-cased first, so
            // "kick" resolves to KICK.
            String typeName = config.getString(basePath + "punishment.type", "KICK");
            PunishmentType type;
            try {
                type = PunishmentType.valueOf(typeName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                type = PunishmentType.KICK;
            }
            // Defaults: duration 0, empty reason, share 0.0, economy amount 0.0, and the display
            // text falls back to the raw key.
            long duration = config.getLong(basePath + "punishment.duration_seconds", 0L);
            String reason = config.getString(basePath + "punishment.reason", "");
            double share = config.getDouble(basePath + "guarantor_share", 0.0);
            double economyAmount = config.getDouble(basePath + "economy.amount", 0.0);
            String display = config.getString(basePath + "display", key);
            List<String> aliases = config.getStringList(basePath + "aliases");

            PunishmentDefinition punishment = new PunishmentDefinition(type, duration, reason);
            CrimeDefinition crime = new CrimeDefinition(key.toUpperCase(Locale.ROOT), display, aliases, punishment,
                    share, economyAmount);
            crimes.put(key.toUpperCase(Locale.ROOT), crime);

            // Null and empty aliases are skipped here but remain in the list passed to
            // CrimeDefinition.
            for (String alias : aliases) {
                if (alias == null || alias.isEmpty()) {
                    continue;
                }
                String normalizedAlias = alias.toUpperCase(Locale.ROOT);
                crimeAliases.putIfAbsent(normalizedAlias, crime);
                if (!crimeSuggestions.contains(alias)) {
                    crimeSuggestions.add(alias);
                }
            }
        }
    }

    /**
     * Literal replacement of each {name} token, in the map's iteration order; for example {player}
     * with "Steve" becomes "Steve". A value that contains another token can be replaced again by a
     * later entry.
     */
    private String applyPlaceholders(String message, Map<String, String> placeholders) {
        String result = message;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }
}
