// Stand-in for the Paper server: worlds, players, plug-ins, commands and the console's input lines.
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server {
    private static final Pattern COLOR = Pattern.compile("(?s)\u00a7.");
    private static final Pattern PLAYER_COMMAND = Pattern.compile("(\\S+): /(.*)");
    private static final Pattern TAB = Pattern.compile("tab (\\S+) (\\S+)(?: (.*))?");

    // Ends a console line naming a player who is not online.
    private static final class NotOnline extends RuntimeException {
        NotOnline(String name) {
            super(name + " is not online");
        }
    }

    // A player known by UUID who is not online (its components implement OfflinePlayer's getters).
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
    }

    private final File root;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> known = new LinkedHashMap<>();
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(plugins);
    private final CommandMap commandMap = new CommandMap();
    private final ServicesManager servicesManager = new ServicesManager();
    private final StandinScheduler scheduler = new StandinScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private boolean stopped;

    public StandinServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        // Only this world exists at start; Paper also loads world_nether and world_the_end by
        // default.
        worlds.put("world", new World("world"));
        Bukkit.setServer(this);
    }

    // Plug-ins

    public void loadStandin(String name) {
        String yml = switch (name.toLowerCase(Locale.ROOT)) {
            case "essentials" -> Essentials.PLUGIN_YML;
            case "vault" -> Vault.PLUGIN_YML;
            default -> throw new IllegalArgumentException("Unknown stand-in: " + name);
        };
        register(new Yaml().load(yml), getClass().getClassLoader());
    }

    public Plugin loadPlugin(File jarOrClassesDir) {
        try {
            return loadPlugin(new URLClassLoader(new URL[] {jarOrClassesDir.toURI().toURL()}, getClass().getClassLoader()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Plugin loadPlugin(ClassLoader loader) {
        URL url = loader.getResource("plugin.yml");
        if (url == null) {
            throw new IllegalArgumentException("No plugin.yml");
        }
        try (InputStream in = url.openStream()) {
            return register(new Yaml().load(in), loader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JavaPlugin register(Map<?, ?> yml, ClassLoader loader) {
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load plug-in " + name, e);
        }
        plugin.init(this, name, new File(root, "plugins" + File.separator + name));
        String prefix = name.toLowerCase(Locale.ROOT) + ":";
        if (yml.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((key, value) -> {
                Map<?, ?> spec = value instanceof Map<?, ?> map ? map : Map.of();
                Object permission = spec.get("permission");
                PluginCommand command = new PluginCommand(String.valueOf(key), permission == null ? null : permission.toString());
                List<String> labels = new ArrayList<>(List.of(command.getName()));
                if (spec.get("aliases") instanceof List<?> aliases) {
                    aliases.forEach(alias -> labels.add(String.valueOf(alias)));
                } else if (spec.get("aliases") != null) {
                    labels.add(String.valueOf(spec.get("aliases")));
                }
                for (String label : labels) {
                    commandMap.register(label, command);
                    commandMap.register(prefix + label, command);
                }
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((key, value) -> {
                // Only default: true is kept; Paper also grants op and not op defaults and child
                // permissions.
                if (value instanceof Map<?, ?> spec && "true".equalsIgnoreCase(String.valueOf(spec.get("default")))) {
                    defaultPermissions.add(String.valueOf(key).toLowerCase(Locale.ROOT));
                }
            });
        }
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        // Enables in load order, ignoring plugin.yml depend and softdepend, which Paper uses to
        // order plug-ins.
        for (JavaPlugin plugin : List.copyOf(plugins)) {
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                System.err.println("Error enabling " + plugin.getName());
                e.printStackTrace();
                try {
                    plugin.setEnabled(false);
                } catch (Throwable disable) {
                    disable.printStackTrace();
                }
            }
        }
    }

    // Console lines

    public boolean handle(String line) {
        try {
            if (!run(line)) {
                stop();
                return false;
            }
        } catch (NotOnline e) {
            print(e.getMessage());
        } catch (RuntimeException e) {
            System.err.println("Cannot handle: " + line);
            e.printStackTrace();
        }
        // No clock runs here: scheduler time moves one tick per line and n ticks on tick n,
        // whereas Paper ticks 20 times a second on its own.
        tick(1);
        return true;
    }

    /**
     * Unlike Paper's console, which only runs commands, a line may also be name: /command, tab,
     * join, quit, perm, click, do, attack, move, tp, respawn, world, money, tick or stop; anything
     * else runs as a console command.
     */
    private boolean run(String line) {
        Matcher typed = PLAYER_COMMAND.matcher(line);
        if (typed.matches()) {
            StandinPlayer player = online(typed.group(1));
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + typed.group(2));
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatchCommand(player, event.getMessage().substring(1));
            }
            return true;
        }
        Matcher tab = TAB.matcher(line);
        if (tab.matches()) {
            tabComplete(tab.group(1), tab.group(2), tab.group(3));
            return true;
        }
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1]);
            case "quit" -> quit(online(words[1]));
            case "perm" -> grants.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), key -> ConcurrentHashMap.newKeySet())
                    .add(words[2].toLowerCase(Locale.ROOT));
            case "click" -> click(words);
            case "do" -> act(words);
            case "attack" -> attack(words);
            case "move" -> move(words);
            case "tp" -> teleport(words);
            case "respawn" -> pluginManager.callEvent(new PlayerRespawnEvent(online(words[1])));
            case "world" -> worlds.computeIfAbsent(words[1], World::new);
            case "money" -> money(words);
            case "tick" -> tick(Integer.parseInt(words[1]));
            case "stop" -> {
                return false;
            }
            default -> {
                ServerCommandEvent event = new ServerCommandEvent(console, line.trim());
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    String command = event.getCommand();
                    dispatchCommand(console, command.startsWith("/") ? command.substring(1) : command);
                }
            }
        }
        return true;
    }

    private StandinPlayer online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new NotOnline(name);
        }
        return (StandinPlayer) player;
    }

    private void join(String name) {
        // A join of a name already online is ignored; Paper kicks the older connection instead.
        if (getPlayerExact(name) != null) {
            return;
        }
        UUID uuid = offlineUuid(name);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, uuid);
        // Called on the thread that handles the line; Paper fires this event off the main thread.
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " refused: " + login.getKickMessage());
            return;
        }
        // A rejoining player gets the same StandinPlayer object back; Paper makes a new Player on
        // each join.
        StandinPlayer player = known.computeIfAbsent(uuid, id -> new StandinPlayer(this, name, id));
        player.online = true;
        // Each join starts at the spawn of world in survival; Paper restores the saved position
        // and game mode.
        player.location = worlds.get("world").getSpawnLocation();
        player.gameMode = GameMode.SURVIVAL;
        player.view = null;
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    // The UUID an offline-mode server gives a player name.
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void quit(StandinPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        // Paper closes an open inventory with an InventoryCloseEvent on quit; here the view is
        // just dropped.
        player.view = null;
    }

    boolean hasPermission(String playerName, String permission) {
        String key = permission.toLowerCase(Locale.ROOT);
        // Only default-true permissions and console grants count; Paper also weighs op status, op
        // defaults and attachments.
        return defaultPermissions.contains(key) || grants.getOrDefault(playerName.toLowerCase(Locale.ROOT), Set.of()).contains(key);
    }

    private void tabComplete(String name, String label, String rest) {
        StandinPlayer player = online(name);
        String[] args = rest == null ? new String[0] : rest.split(" ", -1);
        // No TabCompleteEvent is fired; in Paper its handlers may change these completions.
        List<String> completions = commandMap.getCommand(label) instanceof PluginCommand command
                ? command.tabComplete(player, label, args) : null;
        print(("completions: " + (completions == null ? "" : String.join(" ", completions))).trim());
    }

    private void click(String[] words) {
        StandinPlayer player = online(words[1]);
        if (player.view == null) {
            print(player.getName() + " has no open inventory");
            return;
        }
        boolean right = words.length > 3 && words[3].equals("right");
        boolean shift = words.length > 3 && words[3].equals("shift");
        InventoryClickEvent event = new InventoryClickEvent(player.view, Integer.parseInt(words[2]), right, shift);
        pluginManager.callEvent(event);
        Inventory from = event.getClickedInventory();
        // Only a shift-click changes the inventories; a plain click, which in the game picks up or
        // places the cursor item, changes nothing here.
        if (shift && !event.isCancelled() && from != null) {
            // A shift-click moves the item to the first empty slot of the view's other inventory.
            Inventory top = player.view.getTopInventory();
            Inventory to = from == top ? player.view.getBottomInventory() : top;
            int slot = from == top ? event.getRawSlot() : event.getRawSlot() - top.getSize();
            ItemStack item = from.getItem(slot);
            // Stacks never merge here, unlike the game, which fills matching stacks before empty
            // slots.
            int free = firstEmpty(to);
            if (item != null && free >= 0) {
                from.setItem(slot, null);
                to.setItem(free, item);
                print(player.getName() + " moved " + item.getType() + " to slot " + free);
            }
        }
    }

    private static int firstEmpty(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    private void act(String[] words) {
        StandinPlayer player = online(words[1]);
        if (words[2].equals("open")) {
            print(player.openInventory(new Inventory(null, 27, "Chest")) == null ? "cancelled" : "allowed");
            return;
        }
        Event event = switch (words[2]) {
            case "break" -> new BlockBreakEvent(player);
            case "place" -> new BlockPlaceEvent(player);
            case "interact" -> new PlayerInteractEvent(player);
            case "interact-entity" -> new PlayerInteractEntityEvent(player);
            case "drop" -> new PlayerDropItemEvent(player);
            case "pickup" -> new EntityPickupItemEvent(player);
            case "consume" -> new PlayerItemConsumeEvent(player);
            case "swap" -> new PlayerSwapHandItemsEvent(player);
            default -> null;
        };
        if (event == null) {
            print("Unknown action: " + words[2]);
            return;
        }
        pluginManager.callEvent(event);
        boolean cancelled = ((Cancellable) event).isCancelled();
        if (event instanceof EntityPickupItemEvent && !cancelled) {
            int free = firstEmpty(player.inventory);
            if (free >= 0) {
                // Every allowed pickup stores an arrow; the event names no item.
                player.inventory.setItem(free, new ItemStack(Material.ARROW));
            }
        }
        print(cancelled ? "cancelled" : "allowed");
    }

    private void attack(String[] words) {
        StandinPlayer attacker = online(words[1]);
        StandinPlayer victim = online(words[2]);
        Entity damager = words.length > 3 && words[3].equals("arrow") ? (Projectile) () -> attacker : attacker;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim);
        pluginManager.callEvent(event);
        // Nothing is damaged when allowed: only the outcome is printed, where Paper would apply
        // the damage.
        print(event.isCancelled() ? "cancelled" : "allowed");
    }

    private void move(String[] words) {
        StandinPlayer player = online(words[1]);
        Location from = player.location;
        Location to = new Location(from.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.location = event.getTo();
        }
    }

    private void teleport(String[] words) {
        StandinPlayer player = online(words[1]);
        World world = getWorld(words[2]);
        if (world == null) {
            print("Unknown world: " + words[2]);
            return;
        }
        player.teleport(new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
    }

    private void money(String[] words) {
        RegisteredServiceProvider<Economy> registration = servicesManager.getRegistration(Economy.class);
        if (registration == null || !(registration.getProvider() instanceof Vault.Bank bank)) {
            print("No economy");
            return;
        }
        OfflinePlayer cached = getOfflinePlayerIfCached(words[1]);
        UUID uuid = cached != null ? cached.getUniqueId() : offlineUuid(words[1]);
        if (words.length > 2) {
            bank.setBalance(uuid, Double.parseDouble(words[2]));
        }
        print(String.format(Locale.ROOT, "%s balance %.2f", words[1], bank.balance(uuid)));
    }

    void print(String message) {
        // Colour codes are stripped from output; Paper's console shows them as colours.
        out.println(COLOR.matcher(message).replaceAll(""));
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (int i = plugins.size() - 1; i >= 0; i--) {
            try {
                plugins.get(i).setEnabled(false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        scheduler.shutdown();
    }

    // What Bukkit's static methods ask of the server

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return known.values().stream().filter(player -> player.online).toList();
    }

    public Player getPlayer(UUID id) {
        StandinPlayer player = known.get(id);
        return player != null && player.online ? player : null;
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        StandinPlayer player = known.get(id);
        return new Offline(id, player == null ? null : player.getName());
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (StandinPlayer player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player.online ? player : new Offline(player.getUniqueId(), player.getName());
            }
        }
        return null;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = commandMap.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            System.err.println("Error running /" + commandLine);
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }
}
