/*
 * Stores bans and kicks players, tying the ban table to guarantee cleanup and lobby enforcement.
 * getActiveBan reads a ban and deletes it once expired; ban writes the record, runs guarantee side
 * effects for permanent bans and kicks the player if online; kick only disconnects and stores
 * nothing.
 */
package com.ixdador.service;

import com.ixdador.config.ConfigManager;
import com.ixdador.db.BanDao;
import com.ixdador.model.BanRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BanService {
    private final BanDao banDao;
    private final ConfigManager configManager;
    private final GuaranteeService guaranteeService;
    private final LobbyService lobbyService;

    public BanService(BanDao banDao, ConfigManager configManager, GuaranteeService guaranteeService,
            LobbyService lobbyService) {
        this.banDao = banDao;
        this.configManager = configManager;
        this.guaranteeService = guaranteeService;
        this.lobbyService = lobbyService;
    }

    public BanRecord getActiveBan(UUID uuid) {
        BanRecord record = banDao.get(uuid);
        if (record == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (record.isExpired(now)) {
            // Expired records are deleted on read, so the table is cleaned only for players whose
            // ban is looked up.
            banDao.remove(uuid);
            return null;
        }
        return record;
    }

    public void ban(UUID uuid, String reason, Long durationSeconds) {
        long now = System.currentTimeMillis();
        // A null duration means permanent; for example 3600 seconds at now = 1,000,000 ms gives an
        // expiry of 4,600,000 ms.
        Long expiresAt = durationSeconds == null ? null : now + durationSeconds * 1000L;
        BanRecord record = new BanRecord(uuid, reason, now, expiresAt);
        banDao.upsert(record);

        if (expiresAt == null) {
            // Only permanent bans strip guarantees; temporary bans leave them in place.
            handlePermaBanSideEffects(uuid);
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("reason", reason != null ? reason : "");
            String message = configManager.messageNoPrefix("ban_message", placeholders);
            player.kickPlayer(message);
        }
    }

    public void kick(UUID uuid, String reason) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("reason", reason != null ? reason : "");
            // Kicks reuse the ban_message template, filled with the reason placeholder.
            String message = configManager.messageNoPrefix("ban_message", placeholders);
            player.kickPlayer(message);
        }
    }

    public void handlePermaBanSideEffects(UUID uuid) {
        // Every player this guarantor vouched for loses the guarantee and is marked orphaned by
        // the guarantee service, then each one goes through lobby enforcement.
        List<UUID> affected = guaranteeService.handleGuarantorPermaBanned(uuid);
        for (UUID target : affected) {
            lobbyService.enforceLobby(target);
        }
    }
}
