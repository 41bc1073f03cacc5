package com.ixdador.service;

import com.ixdador.db.PlayerMetaDao;
import com.ixdador.model.PlayerMeta;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Turns a UUID into a name for messages: the online player's name, else the name stored at their
 * last join, else the UUID as text.
 */
public class NameService {
    private final PlayerMetaDao playerMetaDao;

    public NameService(PlayerMetaDao playerMetaDao) {
        this.playerMetaDao = playerMetaDao;
    }

    public String getName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        PlayerMeta meta = playerMetaDao.get(uuid);
        if (meta != null && meta.getName() != null) {
            return meta.getName();
        }
        return uuid.toString();
    }
}
