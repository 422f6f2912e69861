/*
 * Reads packet-fixer options from the plugin config. When the feature is on, it logs any proxy
 * environment variables and sets Netty tuning system properties: allocator type, direct-buffer
 * preference, recycler capacity per thread and, optionally, the buffer bounds and accessibility
 * checks. The properties only affect Netty code that reads them after this call, which is why it
 * runs during the plugin's load phase. It ends by reading the properties back and logging them.
 */
package norbenex.smoothboot;

import java.util.logging.Logger;

public class NetworkOptimizer {

    private final SmoothBoot plugin;
    private final Logger log;

    public NetworkOptimizer(SmoothBoot plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    public void applyPacketOptimizations() {
        // A missing key counts as enabled.
        if (!plugin.getConfig().getBoolean("packet-fixer.enabled", true)) {
            return;
        }

        log.info("Applying PacketFixer-style network optimizations...");

        // =====================================================
        // HTTP / PROXY (DETECTION ONLY)
        // These values are only detected and logged.
        // =====================================================

        if (System.getenv("HTTP_PROXY") != null) {
            log.info("Detected HTTP_PROXY: " + System.getenv("HTTP_PROXY"));
        }

        if (System.getenv("HTTPS_PROXY") != null) {
            log.info("Detected HTTPS_PROXY: " + System.getenv("HTTPS_PROXY"));
        }

        if (System.getenv("NO_PROXY") != null) {
            log.info("Detected NO_PROXY: " + System.getenv("NO_PROXY"));
        }

        // =====================================================
        // NETTY OPTIMIZATIONS
        // =====================================================

        boolean usePooled = plugin.getConfig().getBoolean("packet-fixer.use-pooled-allocator", true);

        // Allocator type
        try {
            // Each property is set in its own try block, so a refused write skips only that one
            // setting and the rest still apply.
            System.setProperty("io.netty.allocator.type", usePooled ? "pooled" : "unpooled");
        } catch (SecurityException e) {
            log.warning("Could not set Netty allocator type (SecurityManager restriction).");
        }

        // Prefer direct buffers
        try {
            // "false" for noPreferDirect means direct buffers stay preferred.
            System.setProperty("io.netty.noPreferDirect", "false");
        } catch (SecurityException e) {
            log.warning("Could not set Netty 'noPreferDirect' (SecurityManager restriction).");
        }

        // Recycler tuning
        try {
            System.setProperty("io.netty.recycler.maxCapacityPerThread", "1024");
        } catch (SecurityException e) {
            log.warning("Could not set Netty 'recycler.maxCapacityPerThread' (SecurityManager restriction).");
        }

        // Packet serialization tuning (skips buffer bounds/accessibility checks)
        if (plugin.getConfig().getBoolean("packet-fixer.fast-packet-serialization", true)) {
            try {
                // These two run only when fast-packet-serialization is true (the default). When it
                // is false, both properties keep whatever value they already had.
                System.setProperty("io.netty.buffer.checkBounds", "false");
            } catch (SecurityException e) {
                log.warning("Could not set Netty 'checkBounds' (SecurityManager restriction).");
            }
            try {
                System.setProperty("io.netty.buffer.checkAccessible", "false");
            } catch (SecurityException e) {
                log.warning("Could not set Netty 'checkAccessible' (SecurityManager restriction).");
            }
        }

        log.info("Netty optimizations (PacketFixer) successfully active. Current settings:");
        // The summary reads the properties back, so it shows the values actually in effect, or
        // null for any never set. leakDetection.level is never set here and reflects only outside
        // settings.
        log.info("  io.netty.allocator.type = " + System.getProperty("io.netty.allocator.type"));
        log.info("  io.netty.noPreferDirect = " + System.getProperty("io.netty.noPreferDirect"));
        log.info("  io.netty.leakDetection.level = " + System.getProperty("io.netty.leakDetection.level"));
        log.info("  io.netty.buffer.checkBounds = " + System.getProperty("io.netty.buffer.checkBounds"));
        log.info("  io.netty.buffer.checkAccessible = " + System.getProperty("io.netty.buffer.checkAccessible"));
    }
}
