// Stand-in for Paper's API: base class of a plug-in's main class (data folder, config.yml, commands).
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    // Called by the stand-in server right after construction.
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    // Called by the stand-in server: runs onEnable or onDisable when the state changes.
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public String getName() {
        return name;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * No defaults are read from the jar's config.yml here; Paper attaches them to the loaded
     * config.
     */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        Object data = null;
        if (file.exists()) {
            // I/O and YAML errors propagate here; Paper logs them and leaves the config empty.
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                data = new Yaml().load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config = new FileConfiguration(data instanceof Map<?, ?> map ? map : Map.of());
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PluginCommand getCommand(String name) {
        // Only the plug-in-prefixed label is looked up; Paper tries the plain label first.
        String label = this.name.toLowerCase(Locale.ROOT) + ":" + name;
        return Bukkit.getCommandMap().getCommand(label) instanceof PluginCommand command ? command : null;
    }
}
