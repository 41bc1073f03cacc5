/*
 * Cancels block breaking and placing, opening and clicking in inventories, interacting, dropping,
 * picking up, consuming, swapping hands and PvP for players the restriction service marks as
 * restricted. It also sends them the configured restriction message. Each handler first checks its
 * own config toggle, all defaulting to true. Setting a key to false frees that action for
 * restricted players.
 */
package com.ixdador.listener;

import com.ixdador.config.ConfigManager;
import com.ixdador.service.RestrictionService;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

public class RestrictionListener implements Listener {
    private final RestrictionService restrictionService;
    private final ConfigManager configManager;

    public RestrictionListener(RestrictionService restrictionService, ConfigManager configManager) {
        this.restrictionService = restrictionService;
        this.configManager = configManager;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Each toggle is read on every event rather than cached in this listener.
        if (!configManager.getBoolean("restrictions.block_break", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (restrictionService.isRestricted(player)) {
            event.setCancelled(true);
            player.sendMessage(configManager.restrictionMessage());
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!configManager.getBoolean("restrictions.block_place", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (restrictionService.isRestricted(player)) {
            event.setCancelled(true);
            player.sendMessage(configManager.restrictionMessage());
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // inventory_open wins. chest_open is only its default, so chest_open set to false disables
        // this check only when inventory_open is absent.
        boolean inventoryOpen = configManager.getBoolean("restrictions.inventory_open",
                configManager.getBoolean("restrictions.chest_open", true));
        if (!inventoryOpen) {
            return;
        }
        // Only players are checked; any other HumanEntity passes through.
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            if (restrictionService.isRestricted(player)) {
                event.setCancelled(true);
                player.sendMessage(configManager.restrictionMessage());
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks share the inventory toggle, so a restricted player also cannot move items in
        // their own inventory or in one already open.
        boolean inventoryOpen = configManager.getBoolean("restrictions.inventory_open",
                configManager.getBoolean("restrictions.chest_open", true));
        if (!inventoryOpen) {
            return;
        }
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            if (restrictionService.isRestricted(player)) {
                event.setCancelled(true);
                player.sendMessage(configManager.restrictionMessage());
            }
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!configManager.getBoolean("restrictions.interact", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (restrictionService.isRestricted(player)) {
            event.setCancelled(true);
            player.sendMessage(configManager.restrictionMessage());
        }
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Block and entity interactions share the same interact toggle.
        if (!configManager.getBoolean("restrictions.interact", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (restrictionService.isRestricted(player)) {
            event.setCancelled(true);
            player.sendMessage(configManager.restrictionMessage());
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (!configManager.getBoolean("restrictions.item_drop", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (restrictionService.isRestricted(player)) {
            event.setCancelled(true);
            player.sendMessage(configManager.restrictionMessage());
        }
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        if (!configManager.getBoolean("restrictions.item_pickup", true)) {
            return;
        }
        // Pickups by mobs or other non-player entities are never blocked.
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (restrictionService.isRestricted(player)) {
                event.setCancelled(true);
                player.sendMessage(configManager.restrictionMessage());
            }
        }
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        if (!configManager.getBoolean("restrictions.item_consume", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (restrictionService.isRestricted(player)) {
            event.setCancelled(true);
            player.sendMessage(configManager.restrictionMessage());
        }
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (!configManager.getBoolean("restrictions.swap_hands", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (restrictionService.isRestricted(player)) {
            event.setCancelled(true);
            player.sendMessage(configManager.restrictionMessage());
        }
    }

    @EventHandler
    public void onPvP(EntityDamageByEntityEvent event) {
        if (!configManager.getBoolean("restrictions.pvp", true)) {
            return;
        }
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        Player victim = (Player) event.getEntity();
        // The attacker is the damaging player or the player who shot the projectile. Mob damage,
        // or a projectile from a non-player, leaves it null, so only the victim's status counts.
        Player attacker = null;
        if (event.getDamager() instanceof Player) {
            attacker = (Player) event.getDamager();
        } else if (event.getDamager() instanceof Projectile) {
            Projectile projectile = (Projectile) event.getDamager();
            if (projectile.getShooter() instanceof Player) {
                attacker = (Player) projectile.getShooter();
            }
        }
        boolean attackerRestricted = attacker != null && restrictionService.isRestricted(attacker);
        boolean victimRestricted = restrictionService.isRestricted(victim);
        // Either side being restricted cancels the hit. A restricted player thus takes no entity
        // damage, mobs included, and deals none to players. Each restricted party gets the
        // message: both players when both are restricted.
        if (attackerRestricted || victimRestricted) {
            event.setCancelled(true);
            if (attackerRestricted) {
                attacker.sendMessage(configManager.restrictionMessage());
            }
            if (victimRestricted) {
                victim.sendMessage(configManager.restrictionMessage());
            }
        }
    }
}
