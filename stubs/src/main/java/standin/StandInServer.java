// Stand-in for a Paper server: it loads one plug-in, ticks 20 times a second and takes typed lines
// from the console, some of which play what players do. The current folder is the server folder.
package standin;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.Indyuce.mmoitems.MMOItems;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    private static volatile StandInServer current;

    private final File folder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> commands = new LinkedHashMap<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    };
    private JavaPlugin plugin;
    private boolean quiet;

    public StandInServer(File folder) {
        this.folder = folder;
        current = this;
        for (String name : List.of("MythicMobs", "MMOItems")) {
            File dir = new File(folder, "plugins/" + name);
            if (!dir.isDirectory()) continue;
            if (name.equals("MythicMobs")) MythicBukkit.setInstance(new MythicBukkit(dir));
            else MMOItems.plugin = new MMOItems(dir);
            pluginManager.setEnabled(name, true);
        }
    }

    public static StandInServer current() {
        return current;
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Every printed line, in order; tests read it. */
    public List<String> output() {
        return output;
    }

    /** Stops echoing printed lines to standard output; they are still kept. */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public void print(String line) {
        output.add(line);
        if (!quiet) System.out.println(line);
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : loader.getResource("plugin.yml");
        try (InputStream in = url.openStream()) {
            description = new Yaml().load(in);
        }
        // Only name, main, version and commands are read; dependencies and load order declared in
        // plugin.yml are ignored, unlike Paper.
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, props) -> {
            commands.put(command, command);
            Object aliases = props == null ? null : props.get("aliases");
            if (aliases instanceof List<?> list) list.forEach(a -> commands.put(String.valueOf(a), command));
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), createLogger(name));
        print("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        pluginManager.setEnabled(name, true);
        return plugin;
    }

    private Logger createLogger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Message parameters are not substituted and a throwable shows only its toString,
                // not the stack trace Paper's console prints.
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage() + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public void disable() {
        if (plugin == null) return;
        print("Disabling " + plugin.getName());
        plugin.onDisable();
        pluginManager.setEnabled(plugin.getName(), false);
        scheduler.cancelTasks(plugin);
        plugin = null;
    }

    /** Runs the given number of ticks at once; async tasks finish after each tick. */
    public void runTicks(long ticks) {
        for (long i = 0; i < ticks; i++) {
            scheduler.tick();
            scheduler.awaitAsync();
        }
    }

    /** Handles one typed line on the calling thread, which acts as the tick thread. */
    public void type(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) return;
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> {
                    player(words[1]).setOnline(false);
                    print(words[1] + " left the game");
                }
                case "as" -> dispatch(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "hit" -> hit(player(words[1]), entity(words[2]), Double.parseDouble(words[3]));
                case "hurt" -> {
                    // The player's health is not lowered here, whereas a real hit on Paper would
                    // damage them.
                    EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(entity(words[1]), player(words[2]), Double.parseDouble(words[3]));
                    pluginManager.callEvent(event);
                    print(words[2] + " took " + words[3] + " damage");
                }
                case "splash" -> splash(words);
                case "entities" -> world.getLivingEntities().forEach(e ->
                        print(e.getEntityId() + " " + e.getName() + " " + e.getHealth()));
                case "inv" -> player(words[1]).getInventory().getContents().forEach(s -> print(words[1] + ": " + describe(s)));
                case "wait" -> runTicks(Math.round(Double.parseDouble(words[1]) * 20));
                case "tab" -> print("completions: " + tabComplete(console, line.trim().substring(3).trim() + (line.endsWith(" ") ? " " : "")));
                default -> dispatch(console, line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            print("Bad line '" + line.trim() + "': " + e.getMessage());
        }
    }

    private void join(String name) {
        Player player = players.computeIfAbsent(name, n -> new Player(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8)), n));
        player.setOnline(true);
        print(name + " joined the game");
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException("no online player " + name);
        return player;
    }

    private LivingEntity entity(String id) {
        for (LivingEntity e : world.getLivingEntities()) {
            if (String.valueOf(e.getEntityId()).equals(id)) return e;
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    private void hit(Player player, LivingEntity target, double amount) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target, amount);
        pluginManager.callEvent(event);
        // Listeners can neither cancel nor change this damage, as the stub event has no setters;
        // on Paper they can do both.
        target.damage(event.getFinalDamage());
        print(player.getName() + " hit " + target.getName() + ", health " + target.getHealth());
        if (target.getHealth() <= 0) {
            target.setKiller(player);
            world.getLivingEntities().remove(target);
            pluginManager.callEvent(new EntityDeathEvent(target));
            target.remove();
            print(target.getName() + " was slain by " + player.getName());
        }
    }

    private void splash(String[] words) {
        Player thrower = player(words[1]);
        double intensity = Double.parseDouble(words[2]);
        Map<LivingEntity, Double> hit = new LinkedHashMap<>();
        for (String name : Arrays.copyOfRange(words, 3, words.length)) hit.put(player(name), intensity);
        pluginManager.callEvent(new PotionSplashEvent(new ThrownPotion(thrower), hit));
        print(words[1] + "'s potion splashed " + hit.size() + " players");
    }

    private static String describe(ItemStack stack) {
        Component name = stack.getItemMeta().displayName();
        return stack.getAmount() + " x " + (name == null ? stack.getType().name() : plain(name) + " (" + stack.getType() + ")");
    }

    private String[] commandArgs(String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        String command = commands.get(parts[0].toLowerCase());
        if (command == null || plugin == null) return null;
        return parts;
    }

    private void dispatch(CommandSender sender, String line) {
        String[] parts = commandArgs(line);
        if (parts == null) {
            print("Unknown command. Lines: join, quit, as, hit, hurt, splash, entities, inv, wait, tab, stop, or a plug-in command");
            return;
        }
        String[] args = Arrays.stream(parts, 1, parts.length).filter(s -> !s.isEmpty()).toArray(String[]::new);
        try {
            // No permission check runs, and a false result sends no usage message, unlike Paper.
            plugin.onCommand(sender, new Command(commands.get(parts[0].toLowerCase())), parts[0], args);
        } catch (RuntimeException | LinkageError e) {
            print("An internal error occurred while attempting to perform this command: " + e);
        }
    }

    /** Completions for a partly typed command line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = commandArgs(line);
        if (parts == null) return List.of();
        return plugin.onTabComplete(sender, new Command(commands.get(parts[0].toLowerCase())), parts[0],
                Arrays.copyOfRange(parts, 1, parts.length));
    }

    public CommandSender getConsole() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = players.get(name);
        if (known != null) return known;
        // Builds the offline-mode UUID from the name without any lookup; an online-mode Paper
        // server resolves the name to the account's real UUID.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new OfflinePlayer() {
            public UUID getUniqueId() {
                return uuid;
            }

            public String getName() {
                return name;
            }

            public boolean hasPlayedBefore() {
                return false;
            }

            public boolean isOnline() {
                return false;
            }
        };
    }

    public World getWorld(String name) {
        // Only the one world named world exists here.
        return world.getName().equals(name) ? world : null;
    }

    public int broadcast(Component message) {
        // Only prints to the console; no player receives the message, yet the count of online
        // players is returned, while Paper sends to each recipient.
        print(plain(message));
        return getOnlinePlayers().size();
    }

    /** Tears down the scheduler's async thread and the stand-in plug-ins. */
    public void shutdown() {
        disable();
        scheduler.shutdown();
        MythicBukkit.setInstance(null);
        MMOItems.plugin = null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar <stand-in jar> <plug-in jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."));
        server.enable(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // end of input stops the server as well
            }
            lines.add("stop");
        }, "Console Reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.nanoTime();
            List<String> typed = new ArrayList<>();
            lines.drainTo(typed);
            for (String line : typed) {
                if (line.trim().equals("stop")) {
                    server.shutdown();
                    System.exit(0);
                }
                server.type(line);
            }
            server.runTicks(1);
            TimeUnit.NANOSECONDS.sleep(Math.max(0, 50_000_000L - (System.nanoTime() - start)));
        }
    }
}
