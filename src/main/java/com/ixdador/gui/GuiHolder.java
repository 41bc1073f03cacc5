package com.ixdador.gui;

import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as one of the plug-in's menus and remembers its layout, page and which
 * player each slot shows, so GuiListener can act on clicks.
 */
public class GuiHolder implements InventoryHolder {
    private final GuiType type;
    private final int page;
    private final Map<Integer, UUID> slotMap;
    private Inventory inventory;

    public GuiHolder(GuiType type, int page, Map<Integer, UUID> slotMap) {
        this.type = type;
        this.page = page;
        this.slotMap = slotMap;
    }

    public GuiType getType() {
        return type;
    }

    public int getPage() {
        return page;
    }

    public Map<Integer, UUID> getSlotMap() {
        return slotMap;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
