/*
 * Passes each player join and quit to the playtime, orphaned-state and lobby services, calling
 * them in the same fixed order for both events.
 */
package com.ixdador.listener;

import com.ixdador.service.LobbyService;
import com.ixdador.service.OrphanedStateService;
import com.ixdador.service.PlaytimeService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerConnectionListener implements Listener {
    private final PlaytimeService playtimeService;
    private final OrphanedStateService orphanedStateService;
    private final LobbyService lobbyService;

    public PlayerConnectionListener(PlaytimeService playtimeService, OrphanedStateService orphanedStateService,
            LobbyService lobbyService) {
        this.playtimeService = playtimeService;
        this.orphanedStateService = orphanedStateService;
        this.lobbyService = lobbyService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The calls run one after another on the same Player, so an exception from one service
        // stops the later ones for this event.
        playtimeService.handleJoin(event.getPlayer());
        orphanedStateService.handleJoin(event.getPlayer());
        lobbyService.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quit handling mirrors join, with playtime first and lobby last.
        playtimeService.handleQuit(event.getPlayer());
        orphanedStateService.handleQuit(event.getPlayer());
        lobbyService.handleQuit(event.getPlayer());
    }
}
