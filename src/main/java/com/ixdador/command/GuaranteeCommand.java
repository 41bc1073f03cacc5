/*
 * Handles the plugin's chat commands: the punish and fine shortcuts (gpunish/gp, gfine/gf) and a
 * main command whose first argument picks a subcommand, plus tab completion for all of them.
 * onCommand dispatches first on the command name, then on the lowercased subcommand, to a private
 * handler. Each handler checks the sender type and permission, turns player names into UUIDs
 * through resolveUuid, calls the guarantee, rank, playtime, lobby or punishment services, and
 * replies with config messages looked up by key. Every handler that changes state ends by writing
 * one line to the audit service. Request and accept both run the same guarantor eligibility
 * checks, so a guarantor who has lost eligibility since the request cannot accept it.
 */
package com.ixdador.command;

import com.ixdador.config.ConfigManager;
import com.ixdador.db.PlayerMetaDao;
import com.ixdador.gui.GuiService;
import com.ixdador.model.RankDefinition;
import com.ixdador.service.AuditService;
import com.ixdador.service.GuaranteeService;
import com.ixdador.service.LobbyService;
import com.ixdador.service.NameService;
import com.ixdador.service.OrphanedStateService;
import com.ixdador.service.PlaytimeService;
import com.ixdador.service.PunishmentResult;
import com.ixdador.service.PunishmentService;
import com.ixdador.service.RankService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Provides command routing and logic for the guarantee subcommands.
 *
 * <p>This executor and tab completer implement the user and admin commands
 * of the plugin. It performs requirement checks, coordinates
 * guarantee operations through {@link GuaranteeService}, invokes
 * {@link PunishmentService} for discipline support and dispatches feedback
 * using configurable messages. Commands can either open GUIs or
 * perform actions directly based on arguments. Tab completion
 * suggests subcommands, player names and crime keys dynamically.</p>
 */
public class GuaranteeCommand implements CommandExecutor, TabCompleter {
    /**
     * Supplies every message text by key, the orphan flag under restrictions, crime definitions
     * for display names and the crime keys offered by tab completion.
     */
    private final ConfigManager configManager;
    private final GuaranteeService guaranteeService;
    private final RankService rankService;
    private final PlaytimeService playtimeService;
    private final NameService nameService;
    /**
     * Read only by resolveUuid, as the second lookup step for names of players who are not online.
     */
    private final PlayerMetaDao playerMetaDao;
    private final PunishmentService punishmentService;
    /**
     * Used only by handleRemove, and only when restrictions.mark_orphaned_on_remove is true.
     */
    private final OrphanedStateService orphanedStateService;
    /**
     * The lobby is released when a request is accepted and enforced again on the guaranteed player
     * when a relation is removed.
     */
    private final LobbyService lobbyService;
    private final GuiService guiService;
    private final AuditService auditService;

    /**
     * Constructs a new command handler with all required service dependencies.
     * Each parameter corresponds to a service accessed by various subcommands.
     */
    public GuaranteeCommand(
        ConfigManager configManager,
        GuaranteeService guaranteeService,
        RankService rankService,
        PlaytimeService playtimeService,
        NameService nameService,
        PlayerMetaDao playerMetaDao,
        PunishmentService punishmentService,
        OrphanedStateService orphanedStateService,
        LobbyService lobbyService,
        GuiService guiService,
        AuditService auditService
    ) {
        this.configManager = configManager;
        this.guaranteeService = guaranteeService;
        this.rankService = rankService;
        this.playtimeService = playtimeService;
        this.nameService = nameService;
        this.playerMetaDao = playerMetaDao;
        this.punishmentService = punishmentService;
        this.orphanedStateService = orphanedStateService;
        this.lobbyService = lobbyService;
        this.guiService = guiService;
        this.auditService = auditService;
    }

    /**
     * The command name is checked before any argument, so the shortcuts receive the whole argument
     * array. Punish therefore parses from offset 0 via gp and from offset 1 via the main command,
     * which skips the word "punish". Every path returns true, so Bukkit never prints the
     * plugin.yml usage text; each handler sends its own usage or error message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        if (commandName.equals("gpunish") || commandName.equals("gp")) {
            handlePunish(sender, args, 0);
            return true;
        }
        if (commandName.equals("gfine") || commandName.equals("gf")) {
            handleFine(sender, args);
            return true;
        }
        // With no arguments there is no subcommand to dispatch, so only the usage line is shown.
        if (args.length == 0) {
            sender.sendMessage("/guarantee <request|accept|deny|remove|list|info|punish|gui>");
            return true;
        }
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so "LIST"
        // always becomes "list" and matches its case label.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "request":
                handleRequest(sender, args);
                break;
            case "accept":
                handleAccept(sender, args);
                break;
            case "deny":
                handleDeny(sender, args);
                break;
            case "remove":
                handleRemove(sender, args);
                break;
            case "list":
                handleList(sender);
                break;
            case "info":
                handleInfo(sender, args);
                break;
            case "punish":
                handlePunish(sender, args, 1);
                break;
            case "gui":
                handleGui(sender);
                break;
            // Unknown subcommands get the same usage line as an empty command.
            default:
                sender.sendMessage("/guarantee <request|accept|deny|remove|list|info|punish|gui>");
                break;
        }
        return true;
    }

    /**
     * Suggestions are case-insensitive prefix matches on what has been typed so far. For example,
     * "/gp st" offers online players whose names start with "st", and the second position offers
     * crime keys from config. Positions that take free text, such as reasons, get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        if (commandName.equals("gpunish") || commandName.equals("gp")) {
            if (args.length == 1) {
                return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
            }
            if (args.length == 2) {
                return configManager.getCrimeSuggestions().stream()
                    .filter(key -> key.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }
        if (commandName.equals("gfine") || commandName.equals("gf")) {
            if (args.length == 1) {
                return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
            }
            if (args.length == 2) {
                return configManager.getCrimeSuggestions().stream()
                    .filter(key -> key.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }
        // The subcommand literals are already lowercase, so only the typed prefix needs
        // lowercasing.
        if (args.length == 1) {
            return Arrays.asList("request", "accept", "deny", "remove", "list", "info", "punish", "gui").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Only subcommands that take a player name get name suggestions; "list" and "gui" take
            // none and fall through to the empty list.
            if (sub.equals("request") || sub.equals("accept") || sub.equals("deny") || sub.equals("remove") || sub.equals("info") || sub.equals("punish")) {
                return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
            }
        }
        // The subcommand word shifts every position by one, so the crime key of "/guarantee punish
        // <player> <crime>" sits at index 2, not at index 1 as in the gp shortcut. The --fine and
        // -e flags are never suggested.
        if (args.length == 3 && args[0].equalsIgnoreCase("punish")) {
            return configManager.getCrimeSuggestions().stream()
                .filter(key -> key.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        }
        // Returning an empty list rather than null means no suggestions are shown at all, not even
        // Bukkit's default player names.
        return Collections.emptyList();
    }

    /**
     * Handles the {@code /guarantee request <player>} subcommand. Players
     * must have the {@code guarantee.use} permission to submit requests.
     * The target must be online and eligible as a guarantor, the requester
     * must not already have a guarantor and must satisfy cooldowns. Successful
     * requests create a pending entry and notify both players. Failures send a
     * message indicating why the request could not be processed.
     */
    private void handleRequest(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.message("player_only"));
            return;
        }
        Player player = (Player) sender;
        if (!sender.hasPermission("guarantee.use")) {
            sender.sendMessage(configManager.message("no_permission"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/guarantee request <oyuncu>");
            return;
        }
        // Unlike accept, deny and remove, which go through resolveUuid, a request can only be sent
        // to a player who is online right now.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(configManager.message("target_not_online"));
            return;
        }
        // UUIDs are compared rather than names, so this still matches when the typed name differs
        // only in case from the sender's own.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            sender.sendMessage(configManager.message("cannot_guarantee_self"));
            return;
        }
        if (guaranteeService.hasGuarantor(player.getUniqueId())) {
            sender.sendMessage(configManager.message("already_has_guarantor"));
            return;
        }
        // hasRequest takes the requester first and the prospective guarantor second, the same
        // order that handleAccept and handleDeny use with the roles reversed.
        if (guaranteeService.hasRequest(player.getUniqueId(), target.getUniqueId())) {
            sender.sendMessage(configManager.message("request_already_exists"));
            return;
        }
        // Calculate target's playtime
        long targetPlaytime = playtimeService.getTotalPlaytimeSeconds(target.getUniqueId());
        // Resolve target's rank
        RankDefinition rank = rankService.resolveRank(target);
        // The rank belongs to the target, who would become the guarantor. A player with no
        // resolvable rank is treated as ineligible.
        if (rank == null || !rank.canBeGuarantor()) {
            sender.sendMessage(configManager.message("not_eligible"));
            return;
        }
        // The rank's minimum is in hours and playtime is in seconds. For example, a 10-hour
        // minimum gives 36000 seconds, so a target with 35999 seconds is rejected. The 3600L
        // literal keeps the multiplication in long arithmetic.
        long requiredSeconds = rank.getMinPlaytimeHours() * 3600L;
        if (targetPlaytime < requiredSeconds) {
            sender.sendMessage(configManager.message("not_enough_playtime"));
            return;
        }
        long guaranteedCount = guaranteeService.countGuaranteedBy(target.getUniqueId());
        // The comparison uses >=, so a guarantor with a maximum of 3 who already guarantees 3
        // players is refused, and a maximum of 0 blocks every request.
        if (guaranteedCount >= rank.getMaxGuarantees()) {
            sender.sendMessage(configManager.message("guarantor_limit_reached"));
            return;
        }
        // Create request (cooldown enforced inside service)
        GuaranteeService.RequestCreateResult result = guaranteeService.createRequest(player.getUniqueId(), target.getUniqueId());
        if (!result.isSuccess()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("seconds", String.valueOf(result.getRemainingSeconds()));
            sender.sendMessage(configManager.message("request_cooldown", placeholders));
            return;
        }
        // Send messages
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("target", target.getName());
        player.sendMessage(configManager.message("request_sent", placeholders));
        Map<String, String> recvPlaceholders = new HashMap<>();
        recvPlaceholders.put("requester", player.getName());
        target.sendMessage(configManager.message("request_received", recvPlaceholders));
        auditService.log("REQUEST " + player.getName() + " -> " + target.getName());
    }

    /**
     * Handles the {@code /guarantee accept <player>} subcommand. Accepting a request
     * converts it into a guaranteed relationship if the guarantor is still eligible
     * and does not exceed their maximum guarantee count. Upon success both
     * players are notified and the requester is released from the lobby.
     */
    private void handleAccept(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.message("player_only"));
            return;
        }
        Player guarantor = (Player) sender;
        if (!sender.hasPermission("guarantee.use")) {
            sender.sendMessage(configManager.message("no_permission"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/guarantee accept <oyuncu>");
            return;
        }
        // Resolve requester UUID from name
        UUID requesterUuid = resolveUuid(args[1]);
        if (requesterUuid == null) {
            sender.sendMessage(configManager.message("request_not_found"));
            return;
        }
        // The sender is always passed as the guarantor, so a player can only accept requests that
        // were addressed to them.
        if (!guaranteeService.hasRequest(requesterUuid, guarantor.getUniqueId())) {
            sender.sendMessage(configManager.message("request_not_found"));
            return;
        }
        // Validate guarantor rank still eligible and capacity
        long playtime = playtimeService.getTotalPlaytimeSeconds(guarantor.getUniqueId());
        RankDefinition rank = rankService.resolveRank(guarantor);
        if (rank == null || !rank.canBeGuarantor()) {
            sender.sendMessage(configManager.message("not_eligible"));
            return;
        }
        // Rank, playtime and guarantee count may have changed since the request was made, so the
        // same checks run again with the same hours-to-seconds conversion.
        long requiredSeconds = rank.getMinPlaytimeHours() * 3600L;
        if (playtime < requiredSeconds) {
            sender.sendMessage(configManager.message("not_enough_playtime"));
            return;
        }
        long guaranteedCount = guaranteeService.countGuaranteedBy(guarantor.getUniqueId());
        if (guaranteedCount >= rank.getMaxGuarantees()) {
            sender.sendMessage(configManager.message("guarantor_limit_reached"));
            return;
        }
        // Now accept
        if (guaranteeService.hasGuarantor(requesterUuid)) {
            sender.sendMessage(configManager.message("already_has_guarantor"));
            return;
        }
        // The request is accepted before the lobby is released, so the requester leaves the lobby
        // only once the relation exists.
        guaranteeService.acceptRequest(guarantor.getUniqueId(), requesterUuid);
        lobbyService.releaseLobby(requesterUuid);
        sender.sendMessage(configManager.message("accepted"));
        // Bukkit.getPlayer returns null for an offline requester, so only an online requester is
        // notified.
        Player requester = Bukkit.getPlayer(requesterUuid);
        if (requester != null) {
            requester.sendMessage(configManager.message("accepted"));
        }
        // The requester may be offline, so their name for the log comes from nameService rather
        // than from a Player object.
        auditService.log("ACCEPT " + guarantor.getName() + " -> " + nameService.getName(requesterUuid));
    }

    /**
     * Handles the {@code /guarantee deny <player>} subcommand. Removes the pending
     * request from storage and notifies both players.
     */
    private void handleDeny(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.message("player_only"));
            return;
        }
        Player guarantor = (Player) sender;
        if (!sender.hasPermission("guarantee.use")) {
            sender.sendMessage(configManager.message("no_permission"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/guarantee deny <oyuncu>");
            return;
        }
        // Resolve UUID
        UUID requesterUuid = resolveUuid(args[1]);
        if (requesterUuid == null) {
            sender.sendMessage(configManager.message("request_not_found"));
            return;
        }
        // As in accept, the sender is the guarantor in the lookup, so only requests addressed to
        // the sender can be denied.
        if (!guaranteeService.hasRequest(requesterUuid, guarantor.getUniqueId())) {
            sender.sendMessage(configManager.message("request_not_found"));
            return;
        }
        // Only the pending request is removed; no lobby or orphan state is touched on a deny.
        guaranteeService.removeRequest(requesterUuid, guarantor.getUniqueId());
        sender.sendMessage(configManager.message("denied"));
        Player requester = Bukkit.getPlayer(requesterUuid);
        if (requester != null) {
            requester.sendMessage(configManager.message("denied"));
        }
        auditService.log("DENY " + guarantor.getName() + " -> " + nameService.getName(requesterUuid));
    }

    /**
     * Handles the {@code /guarantee remove <player>} subcommand. Players can remove
     * their own guarantor or drop a player they guarantee. If the relationship
     * does not exist, an error message is sent. The player who loses their
     * guarantor is optionally marked as orphaned (per configuration) and
     * sent back to the lobby.
     */
    private void handleRemove(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.message("player_only"));
            return;
        }
        Player player = (Player) sender;
        if (!sender.hasPermission("guarantee.use")) {
            sender.sendMessage(configManager.message("no_permission"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/guarantee remove <oyuncu>");
            return;
        }
        UUID targetUuid = resolveUuid(args[1]);
        if (targetUuid == null) {
            sender.sendMessage(configManager.message("player_not_found"));
            return;
        }
        // Determine relationship
        UUID senderUuid = player.getUniqueId();
        // Both lookups run so the relation can be found from either side. If A is guaranteed by B,
        // "A: remove B" matches the first branch and "B: remove A" matches the second. In both
        // cases removeGuarantee receives A's UUID, the guaranteed player.
        UUID senderGuarantor = guaranteeService.getGuarantor(senderUuid);
        UUID targetGuarantor = guaranteeService.getGuarantor(targetUuid);
        boolean removed = false;
        UUID affectedPlayer = null;
        // If target is the guarantor of sender
        if (senderGuarantor != null && senderGuarantor.equals(targetUuid)) {
            // Sender removes their guarantor
            removed = guaranteeService.removeGuarantee(senderUuid);
            affectedPlayer = senderUuid;
        } else if (targetGuarantor != null && targetGuarantor.equals(senderUuid)) {
            // Sender removes their guarantee from target
            removed = guaranteeService.removeGuarantee(targetUuid);
            affectedPlayer = targetUuid;
        }
        // This is reached when neither direction matches, or when the service reports that it
        // removed nothing.
        if (!removed) {
            sender.sendMessage(configManager.message("relation_not_found"));
            return;
        }
        // Mark orphan if necessary
        if (configManager.getBoolean("restrictions.mark_orphaned_on_remove", false)) {
            if (affectedPlayer != null) {
                orphanedStateService.setOrphaned(affectedPlayer, true);
            }
        }
        // Send the affected player back to the lobby
        if (affectedPlayer != null) {
            // The player who lost their guarantor goes back to the lobby whether or not they were
            // marked orphaned.
            lobbyService.enforceLobby(affectedPlayer);
        }
        sender.sendMessage(configManager.message("removed"));
        // targetUuid is the other party in both branches: the guarantor in the first and the
        // guaranteed player in the second. That party is notified only if online.
        Player targetPlayer = Bukkit.getPlayer(targetUuid);
        if (targetPlayer != null) {
            targetPlayer.sendMessage(configManager.message("removed"));
        }
        auditService.log("REMOVE " + player.getName() + " relation with " + nameService.getName(targetUuid));
    }

    /**
     * Handles the {@code /guarantee list} subcommand. Only administrators with
     * {@code guarantee.admin} permission can view the full list of all
     * current guarantee relationships. The output lists guarantor and player
     * names separately for each relationship.
     */
    private void handleList(CommandSender sender) {
        if (!sender.hasPermission("guarantee.admin")) {
            sender.sendMessage(configManager.message("no_permission"));
            return;
        }
        sender.sendMessage(configManager.message("list_header"));
        // Each row pairs a guarantor UUID with a player UUID, and both are turned into names
        // through nameService. One list_entry message is sent per row, so an empty store shows
        // only the header.
        guaranteeService.getGuaranteedByList().forEach(row -> {
            String guarantorName = nameService.getName(row.getGuarantorUuid());
            String playerName = nameService.getName(row.getPlayerUuid());
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("guarantor", guarantorName);
            placeholders.put("player", playerName);
            sender.sendMessage(configManager.message("list_entry", placeholders));
        });
    }

    /**
     * Handles the {@code /guarantee info [player]} subcommand. Displays information
     * about the guarantor of the specified player and the list of players
     * guaranteed by the player. When no name is supplied and the sender is
     * a player, their own information is shown.
     */
    private void handleInfo(CommandSender sender, String[] args) {
        // Holding either permission is enough. An admin without guarantee.use can still look
        // players up.
        if (!sender.hasPermission("guarantee.use") && !sender.hasPermission("guarantee.admin")) {
            sender.sendMessage(configManager.message("no_permission"));
            return;
        }
        // Determine target UUID
        UUID targetUuid;
        if (args.length >= 2) {
            targetUuid = resolveUuid(args[1]);
            if (targetUuid == null) {
                sender.sendMessage(configManager.message("player_not_found"));
                return;
            }
        } else {
            // The console has no UUID of its own, so it must name a player and otherwise gets the
            // usage line.
            if (!(sender instanceof Player)) {
                sender.sendMessage("/guarantee info <oyuncu>");
                return;
            }
            targetUuid = ((Player) sender).getUniqueId();
        }
        sender.sendMessage(configManager.message("info_header"));
        // Guarantor information
        UUID guarantorUuid = guaranteeService.getGuarantor(targetUuid);
        if (guarantorUuid == null) {
            sender.sendMessage(configManager.message("info_no_guarantor"));
        } else {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("guarantor", nameService.getName(guarantorUuid));
            sender.sendMessage(configManager.message("info_guarantor", placeholders));
        }
        // Guaranteed by list
        List<UUID> guaranteed = guaranteeService.getGuaranteedBy(targetUuid);
        if (!guaranteed.isEmpty()) {
            String list = guaranteed.stream()
                .map(nameService::getName)
                .collect(Collectors.joining(", "));
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("list", list);
            sender.sendMessage(configManager.message("info_guaranteed_by", placeholders));
        } else {
            // Nobody guaranteed: show "-" as the list
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("list", "-");
            sender.sendMessage(configManager.message("info_guaranteed_by", placeholders));
        }
    }

    /**
     * Parses and applies a punishment for both "/gp" (offset 0) and "/guarantee punish" (offset
     * 1). The economy flags may appear anywhere, and any words after the crime key become the
     * reason override.
     */
    private void handlePunish(CommandSender sender, String[] args, int offset) {
        if (!sender.hasPermission("guarantee.admin")) {
            sender.sendMessage(configManager.message("no_permission"));
            return;
        }
        List<String> params = new ArrayList<>();
        // Copying into a mutable list lets the flag loop remove entries without changing the
        // caller's array.
        for (int i = offset; i < args.length; i++) {
            params.add(args[i]);
        }
        boolean applyEconomy = false;
        // After a removal the next element shifts into index i, so i-- re-examines that index. For
        // example, ["--fine","-e","Steve","theft"] loses both flags and leaves ["Steve","theft"]
        // with applyEconomy set to true.
        for (int i = 0; i < params.size(); i++) {
            String lower = params.get(i).toLowerCase(Locale.ROOT);
            if (lower.equals("--fine") || lower.equals("-e")) {
                applyEconomy = true;
                params.remove(i);
                i--;
            }
        }
        // The count is taken after the flags are removed, so "--fine Steve" alone is still
        // rejected as usage.
        if (params.size() < 2) {
            sender.sendMessage(configManager.message("punish_usage"));
            return;
        }
        UUID targetUuid = resolveUuid(params.get(0));
        if (targetUuid == null) {
            sender.sendMessage(configManager.message("player_not_found"));
            return;
        }
        String crimeKey = params.get(1);
        String reasonOverride = null;
        // For example, ["Steve","theft","spam","in","chat"] gives crime key "theft" and reason
        // override "spam in chat".
        if (params.size() > 2) {
            reasonOverride = String.join(" ", params.subList(2, params.size()));
        }
        // The fourth argument is true here and false in handleFine. The fifth carries the
        // --fine/-e flag.
        PunishmentResult result = punishmentService.applyReason(
            targetUuid, crimeKey, reasonOverride, true, applyEconomy);
        // Any unsuccessful result is reported as an unknown crime.
        if (!result.isSuccess()) {
            sender.sendMessage(configManager.message("crime_not_found"));
            return;
        }
        // When config has no entry for the key, the uppercased key is displayed instead, for
        // example "theft" becomes "THEFT".
        String crimeDisplay = crimeKey.toUpperCase(Locale.ROOT);
        if (configManager.getCrime(crimeKey) != null) {
            crimeDisplay = configManager.getCrime(crimeKey).getDisplayName();
        }
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", nameService.getName(targetUuid));
        placeholders.put("crime", crimeDisplay);
        sender.sendMessage(configManager.message("punished", placeholders));
        auditService.log("PUNISH " + sender.getName() + " -> " + nameService.getName(targetUuid)
            + " reason=" + crimeKey + " override=" + (reasonOverride == null ? "-" : reasonOverride));
        // This warning comes after the success message and the audit line, so the punishment is
        // still reported as applied.
        if (result.isEconomyConfigured() && !result.isEconomyAvailable()) {
            sender.sendMessage(configManager.message("economy_not_available"));
        }
        // Each UUID the result lists as an economy failure gets its own message, naming that
        // player.
        if (!result.getEconomyFailed().isEmpty()) {
            for (UUID failed : result.getEconomyFailed()) {
                Map<String, String> econPlaceholders = new HashMap<>();
                econPlaceholders.put("player", nameService.getName(failed));
                sender.sendMessage(configManager.message("economy_failed", econPlaceholders));
            }
        }
    }

    /**
     * Always requests the economy part and passes false as the fourth argument, the reverse of
     * handlePunish without a flag. The player name is args[0] and the crime key args[1]; any
     * further words become the reason override.
     */
    private void handleFine(CommandSender sender, String[] args) {
        if (!sender.hasPermission("guarantee.admin")) {
            sender.sendMessage(configManager.message("no_permission"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(configManager.message("fine_usage"));
            return;
        }
        UUID targetUuid = resolveUuid(args[0]);
        if (targetUuid == null) {
            sender.sendMessage(configManager.message("player_not_found"));
            return;
        }
        String crimeKey = args[1];
        String reasonOverride = null;
        if (args.length > 2) {
            // copyOfRange takes every argument from index 2 on. For example, "/gf Steve theft late
            // fee" gives the override "late fee".
            reasonOverride = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        }
        PunishmentResult result = punishmentService.applyReason(
            targetUuid, crimeKey, reasonOverride, false, true);
        if (!result.isSuccess()) {
            sender.sendMessage(configManager.message("crime_not_found"));
            return;
        }
        // This check runs after applyReason has returned. When economy is not configured, the
        // sender gets only this message, with no fine_applied message and no audit line.
        if (!result.isEconomyConfigured()) {
            sender.sendMessage(configManager.message("economy_not_configured"));
            return;
        }
        String crimeDisplay = crimeKey.toUpperCase(Locale.ROOT);
        if (configManager.getCrime(crimeKey) != null) {
            crimeDisplay = configManager.getCrime(crimeKey).getDisplayName();
        }
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", nameService.getName(targetUuid));
        placeholders.put("crime", crimeDisplay);
        sender.sendMessage(configManager.message("fine_applied", placeholders));
        auditService.log("FINE " + sender.getName() + " -> " + nameService.getName(targetUuid)
            + " reason=" + crimeKey + " override=" + (reasonOverride == null ? "-" : reasonOverride));
        // No isEconomyConfigured check is needed here, because the unconfigured case has already
        // returned.
        if (!result.isEconomyAvailable()) {
            sender.sendMessage(configManager.message("economy_not_available"));
        }
        if (!result.getEconomyFailed().isEmpty()) {
            for (UUID failed : result.getEconomyFailed()) {
                Map<String, String> econPlaceholders = new HashMap<>();
                econPlaceholders.put("player", nameService.getName(failed));
                sender.sendMessage(configManager.message("economy_failed", econPlaceholders));
            }
        }
    }

    /**
     * Tries three sources in order and returns the first hit: an online player with that exact
     * name, the stored name-to-UUID metadata, then Bukkit's cache of offline players. A null
     * result means none of them knows the name, and callers report player or request not found.
     */
    private UUID resolveUuid(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        UUID fromDb = playerMetaDao.findUuidByName(name);
        if (fromDb != null) {
            return fromDb;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(name);
        // A cached entry is accepted only when it also carries a name.
        if (offline != null && offline.getName() != null) {
            return offline.getUniqueId();
        }
        return null;
    }

    /**
     * Only players with guarantee.use can open the menu. All further interaction is handled by
     * guiService.openMain.
     */
    private void handleGui(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.message("player_only"));
            return;
        }
        Player player = (Player) sender;
        if (!sender.hasPermission("guarantee.use")) {
            sender.sendMessage(configManager.message("no_permission"));
            return;
        }
        guiService.openMain(player);
    }
}
