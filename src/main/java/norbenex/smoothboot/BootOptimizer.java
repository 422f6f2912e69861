/*
 * Runs the early boot phase. It logs system and GC details, classifies the server's burden, lets
 * BurdenDetector downgrade the configured mode, then runs a fixed sequence of timed steps: thread
 * priority, class pre-warming, the fork/join parallelism property, Netty properties and a
 * conditional GC. runTask records each step's duration in an insertion-ordered map, which
 * logBootSummary later prints with the total time since construction. applyEarlyOptimizations sets
 * the mode and burden fields that the later steps read, so it must run before the summary or the
 * getters reflect detection.
 */
package norbenex.smoothboot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Applies early boot tweaks (thread priority, class pre-warming,
 * fork/join parallelism, Netty properties, optional GC) and records
 * per-phase benchmarks for the boot summary.
 */
public class BootOptimizer {
    private final SmoothBoot plugin;
    private final ThreadPoolManager threadPoolManager;
    private final Logger log;
    /**
     * Captured at construction; logBootSummary measures total boot time from here, not from JVM
     * start.
     */
    private final long bootStartTime;
    /**
     * LinkedHashMap keeps phases in the order they ran, so the summary lists them chronologically
     * with Total Early Phase last; reusing a name would overwrite its earlier time.
     */
    private final Map<String, Long> benchmarks = new LinkedHashMap<>();

    private final BurdenDetector burdenDetector;
    private final ThreadTweak threadTweak;

    /**
     * These defaults stand until applyEarlyOptimizations runs detection; until then the burden
     * getter reports LOW and the mode getter reports the configured mode.
     */
    private BurdenLevel serverBurden = BurdenLevel.LOW;
    private BootMode bootMode = BootMode.NORMAL;
    private boolean isContainer = false;

    public BootOptimizer(SmoothBoot plugin, ThreadPoolManager threadPoolManager) {
        this.plugin = plugin;
        this.threadPoolManager = threadPoolManager;
        this.log = plugin.getLogger();
        this.bootStartTime = System.currentTimeMillis();
        this.burdenDetector = new BurdenDetector(log);
        this.threadTweak = new ThreadTweak(log);

        // Load boot mode from config
        String modeStr = plugin.getConfig().getString("boot-mode", "NORMAL").toUpperCase();
        try {
            this.bootMode = BootMode.valueOf(modeStr);
        } catch (IllegalArgumentException e) {
            this.bootMode = BootMode.NORMAL;
        }

        // True when either environment variable is set, whatever its value; in this class it only
        // adds a log line.
        this.isContainer = System.getenv("PTERODACTYL") != null || System.getenv("DOCKER") != null;
    }

    public void applyEarlyOptimizations() {
        long start = System.currentTimeMillis();
        logSystemInfo();

        Runtime runtime = Runtime.getRuntime();
        int cores = runtime.availableProcessors();
        long maxMem = runtime.maxMemory() / 1024 / 1024;
        int pluginCount = Bukkit.getPluginManager().getPlugins().length;

        // Detect burden level
        this.serverBurden = burdenDetector.detectLevel(cores, maxMem, pluginCount);
        this.bootMode = burdenDetector.resolveSafeMode(bootMode, cores, serverBurden);

        if (isContainer) {
            log.info("Container environment detected. Applying compatibility tweaks...");
        }

        log.info("Starting SmoothBoot in " + bootMode + " mode (Burden: " + serverBurden + ")");

        // Steps run one after another on the calling thread, and each reads the already resolved
        // mode and burden; every config toggle defaults to true when its key is absent.
        runTask("ThreadTweak Priorities", () -> {
            if (plugin.getConfig().getBoolean("thread-tweak.enabled", true)) {
                int priority = threadTweak.calculatePriority(bootMode, serverBurden, cores);
                // The computed priority is applied to whichever thread calls
                // applyEarlyOptimizations.
                threadTweak.apply(Thread.currentThread(), priority);
            }
        });

        runTask("JVM Pre-warm", () -> {
            if (plugin.getConfig().getBoolean("pre-warm.enabled", true))
                preWarmJVM();
        });
        runTask("Thread Optimization", () -> {
            if (plugin.getConfig().getBoolean("experimental.optimize-fork-join", true))
                optimizeServerThreads();
        });
        // Netty tweaks have no config toggle and always run.
        runTask("Netty Tweaks", this::optimizeNetty);
        runTask("Smart GC", () -> {
            if (plugin.getConfig().getBoolean("experimental.smart-gc", true))
                performSmartGC();
        });

        // This total also covers system logging and detection, not just the five timed steps.
        benchmarks.put("Total Early Phase", System.currentTimeMillis() - start);
        log.info("Early optimizations completed.");
    }

    /**
     * Times a step by wall clock; if the step throws, the exception propagates and no benchmark is
     * stored for it.
     */
    private void runTask(String name, Runnable task) {
        long start = System.currentTimeMillis();
        task.run();
        benchmarks.put(name, System.currentTimeMillis() - start);
    }

    /**
     * Netty values are logged before optimizeNetty runs, so they show the properties as set at
     * launch, or "default" when unset.
     */
    private void logSystemInfo() {
        log.info("--- System Information ---");
        log.info("OS: " + System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")");
        log.info("JVM: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        log.info("Netty Allocator: " + System.getProperty("io.netty.allocator.type", "default"));
        log.info("Netty Prefer Direct: " + System.getProperty("io.netty.noPreferDirect", "default"));
        log.info("Netty Leak Detection: " + System.getProperty("io.netty.leakDetection.level", "default"));
        log.info("Netty Selector Rebuild Threshold: " + System.getProperty("io.netty.selectorAutoRebuildThreshold", "default"));

        // GC Detection
        java.util.List<java.lang.management.GarbageCollectorMXBean> gcBeans = java.lang.management.ManagementFactory
                .getGarbageCollectorMXBeans();
        // Every collector bean is listed, and each one whose name contains Copy or MarkSweep
        // triggers its own legacy-GC warning.
        for (java.lang.management.GarbageCollectorMXBean gc : gcBeans) {
            log.info("GC Strategy: " + gc.getName());
            if (gc.getName().contains("Copy") || gc.getName().contains("MarkSweep")) {
                log.warning("You are using a legacy GC. Consider switching to G1GC or ZGC for 1.21.1+");
            }
        }
        log.info("--------------------------");
    }

    private void preWarmJVM() {
        boolean aggressiveMode = (bootMode == BootMode.AGGRESSIVE);
        boolean isLow = (bootMode == BootMode.LOW);
        // The list grows by mode: LOW 4 names, MEDIUM 8, NORMAL 11, AGGRESSIVE 14. Heavy load adds
        // the last 3 for non-aggressive modes, e.g. NORMAL under HEAVY_LOAD gives 14, and config
        // extras are appended after that.
        java.util.List<String> classesToPreload = new java.util.ArrayList<>();
        // Core classes
        classesToPreload.addAll(java.util.List.of(
                "org.bukkit.Bukkit",
                "org.bukkit.plugin.PluginManager",
                "com.google.gson.Gson",
                "java.util.concurrent.ConcurrentHashMap"
        ));

        if (!isLow) {
            classesToPreload.addAll(java.util.List.of(
                    "org.bukkit.scheduler.BukkitScheduler",
                    "org.bukkit.configuration.file.YamlConfiguration",
                    "net.kyori.adventure.text.Component",
                    "java.util.UUID"
            ));
        }

        if (bootMode == BootMode.NORMAL || aggressiveMode) {
            classesToPreload.addAll(java.util.List.of(
                    "org.bukkit.entity.Player",
                    "org.bukkit.event.Event",
                    "org.bukkit.inventory.ItemStack"
            ));
        }

        if (aggressiveMode || this.serverBurden == BurdenLevel.HEAVY_LOAD) {
            classesToPreload.addAll(java.util.List.of(
                    "org.bukkit.util.Vector",
                    "java.util.stream.IntStream",
                    "net.kyori.adventure.text.serializer.gson.GsonComponentSerializer"
            ));
        }

        java.util.List<String> extraClasses = plugin.getConfig().getStringList("pre-warm.extra-classes");
        // Extra names are added as given, so duplicates are loaded and counted again.
        classesToPreload.addAll(extraClasses);

        java.util.concurrent.ExecutorService executor = threadPoolManager.getBootExecutor();
        // One count per submitted name; an empty list gives a zero count, and await returns at
        // once.
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(classesToPreload.size());

        for (String className : classesToPreload) {
            executor.submit(() -> {
                try {
                    // initialize is true only in AGGRESSIVE mode, so static initializers run only
                    // there; other modes just load the class.
                    Class.forName(className, aggressiveMode, getClass().getClassLoader());
                } catch (ClassNotFoundException ignored) {
                } finally {
                    // Counting down in finally keeps the latch moving even when a name is missing
                    // or loading throws.
                    latch.countDown();
                }
            });
        }

        try {
            // Waits at most 5 s in AGGRESSIVE and 3 s otherwise; on timeout the method goes on
            // while the remaining loads keep running on the boot executor.
            latch.await(aggressiveMode ? 5 : 3, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
        // The figure is the number of names submitted, including ones not found or still loading.
        log.info("Pre-warmed " + classesToPreload.size() + " classes.");
    }

    private void optimizeServerThreads() {
        int availableCores = Runtime.getRuntime().availableProcessors();
        // Heavy load leaves one core free: 8 cores give 7, while 1 core gives max(1, 0) = 1.
        int optimalThreads = (serverBurden == BurdenLevel.HEAVY_LOAD)
                ? Math.max(1, availableCores - 1)
                : availableCores;

        try {
            // Set only when absent, so a value given at JVM launch is kept.
            if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
                System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism",
                        String.valueOf(optimalThreads));
                log.info("Fork/Join parallelism set to: " + optimalThreads);
            }
        } catch (SecurityException e) {
            log.warning("Could not set ForkJoinPool parallelism (SecurityManager restriction).");
        }
    }

    private void optimizeNetty() {
        // Each property is set in its own try, so a refusal for one does not skip the other.
        try {
            System.setProperty("io.netty.selectorAutoRebuildThreshold", "512");
            log.info("Netty selectorAutoRebuildThreshold set to 512.");
        } catch (SecurityException e) {
            log.warning("Could not set Netty selectorAutoRebuildThreshold (SecurityManager restriction).");
        }

        try {
            System.setProperty("io.netty.leakDetection.level", "disabled");
            log.info("Netty leakDetection.level set to disabled.");
        } catch (SecurityException e) {
            log.warning("Could not set Netty leakDetection.level (SecurityManager restriction).");
        }
    }

    private void performSmartGC() {
        Runtime runtime = Runtime.getRuntime();
        // Usage is measured against the max heap; e.g. 2048 MB used of 4096 MB is 50 %, below the
        // default 65 % threshold.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        double usagePercent = (double) usedMemory / maxMemory * 100;

        double threshold = plugin.getConfig().getDouble("experimental.gc-threshold-percent", 65.0);
        // Heavy load forces the collection whatever the usage.
        if (usagePercent > threshold || serverBurden == BurdenLevel.HEAVY_LOAD) {
            log.info("Smart GC triggered (Memory usage: " + String.format("%.1f", usagePercent) + "% — above threshold)");
            System.gc();
        } else {
            log.info("Smart GC skipped (Memory usage: " + String.format("%.1f", usagePercent) + "% — below threshold)");
        }
    }

    /**
     * Returned as enum names for display.
     */
    public String getServerBurden() { return serverBurden.toString(); }
    public String getBootMode() { return bootMode.toString(); }

    public void logBootSummary() {
        // Measured from construction, so it spans everything between creating this object and
        // calling this method.
        long totalTime = System.currentTimeMillis() - bootStartTime;
        int pluginCount = Bukkit.getPluginManager().getPlugins().length;

        log.info("==============================================");
        log.info("=== SMOOTHBOOT BENCHMARK & SUMMARY ===");
        log.info("Boot Mode        : " + bootMode);
        log.info("Server Burden    : " + serverBurden);
        log.info("Total Boot Time  : " + totalTime + "ms");
        log.info("Plugins Loaded   : " + pluginCount);

        if (plugin.getConfig().getBoolean("monitoring.detailed-benchmarks", true)) {
            log.info("--- Phase Benchmarks ---");
            benchmarks.forEach((name, time) -> {
                log.info("- " + name + ": " + time + "ms");
            });
        }

        // The guard avoids dividing by zero; the division is integer, e.g. 12000 ms over 40
        // plugins gives 300 ms per plugin.
        if (pluginCount > 0) {
            log.info("Efficiency       : " + (totalTime / pluginCount) + "ms per plugin");
        }
        log.info("==============================================");
    }
}
