// Stand-in for Paper's API: an online player.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Declares only a few of the methods that Paper's Player interface has.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean isOnline();

    void kickPlayer(String message);

    boolean teleport(Location location);

    Location getLocation();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    InventoryView openInventory(Inventory inventory);

    boolean performCommand(String command);
}
