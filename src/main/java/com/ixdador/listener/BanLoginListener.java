/*
 * Refuses the login of any player who has an active ban, filling the ban reason into the
 * configured ban message and kicking them before they join.
 */
package com.ixdador.listener;

import com.ixdador.config.ConfigManager;
import com.ixdador.model.BanRecord;
import com.ixdador.service.BanService;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class BanLoginListener implements Listener {
    private final BanService banService;
    private final ConfigManager configManager;

    public BanLoginListener(BanService banService, ConfigManager configManager) {
        this.banService = banService;
        this.configManager = configManager;
    }

    @EventHandler
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        // Bukkit fires this event off the main server thread, so this lookup runs asynchronously.
        // A null record means no active ban, and the login goes on untouched.
        BanRecord record = banService.getActiveBan(event.getUniqueId());
        if (record == null) {
            return;
        }
        Map<String, String> placeholders = new HashMap<>();
        // A ban without a reason fills the placeholder with an empty string, so the message never
        // shows a literal null.
        placeholders.put("reason", record.getReason() != null ? record.getReason() : "");
        String message = configManager.messageNoPrefix("ban_message", placeholders);
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, message);
    }
}
