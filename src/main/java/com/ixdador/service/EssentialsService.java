/*
 * Carries out bans and kicks through Essentials console commands instead of the plugin's own ban
 * store. Each call resolves the player's name, builds a command line from a configurable base
 * command, the name, an optional duration and the reason, and dispatches it as the console. While
 * the command runs a thread-local flag is set, so code on the same thread can call
 * isInternalDispatch to tell these dispatches apart from other commands.
 */
package com.ixdador.service;

import com.ixdador.config.ConfigManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class EssentialsService {
    private final Plugin plugin;
    private final ConfigManager configManager;
    private final NameService nameService;
    private boolean available;
    /**
     * The flag is per thread, so a dispatch on one thread never marks commands running on another;
     * the finally blocks reset it even if dispatch throws.
     */
    private final ThreadLocal<Boolean> internalDispatch = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public EssentialsService(Plugin plugin, ConfigManager configManager, NameService nameService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.nameService = nameService;
    }

    public void hook() {
        available = Bukkit.getPluginManager().getPlugin("Essentials") != null;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isInternalDispatch() {
        return internalDispatch.get();
    }

    public boolean ban(UUID uuid, String reason, Long durationSeconds) {
        String name = nameService.getName(uuid);
        // Without a resolvable name no command can be built, so the call reports false.
        if (name == null || name.isEmpty()) {
            return false;
        }
        CommandSender console = Bukkit.getConsoleSender();
        internalDispatch.set(true);
        try {
            // A null or non-positive duration falls through to the permanent ban command.
            if (durationSeconds != null && durationSeconds > 0) {
                String tempbanCommand = configManager.getConfig().getString("punishments.essentials.tempban_command", "essentials:tempban");
                String time = formatDuration(durationSeconds);
                String cmd = buildCommand(tempbanCommand, name, time, reason);
                // The result is the dispatch result, which tells whether a matching command was
                // found rather than whether the ban took effect.
                return Bukkit.dispatchCommand(console, cmd);
            }
            String banCommand = configManager.getConfig().getString("punishments.essentials.ban_command", "essentials:ban");
            String cmd = buildCommand(banCommand, name, null, reason);
            return Bukkit.dispatchCommand(console, cmd);
        } finally {
            internalDispatch.set(false);
        }
    }

    public boolean kick(UUID uuid, String reason) {
        String name = nameService.getName(uuid);
        if (name == null || name.isEmpty()) {
            return false;
        }
        CommandSender console = Bukkit.getConsoleSender();
        internalDispatch.set(true);
        try {
            String kickCommand = configManager.getConfig().getString("punishments.essentials.kick_command", "essentials:kick");
            String cmd = buildCommand(kickCommand, name, null, reason);
            return Bukkit.dispatchCommand(console, cmd);
        } finally {
            internalDispatch.set(false);
        }
    }

    private String buildCommand(String base, String name, String time, String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append(base).append(" ").append(name);
        // For example base "essentials:tempban", name "PlayerOne", time "2h" and reason "griefing"
        // give "essentials:tempban PlayerOne 2h griefing".
        if (time != null && !time.isEmpty()) {
            sb.append(" ").append(time);
        }
        if (reason != null && !reason.isEmpty()) {
            sb.append(" ").append(reason);
        }
        return sb.toString();
    }

    /**
     * Picks the largest whole unit: 172800 becomes "2d", 7200 becomes "2h", 90 rounds up to "2m",
     * and 5400, not a whole number of hours, becomes "90m".
     */
    private String formatDuration(long seconds) {
        if (seconds <= 0) {
            return "1m";
        }
        long days = seconds / 86400;
        if (days > 0 && seconds % 86400 == 0) {
            return days + "d";
        }
        long hours = seconds / 3600;
        if (hours > 0 && seconds % 3600 == 0) {
            return hours + "h";
        }
        long minutes = Math.max(1, (long) Math.ceil(seconds / 60.0));
        return minutes + "m";
    }
}
