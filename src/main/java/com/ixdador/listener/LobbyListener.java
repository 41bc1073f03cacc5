package com.ixdador.listener;

import com.ixdador.IxdaDor;
import com.ixdador.config.ConfigManager;
import com.ixdador.service.LobbyService;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps lobby players (players without a guarantor while the lobby is enabled) in their lobby:
 * inside its radius when that is enforced, out of other worlds, and back in it after a respawn.
 */
public class LobbyListener implements Listener {
    private final IxdaDor plugin;
    private final LobbyService lobbyService;
    private final ConfigManager configManager;

    public LobbyListener(IxdaDor plugin, LobbyService lobbyService, ConfigManager configManager) {
        this.plugin = plugin;
        this.lobbyService = lobbyService;
        this.configManager = configManager;
    }

    /**
     * A move that ends outside the radius is cancelled and the player is sent back to the lobby
     * location.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!lobbyService.isLobbyPlayer(player) || !lobbyService.isRadiusEnforced(player)) {
            return;
        }
        Location to = event.getTo();
        if (to == null || lobbyService.isInsideLobby(player, to)) {
            return;
        }
        event.setCancelled(true);
        lobbyService.teleportToLobby(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (!lobbyService.isLobbyPlayer(player)) {
            return;
        }
        Location to = event.getTo();
        if (to != null && !lobbyService.isLobbyWorld(player, to.getWorld())) {
            event.setCancelled(true);
            player.sendMessage(configManager.restrictionMessage());
        }
    }

    /**
     * The respawn location is set by the server after this event, so the teleport waits one tick.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (lobbyService.isLobbyPlayer(player)) {
            plugin.getServer().getScheduler().runTask(plugin, () -> lobbyService.teleportToLobby(player));
        }
    }
}
