/*
 * Tracks which online players have no guarantor, sends them to a configured lobby spot and sets
 * their adventure mode to match. Lobby definitions come from the "lobbies" config section, read
 * once when the service is built. When no definition fits a player, one is rebuilt from the
 * "lobby." keys on every call. The lobbyPlayers set is the shared state. handleJoin and refresh
 * fill it from the guarantee service, enforceLobby and releaseLobby change it directly, and
 * handleQuit drops the entry.
 */
package com.ixdador.service;

import com.ixdador.config.ConfigManager;
import com.ixdador.model.LobbyDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class LobbyService {
    private final ConfigManager configManager;
    private final GuaranteeService guaranteeService;
    private final AdventureModeService adventureModeService;
    /**
     * UUIDs of players treated as having no guarantor. The ConcurrentHashMap key set lets reads
     * and writes happen without an outer lock.
     */
    private final Set<UUID> lobbyPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Filled only by loadLobbies from the constructor. Its order is the priority order that
     * resolveLobby walks.
     */
    private final List<LobbyDefinition> lobbies = new ArrayList<>();

    public LobbyService(ConfigManager configManager, GuaranteeService guaranteeService, AdventureModeService adventureModeService) {
        this.configManager = configManager;
        this.guaranteeService = guaranteeService;
        this.adventureModeService = adventureModeService;
        loadLobbies();
    }

    public boolean isLobbyEnabled() {
        return configManager.getBoolean("lobby.enabled", false);
    }

    /**
     * refresh must run first so that isNoGuarantor sees the current guarantor state. The teleport
     * needs the lobby to be enabled, the player to lack a guarantor and lobby.teleport_on_join
     * (default true). Adventure mode is applied even when the lobby is disabled.
     */
    public void handleJoin(Player player) {
        refresh(player);
        if (isLobbyEnabled() && isNoGuarantor(player) && configManager.getBoolean("lobby.teleport_on_join", true)) {
            teleportToLobby(player);
        }
        adventureModeService.apply(player, isNoGuarantor(player));
    }

    public void handleQuit(Player player) {
        lobbyPlayers.remove(player.getUniqueId());
    }

    public void refresh(Player player) {
        if (guaranteeService.hasGuarantor(player.getUniqueId())) {
            lobbyPlayers.remove(player.getUniqueId());
        } else {
            lobbyPlayers.add(player.getUniqueId());
        }
    }

    /**
     * A player who is unknown or offline is removed from the set so no stale entry stays behind.
     * An online player is marked, teleported only if the lobby is enabled, and always put into
     * adventure mode.
     */
    public void enforceLobby(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            lobbyPlayers.remove(uuid);
            return;
        }
        lobbyPlayers.add(uuid);
        if (isLobbyEnabled()) {
            teleportToLobby(player);
        }
        adventureModeService.apply(player, true);
    }

    /**
     * The set entry is removed even for an offline player; adventure mode is only reset for one
     * who is online.
     */
    public void releaseLobby(UUID uuid) {
        lobbyPlayers.remove(uuid);
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            adventureModeService.apply(player, false);
        }
    }

    /**
     * Unlike isNoGuarantor, this returns false whenever the lobby is disabled, whatever the set
     * holds.
     */
    public boolean isLobbyPlayer(Player player) {
        return isLobbyEnabled() && lobbyPlayers.contains(player.getUniqueId());
    }

    public boolean isNoGuarantor(Player player) {
        return lobbyPlayers.contains(player.getUniqueId());
    }

    /**
     * Returns the first loaded lobby whose permission is null, empty or held by the player. For
     * example, with "vip" (permission x) listed before "main" (no permission), a player without x
     * gets "main". If nothing matches, the single "lobby." definition is used, and readLobby
     * always builds one.
     */
    public LobbyDefinition resolveLobby(Player player) {
        if (!lobbies.isEmpty()) {
            for (LobbyDefinition lobby : lobbies) {
                String perm = lobby.getPermission();
                if (perm == null || perm.isEmpty() || player.hasPermission(perm)) {
                    return lobby;
                }
            }
        }
        return buildSingleLobby();
    }

    public Location getLobbyLocation(Player player) {
        if (!isLobbyEnabled()) {
            return null;
        }
        LobbyDefinition def = resolveLobby(player);
        if (def == null) {
            return null;
        }
        return buildLocation(def);
    }

    /**
     * Does not check isLobbyEnabled. The radius has a floor of 1 and is compared squared to avoid
     * a square root: radius 6 gives 36, so a point 5 blocks away (25) counts as inside.
     */
    public boolean isInsideLobby(Player player, Location location) {
        if (location == null) {
            return false;
        }
        LobbyDefinition def = resolveLobby(player);
        if (def == null) {
            return false;
        }
        Location lobby = buildLocation(def);
        if (lobby == null || lobby.getWorld() == null || location.getWorld() == null) {
            return false;
        }
        // Bukkit's distanceSquared throws when the two locations are in different worlds, so the
        // world check must come first.
        if (!lobby.getWorld().equals(location.getWorld())) {
            return false;
        }
        double radius = Math.max(1, def.getRadius());
        return lobby.distanceSquared(location) <= radius * radius;
    }

    public void teleportToLobby(Player player) {
        Location lobby = getLobbyLocation(player);
        if (lobby == null) {
            return;
        }
        player.teleport(lobby);
    }

    /**
     * Like isInsideLobby, this reads the definition whether or not the lobby is enabled.
     */
    public boolean isRadiusEnforced(Player player) {
        LobbyDefinition def = resolveLobby(player);
        return def != null && def.isEnforceRadius();
    }

    public boolean isLobbyWorld(Player player, World world) {
        if (world == null) {
            return false;
        }
        LobbyDefinition def = resolveLobby(player);
        World lobbyWorld = getWorld(def);
        return lobbyWorld != null && lobbyWorld.equals(world);
    }

    /**
     * A non-empty "lobbies.order" list replaces the section keys completely, so section keys not
     * in the list are skipped. An "order" key is skipped because it sits inside the same section.
     * A name in the order list that has no section still produces a definition filled with
     * defaults.
     */
    private void loadLobbies() {
        lobbies.clear();
        if (!configManager.getConfig().isConfigurationSection("lobbies")) {
            return;
        }
        List<String> order = configManager.getConfig().getStringList("lobbies.order");
        List<String> keys = new ArrayList<>(configManager.getConfig().getConfigurationSection("lobbies").getKeys(false));
        if (order != null && !order.isEmpty()) {
            keys = order;
        }
        for (String key : keys) {
            if ("order".equalsIgnoreCase(key)) {
                continue;
            }
            LobbyDefinition def = readLobby(key, "lobbies." + key + ".");
            if (def != null) {
                lobbies.add(def);
            }
        }
    }

    private LobbyDefinition buildSingleLobby() {
        return readLobby("lobby", "lobby.");
    }

    /**
     * Never returns null. The id is lower-cased, and missing keys fall back to defaults: world
     * spawn on, coordinates 0, radius 6, radius enforcement off.
     */
    private LobbyDefinition readLobby(String id, String base) {
        String resolvedId = id == null ? "lobby" : id.toLowerCase(Locale.ROOT);
        String permission = configManager.getConfig().getString(base + "permission", "");
        String worldName = configManager.getConfig().getString(base + "world", "");
        boolean useWorldSpawn = configManager.getConfig().getBoolean(base + "use_world_spawn", true);
        boolean allowDefaultWorld = configManager.getConfig().getBoolean(base + "allow_default_world", false);
        double x = configManager.getConfig().getDouble(base + "x", 0);
        double y = configManager.getConfig().getDouble(base + "y", 0);
        double z = configManager.getConfig().getDouble(base + "z", 0);
        float yaw = (float) configManager.getConfig().getDouble(base + "yaw", 0);
        float pitch = (float) configManager.getConfig().getDouble(base + "pitch", 0);
        double radius = configManager.getConfig().getDouble(base + "radius", 6);
        boolean enforceRadius = configManager.getConfig().getBoolean(base + "enforce_radius", false);
        return new LobbyDefinition(resolvedId, permission, worldName, useWorldSpawn, allowDefaultWorld, x, y, z, yaw, pitch, radius, enforceRadius);
    }

    /**
     * With use_world_spawn set, the world's spawn point is used and the stored coordinates are
     * ignored. A null world gives null, and teleportToLobby then does nothing.
     */
    private Location buildLocation(LobbyDefinition def) {
        if (def == null) {
            return null;
        }
        World world = getWorld(def);
        if (world == null) {
            return null;
        }
        if (def.isUseWorldSpawn()) {
            return world.getSpawnLocation();
        }
        return new Location(world, def.getX(), def.getY(), def.getZ(), def.getYaw(), def.getPitch());
    }

    /**
     * The named world wins. Only when it is missing or unloaded and allow_default_world is set
     * does this fall back to the first loaded world from Bukkit.getWorlds().
     */
    private World getWorld(LobbyDefinition def) {
        if (def == null) {
            return null;
        }
        World world = null;
        if (def.getWorldName() != null && !def.getWorldName().isEmpty()) {
            world = Bukkit.getWorld(def.getWorldName());
        }
        if (world == null && def.isAllowDefaultWorld() && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().get(0);
        }
        return world;
    }
}
