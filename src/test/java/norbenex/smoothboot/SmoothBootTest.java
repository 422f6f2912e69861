/*
 * Runs SmoothBoot end to end inside the org.bukkit Server class from a fresh temporary folder and
 * checks the text it prints. load optionally writes config.yml first, then loads the plugin. start
 * runs every onLoad and then every onEnable, and returns all output so far. run clears the output
 * before dispatching one console line, so each assertion sees only that command's reply. Static
 * state is shared across tests: the Server constructor repoints Bukkit.server, and the folia test
 * resets SmoothBoot.IS_FOLIA itself.
 */
package norbenex.smoothboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs of shared/jobs.md, each as the stand-in server runs it, and the settings they rest on. */
class SmoothBootTest {
    /**
     * JUnit gives each test its own directory, so a config written in one test never reaches
     * another.
     */
    @TempDir
    File folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    private SmoothBoot plugin;

    private Path configFile() {
        return folder.toPath().resolve("plugins/SmoothBoot/config.yml");
    }

    /** Loads SmoothBoot from its built classes and plugin.yml, with this config.yml (null: the default one). */
    private void load(String config) throws Exception {
        server = new Server(folder, new PrintStream(output, true));
        // The file must exist before loadPlugin, and the path matches only if plugin.yml names the
        // plugin SmoothBoot, since the data folder is plugins/<name>.
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        // The classes and plugin.yml must already be built here. The cast works because the new
        // loader asks its parent first, and the parent is the loader that already gave the test
        // SmoothBoot.
        plugin = (SmoothBoot) server.loadPlugin(new File("target/classes"));
    }

    private String start(String config) throws Exception {
        load(config);
        server.start();
        return output.toString();
    }

    private String run(String line) {
        // Without this reset, the boot log would still be in the text that the caller checks.
        output.reset();
        server.dispatch(line);
        return output.toString();
    }

    @Test
    void bootOptimizationsApplyAtLoad() throws Exception {
        // With no config written, the plugin must create its default file itself.
        String log = start(null);
        assertTrue(Files.isRegularFile(configFile()));
        for (String step : new String[] {"--- System Information ---", "Starting SmoothBoot in ", "ThreadTweak: Applied priority",
                "Pre-warmed ", "Netty selectorAutoRebuildThreshold set to 512.", "io.netty.allocator.type = pooled", "Smart GC "}) {
            assertTrue(log.contains(step), step);
        }
    }

    @Test
    void settingsTurnStepsOff() throws Exception {
        // The flow-style maps nest keys the same way the dotted paths read them, for example
        // monitoring.live-monitor.enabled.
        String log = start("""
                thread-tweak: {enabled: false}
                pre-warm: {enabled: false}
                monitoring: {detailed-benchmarks: false, boot-watchdog: {enabled: false}, live-monitor: {enabled: false}}
                packet-fixer: {use-pooled-allocator: false}
                """);
        for (String step : new String[] {"ThreadTweak: Applied", "Pre-warmed", "--- Phase Benchmarks ---", "Boot Watchdog", "Live monitoring"}) {
            assertFalse(log.contains(step), step);
        }
        assertTrue(log.contains("io.netty.allocator.type = unpooled"));
        // With live monitoring off, the status output also drops its live section.
        assertFalse(run("sb status").contains("Live Metrics"));
    }

    @Test
    void unknownBootModeFallsBackToNormal() throws Exception {
        load("boot-mode: turbo\n");
        // This runs after load only, without start, and shows that the unrecognised value turbo
        // resolves to NORMAL.
        assertEquals("NORMAL", new BootOptimizer(plugin, null).getBootMode());
    }

    @Test
    void watchdogReportsAnotherPluginBlockingTheMainThread() throws Exception {
        load("monitoring: {boot-watchdog: {threshold: 100}}\n");
        File slow = new File(folder, "slow");
        Files.createDirectories(slow.toPath());
        // The new plugin is loaded after SmoothBoot, so during start SmoothBoot's onLoad runs
        // first and its watchdog is already active when SlowPlugin's onLoad sleeps 1500 ms.
        Files.writeString(slow.toPath().resolve("plugin.yml"), "name: Slow\nmain: slowplugin.SlowPlugin\n");
        server.loadPlugin(slow);
        server.start();
        assertTrue(output.toString().contains("--- BOOT BLOCKAGE DETECTED ---"));
        assertTrue(output.toString().contains("[SEVERE] [SmoothBoot] POTENTIAL CULPRIT DETECTED: slowplugin.SlowPlugin"));
    }

    @Test
    void bootSummaryAtEnable() throws Exception {
        String log = start(null);
        for (String line : new String[] {"=== SMOOTHBOOT BENCHMARK & SUMMARY ===", "Boot Mode        : ", "Server Burden    : ",
                "Plugins Loaded   : 1", "--- Phase Benchmarks ---", "- Smart GC: ", "ms per plugin"}) {
            assertTrue(log.contains(line), line);
        }
    }

    @ParameterizedTest(name = "folia={0}")
    @ValueSource(booleans = {false, true})
    void liveMonitorMeasuresTheTickRate(boolean folia) throws Exception {
        SmoothBoot.IS_FOLIA = folia;
        start(null);
        // The flag is static and is reset right after start, so it does not leak into later tests.
        SmoothBoot.IS_FOLIA = false;
        // Ticks spaced about 100 ms apart give roughly 60 ticks over 6 s. getTPS divides by the
        // time since the first tick, which yields about 10 TPS, below the 14.9 critical boundary,
        // so the output shows red and EXTREME LAG.
        for (int i = 0; i < 60; i++) {
            server.tick();
            Thread.sleep(100);
        }
        String status = run("sb status");
        assertTrue(status.contains("TPS: §c"), status);
        assertTrue(status.contains("Status: §eEXTREME LAG (CRITICAL)"), status);
    }

    @Test
    void helpMenu() throws Exception {
        start(null);
        String help = run("sb");
        assertTrue(help.contains("§e/sb dashboard §f- Open Visual GUI Dashboard"));
        // The Server maps the label and its aliases to one PluginCommand, so both forms reach the
        // same executor and print the same help text.
        assertEquals(help, run("smoothboot help"));
    }

    @Test
    void status() throws Exception {
        start(null);
        String status = run("sb status");
        for (String line : new String[] {"Mode: §a", "Boot Burden: §e", "--- Live Metrics ---", "Status: §e", "Memory: §e"}) {
            assertTrue(status.contains(line), line);
        }
    }

    @Test
    void dashboardOpensForPlayersOnly() throws Exception {
        start(null);
        // The sender is the console because the line has no leading slash.
        assertEquals("This command is for players only.\n", run("sb db"));
        // The player has permissions only while op, and the leading slash on the next line makes
        // the player the sender.
        run("op Alex");
        String screen = run("/sb dashboard");
        assertTrue(screen.contains("[Alex] opens §8SmoothBoot Dashboard (27 slots)"));
        for (String item : new String[] {"slot 10: GREEN_TERRACOTTA \"§bServer Health\"", "slot 12: LIME_CONCRETE \"§6Server TPS\"",
                "slot 14: REPEATER \"§dCPU Usage\"", "slot 16: CHEST \"§eMemory (RAM)\""}) {
            assertTrue(screen.contains(item), item);
        }
    }

    @Test
    void dashboardClicksAreCancelled() throws Exception {
        start(null);
        run("op Alex");
        run("/sb dashboard");
        // The click reaches the dashboard listener through PluginManager.callEvent, which must
        // cancel it.
        assertEquals("Alex clicks slot 12: cancelled\n", run("click 12"));
    }

    @Test
    void reloadRereadsTheConfigFile() throws Exception {
        start(null);
        // The file is overwritten after startup, so only a reload can pick up the new mode.
        Files.writeString(configFile(), "boot-mode: AGGRESSIVE\n");
        assertEquals("§a[SmoothBoot] Configuration reloaded!\n", run("sb reload"));
        assertEquals("AGGRESSIVE", plugin.getConfig().getString("boot-mode", "NORMAL"));
    }

    @Test
    void garbageCollection() throws Exception {
        start(null);
        assertEquals("§e[SmoothBoot] Triggering manual Smart GC...\n§a[SmoothBoot] Garbage Collection complete.\n", run("sb gc"));
    }

    @Test
    void permissionAndUnknownSubcommand() throws Exception {
        start(null);
        // Alex is not op in this test, so the reply goes to the player.
        assertEquals("[Alex] §cYou don't have permission to use this command.\n", run("/sb status"));
        assertEquals("§cUnknown subcommand. Type /smoothboot help\n", run("sb foo"));
    }

    @Test
    void tabCompletion() throws Exception {
        start(null);
        // A trailing tab asks for completions instead. Uppercase ST still matches status, and
        // nothing is offered past the first argument.
        assertEquals("[status]\n", run("sb ST\t"));
        assertEquals("[]\n", run("sb status x\t"));
    }

    @Test
    void disableShutsThePoolDown() throws Exception {
        start(null);
        output.reset();
        server.stop();
        // onDisable prints exactly this one line.
        assertEquals("[INFO] [SmoothBoot] Disabled.\n", output.toString());
        Field pool = SmoothBoot.class.getDeclaredField("threadPoolManager");
        pool.setAccessible(true);
        // isTerminated holds only if the executor was shut down and its tasks finished before
        // onDisable returned.
        assertTrue(((ThreadPoolManager) pool.get(plugin)).getBootExecutor().isTerminated());
    }
}
