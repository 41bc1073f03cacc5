// Stand-in for Paper's API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Logger getLogger();

    Server getServer();

    File getDataFolder();

    String getName();

    boolean isEnabled();
}
