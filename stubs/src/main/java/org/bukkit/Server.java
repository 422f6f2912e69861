/*
 * Stand-in for the Paper server, the host that loads SmoothBoot; not a game server. Started with `java -jar`
 * in a server folder, it loads every jar in ./plugins by its plugin.yml, runs every onLoad, then every onEnable,
 * ticks the main thread 20 times a second and runs the console's lines between ticks, until `stop`.
 * A line is a console command; one that starts with / is the online player's; one that ends with a tab
 * prints the command's completions instead. `op <name>` makes the player op, `click <slot>` clicks the open inventory.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.LongStream;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final long TICK = 50_000_000L;
    private static final long MINUTE = 60_000_000_000L;

    private final File folder;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(plugins);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Player player;
    private final CommandSender console;
    private final Deque<Long> ticks = new ArrayDeque<>();
    private long firstTick = System.nanoTime();

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.player = new Player("Alex", out);
        this.console = new CommandSender() {
            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public void sendMessage(String message) {
                out.println(message);
            }
        };
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File pluginFolder = new File("plugins");
        pluginFolder.mkdirs();
        File[] jars = pluginFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            server.loadPlugin(jar);
        }
        server.start();
        server.run(System.in);
        server.stop();
    }

    /** Creates the plugin in a jar (or classes folder) from its plugin.yml: name, main class and commands. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        });
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, command) -> {
            PluginCommand pluginCommand = new PluginCommand();
            commands.put(label, pluginCommand);
            ((List<String>) command.getOrDefault("aliases", List.of())).forEach(alias -> commands.put(alias, pluginCommand));
        });
        plugins.add(plugin);
        return plugin;
    }

    public void start() {
        // Plugins load and enable in the order given; unlike Paper, depend and softdepend do not
        // reorder them.
        plugins.forEach(JavaPlugin::onLoad);
        plugins.forEach(JavaPlugin::onEnable);
        out.println(player.getName() + " joined the game");
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    /** The main thread: ticks, and runs the lines read from the console between ticks, until `stop` or the end of input. */
    public void run(InputStream in) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread.ofPlatform().daemon().name("Console").start(() -> {
            new BufferedReader(new InputStreamReader(in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        for (long next = System.nanoTime(); ; next += TICK) {
            tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    return;
                }
                dispatch(line);
            }
            LockSupport.parkNanos(next + TICK - System.nanoTime());
        }
    }

    public synchronized void tick() {
        long now = System.nanoTime();
        if (ticks.isEmpty()) {
            firstTick = now;
        }
        ticks.addLast(now);
        while (now - ticks.getFirst() > 15 * MINUTE) {
            ticks.removeFirst();
        }
    }

    /** Ticks a second over the last 1, 5 and 15 minutes (or since the first tick), at most 20. */
    public synchronized double[] getTPS() {
        long now = System.nanoTime();
        return LongStream.of(1, 5, 15).mapToDouble(minutes -> {
            // Averages over the time since the first tick, so 60 ticks 100 ms apart read about 10;
            // before any tick it reads 0, where Paper reports 20.
            long window = Math.min(minutes * MINUTE, now - firstTick);
            return Math.min(20, ticks.stream().filter(tick -> now - tick <= window).count() * 1e9 / window);
        }).toArray();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Runs one console line. */
    public void dispatch(String line) {
        boolean complete = line.endsWith("\t");
        CommandSender sender = line.startsWith("/") ? player : console;
        String[] words = line.substring(sender == player ? 1 : 0, line.length() - (complete ? 1 : 0)).split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (sender == console && words[0].equals("op")) {
            if (args.length == 1 && args[0].equalsIgnoreCase(player.getName())) {
                player.setOp(true);
                out.println("Made " + player.getName() + " a server operator");
            } else {
                out.println("No player was found");
            }
        } else if (sender == console && words[0].equals("click")) {
            click(String.join(" ", args));
        } else if (command == null) {
            out.println("Unknown command: " + words[0]);
        } else if (complete) {
            out.println(command.tabComplete(sender, words[0], args));
        } else {
            command.execute(sender, words[0], args);
        }
    }

    private void click(String slot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            out.println(player.getName() + " has no inventory open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view);
        pluginManager.callEvent(event);
        out.println(player.getName() + " clicks slot " + slot + ": " + (event.isCancelled() ? "cancelled" : "not cancelled"));
    }
}
