/*
 * Writes timestamped audit lines to a file under the plugin's data folder and optionally to the
 * server console. The file path is resolved once, at construction, from audit.file, while the
 * enabled and console switches are read again on every call. Each file write runs as its own
 * asynchronous scheduler task.
 */
package com.ixdador.service;

import com.ixdador.config.ConfigManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.plugin.Plugin;

public class AuditService {
    private final Plugin plugin;
    private final ConfigManager configManager;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private Path logPath;

    public AuditService(Plugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        initPath();
    }

    private void initPath() {
        String fileName = configManager.getConfig().getString("audit.file", "logs/guarantee.log");
        Path dataFolder = plugin.getDataFolder().toPath();
        logPath = dataFolder.resolve(fileName);
        try {
            // Failure to create the folder is ignored; appends below then fail and are dropped
            // without a message.
            Files.createDirectories(logPath.getParent());
        } catch (IOException ignored) {
        }
    }

    public void log(String message) {
        if (!configManager.getBoolean("audit.enabled", true)) {
            return;
        }
        // The timestamp is taken in local time when log is called, not when the asynchronous write
        // later runs.
        String line = "[" + LocalDateTime.now().format(formatter) + "] " + message;
        if (configManager.getBoolean("audit.log_to_console", true)) {
            plugin.getLogger().info(line);
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> appendLine(line));
    }

    private void appendLine(String line) {
        try {
            Files.writeString(logPath, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}
