// Stand-in for Paper's API: a player clicks a slot of their open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final boolean rightClick;
    private final boolean shiftClick;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean rightClick, boolean shiftClick) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
        this.shiftClick = shiftClick;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    // The top inventory for its slots, the player's own inventory for the raw slots after them,
    // else null (a click outside the window).
    public Inventory getClickedInventory() {
        int top = view.getTopInventory().getSize();
        if (rawSlot >= 0 && rawSlot < top) {
            return view.getTopInventory();
        }
        return rawSlot >= top && rawSlot < top + view.getBottomInventory().getSize() ? view.getBottomInventory() : null;
    }

    public boolean isLeftClick() {
        return !rightClick;
    }

    public boolean isRightClick() {
        return rightClick;
    }

    public boolean isShiftClick() {
        return shiftClick;
    }
}
