// Stand-in for Paper's server-side player: a player who joined the stand-in server (online or not).
package standin;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;

final class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    boolean online;
    Location location;
    GameMode gameMode = GameMode.SURVIVAL;
    InventoryView view;
    // The player's own 36 slots, filled by allowed pickups.
    final Inventory inventory = new Inventory(null, 36, "Inventory");

    StandinPlayer(StandinServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public void kickPlayer(String message) {
        // Only PlayerQuitEvent follows; Paper fires PlayerKickEvent first, which handlers may
        // cancel.
        if (online) {
            server.print(name + " kicked: " + message);
            server.quit(this);
        }
    }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, location, to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        location = event.getTo();
        server.print(String.format(Locale.ROOT, "%s teleported to %s %.1f %.1f %.1f", name,
                location.getWorld().getName(), location.getX(), location.getY(), location.getZ()));
        return true;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired here, unlike Paper.
        gameMode = mode;
        server.print(name + " gamemode " + mode);
    }

    // Opens the view unless a handler cancels InventoryOpenEvent (then null), and prints its items.
    @Override
    public InventoryView openInventory(Inventory inventory) {
        InventoryView opened = new InventoryView(this, inventory, this.inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        // An earlier view is replaced without an InventoryCloseEvent, which Paper fires when a new
        // inventory opens over it.
        view = opened;
        server.print(name + " opened '" + inventory.getTitle() + "'");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                StringBuilder line = new StringBuilder("  " + slot + ": ");
                line.append(meta.hasDisplayName() ? meta.getDisplayName() : item.getType().name());
                if (meta.getLore() != null) {
                    meta.getLore().forEach(lore -> line.append(" | ").append(lore));
                }
                server.print(line.toString());
            }
        }
        return opened;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }
}
