/*
 * Builds and opens the chest inventories for the guarantee feature: a main menu, the player's
 * incoming requests, the players they guarantee, and a list of all guarantees for admins. Each
 * inventory is owned by a GuiHolder that records the screen type, the clamped page and, for player
 * lists, a map from slot to UUID. Entries come from GuaranteeService, names from NameService, and
 * rank and playtime data from RankService and PlaytimeService; all text comes from prefix-free
 * ConfigManager messages. Paged screens use 54 slots: 0–44 for entries, 45 for previous, 48 for
 * page info, 49 for back and 53 for next.
 */
package com.ixdador.gui;

import com.ixdador.config.ConfigManager;
import com.ixdador.db.GuaranteeDao;
import com.ixdador.model.RankDefinition;
import com.ixdador.service.GuaranteeService;
import com.ixdador.service.NameService;
import com.ixdador.service.PlaytimeService;
import com.ixdador.service.RankService;
import com.ixdador.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds all GUI inventories for the plugin.
 */
public class GuiService {
    /**
     * Five full rows of entries, which leaves the bottom row of a 54-slot inventory for the
     * controls.
     */
    private static final int PAGE_SIZE = 45;

    private final ConfigManager configManager;
    private final GuaranteeService guaranteeService;
    private final NameService nameService;
    private final RankService rankService;
    private final PlaytimeService playtimeService;

    public GuiService(ConfigManager configManager, GuaranteeService guaranteeService, NameService nameService,
                      RankService rankService, PlaytimeService playtimeService) {
        this.configManager = configManager;
        this.guaranteeService = guaranteeService;
        this.nameService = nameService;
        this.rankService = rankService;
        this.playtimeService = playtimeService;
    }

    /**
     * 27-slot menu: status at slot 4, requests at 11, guarantees at 13, and the all-guarantees
     * item at 15 only for holders of guarantee.admin.
     */
    public void openMain(Player player) {
        // The main menu carries no slot map because its buttons sit at fixed slots.
        GuiHolder holder = new GuiHolder(GuiType.MAIN, 0, null);
        Inventory inv = Bukkit.createInventory(holder, 27, configManager.messageNoPrefix("gui_title_main", Map.of()));
        holder.setInventory(inv);

        inv.setItem(11, namedItem(Material.WRITABLE_BOOK, configManager.messageNoPrefix("gui_item_requests", Map.of())));
        inv.setItem(13, namedItem(Material.BOOK, configManager.messageNoPrefix("gui_item_guarantees", Map.of())));
        if (player.hasPermission("guarantee.admin")) {
            inv.setItem(15, namedItem(Material.BOOKSHELF, configManager.messageNoPrefix("gui_item_all", Map.of())));
        }
        inv.setItem(4, buildStatusItem(player));

        player.openInventory(inv);
    }

    /**
     * Runs the request cleanup before reading the requesters; each entry gets rank and playtime
     * lore plus the accept and deny lines.
     */
    public void openIncoming(Player player, int page) {
        guaranteeService.cleanupExpiredRequests();
        List<UUID> requesters = guaranteeService.getIncomingRequests(player.getUniqueId());
        openPagedList(player, GuiType.INCOMING_REQUESTS, page, requesters,
                configManager.messageNoPrefix("gui_title_requests", Map.of()),
                uuid -> buildIncomingLore(uuid),
                configManager.messageNoPrefix("gui_lore_accept", Map.of()),
                configManager.messageNoPrefix("gui_lore_deny", Map.of()));
    }

    /**
     * Passing no lore provider and no accept or deny text leaves these items with only a name.
     */
    public void openGuarantees(Player player, int page) {
        List<UUID> targets = guaranteeService.getGuaranteedBy(player.getUniqueId());
        openPagedList(player, GuiType.GUARANTEES, page, targets,
                configManager.messageNoPrefix("gui_title_guarantees", Map.of()), null, null, null);
    }

    /**
     * Each guarantee row is rendered as "guarantor -> player" text; the holder gets an empty slot
     * map, so these items carry no UUID.
     */
    public void openAllGuarantees(Player player, int page) {
        List<GuaranteeDao.GuaranteeRow> rows = guaranteeService.getGuaranteedByList();
        List<String> entries = new ArrayList<>();
        for (GuaranteeDao.GuaranteeRow row : rows) {
            String guarantorName = nameService.getName(row.getGuarantorUuid());
            String playerName = nameService.getName(row.getPlayerUuid());
            entries.add(guarantorName + " -> " + playerName);
        }
        // Example: 100 entries give ceil(100/45) = 3 pages, and a requested page 7 clamps to 2,
        // showing entries 90–99; an empty list gives 0 pages, page 0 and no entries.
        int totalPages = (int) Math.ceil(entries.size() / (double) PAGE_SIZE);
        int safePage = Math.max(0, Math.min(page, Math.max(0, totalPages - 1)));
        int start = safePage * PAGE_SIZE;
        int end = Math.min(entries.size(), start + PAGE_SIZE);

        GuiHolder holder = new GuiHolder(GuiType.ALL_GUARANTEES, safePage, new HashMap<>());
        Inventory inv = Bukkit.createInventory(holder, 54, configManager.messageNoPrefix("gui_title_all", Map.of()));
        holder.setInventory(inv);

        int slot = 0;
        for (int i = start; i < end; i++) {
            String entry = entries.get(i);
            // Splits the joined text back into its two names for the lore lines.
            String[] parts = entry.split(" -> ", 2);
            String guarantor = parts.length > 0 ? parts[0] : entry;
            String target = parts.length > 1 ? parts[1] : entry;
            List<String> lore = new ArrayList<>();
            lore.add(configManager.messageNoPrefix("gui_lore_guarantor", Map.of("guarantor", guarantor)));
            lore.add(configManager.messageNoPrefix("gui_lore_player", Map.of("player", target)));
            ItemStack item = namedItem(Material.PAPER, ColorUtil.color("&f" + entry), lore);
            inv.setItem(slot++, item);
        }

        placePaging(inv, safePage, totalPages);
        placePageInfo(inv, safePage, totalPages);
        inv.setItem(49, namedItem(Material.BARRIER, configManager.messageNoPrefix("gui_item_back", Map.of())));
        player.openInventory(inv);
    }

    /**
     * Shared layout for UUID lists; it fills slots 0–44 from the clamped page and records each
     * slot's UUID in the holder.
     */
    private void openPagedList(Player player, GuiType type, int page, List<UUID> uuids, String title,
                               LoreProvider loreProvider, String acceptLore, String denyLore) {
        int totalPages = (int) Math.ceil(uuids.size() / (double) PAGE_SIZE);
        int safePage = Math.max(0, Math.min(page, Math.max(0, totalPages - 1)));
        int start = safePage * PAGE_SIZE;
        int end = Math.min(uuids.size(), start + PAGE_SIZE);

        // The holder shares this map, so it sees the entries added below.
        Map<Integer, UUID> slotMap = new HashMap<>();
        GuiHolder holder = new GuiHolder(type, safePage, slotMap);
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inv);

        int slot = 0;
        for (int i = start; i < end; i++) {
            UUID uuid = uuids.get(i);
            List<String> lore = new ArrayList<>();
            if (loreProvider != null) {
                List<String> customLore = loreProvider.build(uuid);
                if (customLore != null) {
                    lore.addAll(customLore);
                }
            }
            // The accept and deny lines are added only when both are given.
            if (acceptLore != null && denyLore != null) {
                lore.add(ColorUtil.color(acceptLore));
                lore.add(ColorUtil.color(denyLore));
            }
            ItemStack item = namedItem(Material.PAPER, ColorUtil.color("&f" + nameService.getName(uuid)), lore);
            inv.setItem(slot, item);
            slotMap.put(slot, uuid);
            slot++;
        }

        placePaging(inv, safePage, totalPages);
        placePageInfo(inv, safePage, totalPages);
        inv.setItem(49, namedItem(Material.BARRIER, configManager.messageNoPrefix("gui_item_back", Map.of())));
        player.openInventory(inv);
    }

    /**
     * No arrows when there is only one page or none; previous is shown only after the first page
     * and next only before the last.
     */
    private void placePaging(Inventory inv, int page, int totalPages) {
        if (totalPages <= 1) {
            return;
        }
        if (page > 0) {
            inv.setItem(45, namedItem(Material.ARROW, configManager.messageNoPrefix("gui_item_prev", Map.of())));
        }
        if (page < totalPages - 1) {
            inv.setItem(53, namedItem(Material.ARROW, configManager.messageNoPrefix("gui_item_next", Map.of())));
        }
    }

    /**
     * The page number shown to players is 1-based, so internal page 0 of 3 reads as 1 of 3.
     */
    private void placePageInfo(Inventory inv, int page, int totalPages) {
        if (totalPages <= 1) {
            return;
        }
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("page", String.valueOf(page + 1));
        placeholders.put("total", String.valueOf(totalPages));
        inv.setItem(48, namedItem(Material.MAP, configManager.messageNoPrefix("gui_item_page", placeholders)));
    }

    /**
     * Four lore lines: the guarantor's name or the gui_value_none text, guarantees used against
     * the rank maximum, playtime in hours, and guarantor eligibility computed from that same
     * playtime.
     */
    private ItemStack buildStatusItem(Player player) {
        UUID uuid = player.getUniqueId();
        UUID guarantorUuid = guaranteeService.getGuarantor(uuid);
        String guarantor = guarantorUuid != null
                ? nameService.getName(guarantorUuid)
                : configManager.messageNoPrefix("gui_value_none", Map.of());
        int count = guaranteeService.countGuaranteedBy(uuid);
        int max = rankService.getMaxGuarantees(player);
        long playtimeSeconds = playtimeService.getTotalPlaytimeSeconds(uuid);
        boolean eligible = rankService.canBeGuarantor(player, playtimeSeconds);

        Map<String, String> placeholders = new HashMap<>();
        List<String> lore = new ArrayList<>();
        placeholders.put("guarantor", guarantor);
        lore.add(configManager.messageNoPrefix("gui_lore_status_guarantor", placeholders));
        // A fresh map per line keeps placeholders from one line out of the next.
        placeholders = new HashMap<>();
        placeholders.put("count", String.valueOf(count));
        placeholders.put("max", String.valueOf(max));
        lore.add(configManager.messageNoPrefix("gui_lore_status_guarantees", placeholders));
        placeholders = new HashMap<>();
        placeholders.put("hours", formatHours(playtimeSeconds));
        lore.add(configManager.messageNoPrefix("gui_lore_status_playtime", placeholders));
        placeholders = new HashMap<>();
        placeholders.put("status", eligible
                ? configManager.messageNoPrefix("gui_status_yes", Map.of())
                : configManager.messageNoPrefix("gui_status_no", Map.of()));
        lore.add(configManager.messageNoPrefix("gui_lore_status_eligible", placeholders));
        return namedItem(Material.PAPER, configManager.messageNoPrefix("gui_item_status", Map.of()), lore);
    }

    /**
     * Rank is resolved only for online players and shows "-" otherwise; playtime is looked up
     * regardless.
     */
    private List<String> buildIncomingLore(UUID uuid) {
        List<String> lore = new ArrayList<>();
        Player online = Bukkit.getPlayer(uuid);
        String rankName = "-";
        if (online != null) {
            RankDefinition rank = rankService.resolveRank(online);
            rankName = rank != null ? rank.getName() : "-";
        }
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("rank", rankName);
        lore.add(configManager.messageNoPrefix("gui_lore_rank", placeholders));
        long playtimeSeconds = playtimeService.getTotalPlaytimeSeconds(uuid);
        placeholders = new HashMap<>();
        placeholders.put("hours", formatHours(playtimeSeconds));
        lore.add(configManager.messageNoPrefix("gui_lore_playtime", placeholders));
        return lore;
    }

    /**
     * Locale.US keeps a dot as the decimal mark; 5400 seconds becomes "1.5".
     */
    private String formatHours(long seconds) {
        double hours = seconds / 3600.0;
        return String.format(Locale.US, "%.1f", hours);
    }

    private ItemStack namedItem(Material material, String name) {
        return namedItem(material, name, null);
    }

    /**
     * The name and each lore line are colored; lore is left unset when null or empty, and when
     * getItemMeta returns null the bare item is returned.
     */
    private ItemStack namedItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtil.color(name));
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore.stream().map(ColorUtil::color).toList());
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Per-UUID lore callback for openPagedList; a null result adds nothing.
     */
    private interface LoreProvider {
        List<String> build(UUID uuid);
    }
}
