/*
 * Plugin entry point that wires the optimizers, monitor, dashboard and command handler across the
 * Bukkit lifecycle. onLoad does the boot-time work: it records the boot start time, optionally
 * starts a watchdog thread, builds the thread pool and optimizers, and applies their settings.
 * onEnable stops that watchdog, schedules live monitoring, and registers the dashboard listener
 * and the command. onDisable shuts the thread pool down.
 */
package norbenex.smoothboot;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class SmoothBoot extends JavaPlugin {

    public static long bootStartEpoch;
    public static boolean IS_FOLIA = false;

    private static SmoothBoot instance;
    private BootOptimizer bootOptimizer;
    private ThreadPoolManager threadPoolManager;
    private LiveMonitor liveMonitor;
    private BootWatchdog watchdog;

    static {
        try {
            // Folia is detected by whether this region-threading class can be loaded. The flag is
            // set once during class initialization, before onLoad, so ThreadPoolManager already
            // sees it.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            IS_FOLIA = true;
        } catch (ClassNotFoundException e) {
            // Not folia
        }
    }

    @Override
    public void onLoad() {
        bootStartEpoch = System.currentTimeMillis();
        instance = this;
        // The bundled config is written only when none exists, so the reads below see either the
        // server's file or the defaults.
        saveDefaultConfig();

        // Initialize and Start Watchdog
        if (getConfig().getBoolean("monitoring.boot-watchdog.enabled", true)) {
            // Defaults to 10000 when the key is absent.
            long threshold = getConfig().getLong("monitoring.boot-watchdog.threshold", 10000L);
            watchdog = new BootWatchdog(this, threshold);
            // The watchdog runs on its own thread from load until onEnable calls stop, so it
            // covers only the window between these two phases.
            new Thread(watchdog, "SmoothBoot-Watchdog").start();
        }

        long start = System.currentTimeMillis();

        getLogger().info("=== SmoothBoot by Kestrel ===");
        getLogger().info("Initializing advanced boot and network optimizations...");

        // Managers
        threadPoolManager = new ThreadPoolManager(this);
        
        // BootOptimizer needs ThreadPoolManager
        bootOptimizer = new BootOptimizer(this, threadPoolManager);
        
        // NetworkOptimizer is local
        NetworkOptimizer networkOptimizer = new NetworkOptimizer(this);

        // Core Optimizations
        bootOptimizer.applyEarlyOptimizations();
        networkOptimizer.applyPacketOptimizations();

        long elapsed = System.currentTimeMillis() - start;
        getLogger().info("All optimizations completed in " + elapsed + "ms");
    }

    @Override
    public void onEnable() {
        // Stop Watchdog
        if (watchdog != null)
            watchdog.stop();

        getLogger().info("SmoothBoot by Kestrel is now active.");

        if (IS_FOLIA) {
            getLogger().info("Folia environment detected - Using regional multithreading.");
        }

        getLogger().info("All optimizations are running in the background.");

        // Start Live Monitoring
        if (getConfig().getBoolean("monitoring.live-monitor.enabled", true)) {
            liveMonitor = new LiveMonitor(this);
            // Interval is in seconds and defaults to 30.
            int interval = getConfig().getInt("monitoring.live-monitor.refresh-interval", 30);

            if (IS_FOLIA) {
                // On Folia the async scheduler is used: the first run comes after 5 s, then one
                // every interval seconds.
                Bukkit.getAsyncScheduler().runAtFixedRate(this, task -> liveMonitor.run(), 5L, interval,
                        TimeUnit.SECONDS);
            } else {
                // Tick-based equivalent: 100 ticks is 5 s at 20 TPS, and interval * 20L converts
                // seconds to ticks, so 30 becomes 600.
                Bukkit.getScheduler().runTaskTimerAsynchronously(this, liveMonitor, 100L, interval * 20L);
            }
            getLogger().info("Live monitoring started (Refresh: " + interval + "s).");
        }

        // Register dashboard events
        DashboardHandler dashboard = new DashboardHandler(this, bootOptimizer, liveMonitor);
        // liveMonitor is still null here when monitoring is disabled; DashboardHandler substitutes
        // default readings in that case.
        getServer().getPluginManager().registerEvents(dashboard, this);

        // Register commands
        CommandHandler handler = new CommandHandler(this, bootOptimizer, liveMonitor, dashboard);
        // getCommand returns null unless the command is declared in plugin.yml.
        getCommand("smoothboot").setExecutor(handler);
        getCommand("smoothboot").setTabCompleter(handler);

        // Log summary of what was applied
        bootOptimizer.logBootSummary();
    }

    @Override
    public void onDisable() {
        if (threadPoolManager != null) {
            // Shutdown waits up to 5 s for workers before forcing them to stop.
            threadPoolManager.shutdown();
        }
        getLogger().info("Disabled.");
    }

    public static SmoothBoot getInstance() {
        // Set in onLoad, so this is null before the plugin loads.
        return instance;
    }

    public LiveMonitor getLiveMonitor() {
        return liveMonitor;
    }
}
