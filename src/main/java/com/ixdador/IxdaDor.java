/*
 * Bukkit plugin entry point that wires the plugin together at enable time. It loads the config,
 * opens one shared Database, and builds four DAOs over it. Services are then built so that each
 * one receives the services it needs, and the economy and Essentials bridges are hooked. Listeners
 * and three commands, all served by one executor, are registered; join handling is replayed for
 * players already online; and two repeating five-minute tasks are scheduled. On disable, online
 * playtime is saved before the database is closed.
 */
package com.ixdador;

import com.ixdador.command.GuaranteeCommand;
import com.ixdador.config.ConfigManager;
import com.ixdador.db.BanDao;
import com.ixdador.db.Database;
import com.ixdador.db.GuaranteeDao;
import com.ixdador.db.GuaranteeRequestDao;
import com.ixdador.db.PlayerMetaDao;
import com.ixdador.gui.GuiService;
import com.ixdador.listener.BanLoginListener;
import com.ixdador.listener.EssentialsHookListener;
import com.ixdador.listener.GuiListener;
import com.ixdador.listener.LobbyListener;
import com.ixdador.listener.PlayerConnectionListener;
import com.ixdador.listener.RestrictionListener;
import com.ixdador.service.AdventureModeService;
import com.ixdador.service.AuditService;
import com.ixdador.service.BanService;
import com.ixdador.service.EconomyService;
import com.ixdador.service.EssentialsService;
import com.ixdador.service.GuaranteeService;
import com.ixdador.service.LobbyService;
import com.ixdador.service.NameService;
import com.ixdador.service.OrphanedStateService;
import com.ixdador.service.PlaytimeService;
import com.ixdador.service.PunishmentService;
import com.ixdador.service.RankService;
import com.ixdador.service.RestrictionService;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Most services live only as locals in onEnable and stay reachable through the listeners, commands
 * and scheduled tasks that hold them.
 */
public class IxdaDor extends JavaPlugin {
    /**
     * Kept as a field because both registration helpers read it directly instead of taking it as a
     * parameter.
     */
    private ConfigManager configManager;
    private Database database;
    /**
     * The only service kept as a field, because onDisable must flush playtime after onEnable has
     * returned.
     */
    private PlaytimeService playtimeService;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so the reload below always has
        // a file to read.
        saveDefaultConfig();

        configManager = new ConfigManager(this);
        // Reloaded before it is handed to anything, so the components below start from loaded
        // values.
        configManager.reload();

        database = new Database(this, configManager);
        // Connected before any DAO is built; all four DAOs share this single connection owner.
        database.connect();

        PlayerMetaDao playerMetaDao = new PlayerMetaDao(database);
        GuaranteeDao guaranteeDao = new GuaranteeDao(database);
        GuaranteeRequestDao requestDao = new GuaranteeRequestDao(database);
        BanDao banDao = new BanDao(database);

        // The constructor order follows the dependencies: each service takes only objects created
        // on earlier lines.
        RankService rankService = new RankService(configManager);
        this.playtimeService = new PlaytimeService(playerMetaDao);
        OrphanedStateService orphanedStateService = new OrphanedStateService(playerMetaDao);
        GuaranteeService guaranteeService = new GuaranteeService(guaranteeDao, requestDao, orphanedStateService, configManager, playerMetaDao);
        AdventureModeService adventureModeService = new AdventureModeService(configManager, playerMetaDao);
        LobbyService lobbyService = new LobbyService(configManager, guaranteeService, adventureModeService);
        BanService banService = new BanService(banDao, configManager, guaranteeService, lobbyService);
        NameService nameService = new NameService(playerMetaDao);
        EconomyService economyService = new EconomyService(this);
        // Hooked before PunishmentService receives economyService.
        economyService.hook();
        EssentialsService essentialsService = new EssentialsService(this, configManager, nameService);
        // Hooked before PunishmentService and EssentialsHookListener receive this service.
        essentialsService.hook();
        PunishmentService punishmentService = new PunishmentService(configManager, banService, guaranteeService, economyService, essentialsService);
        RestrictionService restrictionService = new RestrictionService(orphanedStateService, lobbyService, configManager);
        AuditService auditService = new AuditService(this, configManager);
        GuiService guiService = new GuiService(configManager, guaranteeService, nameService, rankService, playtimeService);

        // Registration comes after every service exists, so no event or command can reach a
        // half-built graph.
        registerListeners(playtimeService, orphanedStateService, lobbyService, restrictionService, banService, punishmentService, playerMetaDao, nameService, essentialsService, guiService, auditService);
        registerCommands(guaranteeService, rankService, playtimeService, nameService, playerMetaDao, punishmentService, orphanedStateService, lobbyService, guiService, auditService);

        // Players who were online before the plugin was enabled, for example after a reload, fire
        // no join event for it. The same three join handlers that PlayerConnectionListener
        // receives are therefore run for them here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            playtimeService.handleJoin(player);
            orphanedStateService.handleJoin(player);
            lobbyService.handleJoin(player);
        }

        // 6000 ticks = every 5 minutes
        Bukkit.getScheduler().runTaskTimer(this, playtimeService::saveAllOnline, 6000L, 6000L);
        // Uses the same 6000-tick period and initial delay as the save task. runTaskTimer runs
        // both tasks on the main server thread.
        Bukkit.getScheduler().runTaskTimer(this, guaranteeService::cleanupExpiredRequests, 6000L, 6000L);
    }

    @Override
    public void onDisable() {
        // onDisable can run after onEnable failed partway, for example if connect threw, so either
        // field may still be null.
        if (playtimeService != null) {
            // Saved before the database is closed so that this final write still has a connection.
            playtimeService.saveAllOnline();
        }
        if (database != null) {
            database.close();
        }
    }

    /**
     * All listeners are registered against this plugin, so Bukkit unregisters them when the plugin
     * is disabled.
     */
    private void registerListeners(PlaytimeService playtimeService,
                                   OrphanedStateService orphanedStateService,
                                   LobbyService lobbyService,
                                   RestrictionService restrictionService,
                                   BanService banService,
                                   PunishmentService punishmentService,
                                   PlayerMetaDao playerMetaDao,
                                   NameService nameService,
                                   EssentialsService essentialsService,
                                   GuiService guiService,
                                   AuditService auditService) {
        Bukkit.getPluginManager().registerEvents(new PlayerConnectionListener(playtimeService, orphanedStateService, lobbyService), this);
        Bukkit.getPluginManager().registerEvents(new RestrictionListener(restrictionService, configManager), this);
        Bukkit.getPluginManager().registerEvents(new BanLoginListener(banService, configManager), this);
        Bukkit.getPluginManager().registerEvents(new LobbyListener(this, lobbyService, configManager), this);
        Bukkit.getPluginManager().registerEvents(new EssentialsHookListener(configManager, punishmentService, playerMetaDao, nameService, essentialsService, auditService, banService), this);
        Bukkit.getPluginManager().registerEvents(new GuiListener(guiService, nameService, this), this);
    }

    private void registerCommands(GuaranteeService guaranteeService,
                                  RankService rankService,
                                  PlaytimeService playtimeService,
                                  NameService nameService,
                                  PlayerMetaDao playerMetaDao,
                                  PunishmentService punishmentService,
                                  OrphanedStateService orphanedStateService,
                                  LobbyService lobbyService,
                                  GuiService guiService,
                                  AuditService auditService) {
        // getCommand returns null when plugin.yml does not declare the command.
        PluginCommand command = getCommand("guarantee");
        if (command == null) {
            getLogger().severe("Failed to register /guarantee command.");
            // Returning here also leaves gpunish and gfine unregistered.
            return;
        }
        // One executor instance handles all three commands and their tab completion, so it must
        // tell them apart by the command it is given.
        GuaranteeCommand executor = new GuaranteeCommand(configManager, guaranteeService, rankService, playtimeService, nameService, playerMetaDao, punishmentService, orphanedStateService, lobbyService, guiService, auditService);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        // gpunish and gfine are optional: when either is not declared, it is skipped without
        // logging.
        PluginCommand gpunish = getCommand("gpunish");
        if (gpunish != null) {
            gpunish.setExecutor(executor);
            gpunish.setTabCompleter(executor);
        }
        PluginCommand gfine = getCommand("gfine");
        if (gfine != null) {
            gfine.setExecutor(executor);
            gfine.setTabCompleter(executor);
        }
    }
}
