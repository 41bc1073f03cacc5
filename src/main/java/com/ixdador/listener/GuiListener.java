/*
 * Routes clicks in this plugin's menus, which are recognised by a GuiHolder on the top inventory,
 * and stops items from being moved into or out of them. The main menu opens the three list views.
 * The list views share slot 49 for returning to main and slots 45 and 53 for previous and next
 * page. In the incoming-requests view, a click on a mapped slot runs the accept or deny command
 * and then reopens the same page.
 */
package com.ixdador.listener;

import com.ixdador.gui.GuiHolder;
import com.ixdador.gui.GuiService;
import com.ixdador.gui.GuiType;
import com.ixdador.service.NameService;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public class GuiListener implements Listener {
    private final GuiService guiService;
    private final NameService nameService;
    private final Plugin plugin;

    public GuiListener(GuiService guiService, NameService nameService, Plugin plugin) {
        this.guiService = guiService;
        this.nameService = nameService;
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory inventory = event.getView().getTopInventory();
        // Inventories with any other holder are left entirely untouched.
        if (!(inventory.getHolder() instanceof GuiHolder)) {
            return;
        }
        GuiHolder holder = (GuiHolder) inventory.getHolder();
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        // Clicks in the player's own inventory are not handled; only shift-clicks there are
        // cancelled, as they would move the item into the menu.
        if (event.getClickedInventory() != inventory) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
            }
            return;
        }
        // Every click inside the menu is cancelled before routing, so no item can be taken out
        // even from a slot with no action.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots of the top inventory run from 0 to its size minus one; anything else is
        // ignored.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        if (holder.getType() == GuiType.MAIN) {
            handleMainClick(player, slot);
            return;
        }
        if (slot == 49) {
            guiService.openMain(player);
            return;
        }
        // A previous page exists only from page 1 up; on page 0, slot 45 falls through. Slot 53
        // passes page + 1 on with no upper check here.
        if (slot == 45 && holder.getPage() > 0) {
            openPage(player, holder.getType(), holder.getPage() - 1);
            return;
        }
        if (slot == 53) {
            openPage(player, holder.getType(), holder.getPage() + 1);
            return;
        }
        // The slot map ties each slot to a requester's UUID. Left click accepts and right click
        // denies through the player's own command, so that command's permission checks apply.
        if (holder.getType() == GuiType.INCOMING_REQUESTS) {
            Map<Integer, UUID> map = holder.getSlotMap();
            UUID target = map.get(slot);
            if (target == null) {
                return;
            }
            String name = nameService.getName(target);
            if (event.isLeftClick()) {
                player.performCommand("guarantee accept " + name);
            } else if (event.isRightClick()) {
                player.performCommand("guarantee deny " + name);
            }
            // The reopen runs as a scheduled task instead of inside the click event, showing the
            // same page with the requests as they stand after the command.
            plugin.getServer().getScheduler().runTask(plugin, () -> guiService.openIncoming(player, holder.getPage()));
        }
    }

    private void handleMainClick(Player player, int slot) {
        if (slot == 11) {
            guiService.openIncoming(player, 0);
        } else if (slot == 13) {
            guiService.openGuarantees(player, 0);
        } else if (slot == 15 && player.hasPermission("guarantee.admin")) {
            guiService.openAllGuarantees(player, 0);
        }
    }

    private void openPage(Player player, GuiType type, int page) {
        switch (type) {
            case INCOMING_REQUESTS:
                guiService.openIncoming(player, page);
                break;
            case GUARANTEES:
                guiService.openGuarantees(player, page);
                break;
            case ALL_GUARANTEES:
                guiService.openAllGuarantees(player, page);
                break;
            // Any other type falls back to the main menu.
            default:
                guiService.openMain(player);
                break;
        }
    }
}
