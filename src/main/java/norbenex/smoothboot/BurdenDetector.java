/*
 * Two pure checks on core count, heap size in MB and plugin count: detectLevel picks a burden
 * level, and resolveSafeMode may lower the configured boot mode given that level.
 */
package norbenex.smoothboot;

import java.util.logging.Logger;

/**
 * BurdenDetector safely limits aggressive modes
 * based on available system resources (CPU, Memory, Plugins).
 * It prevents SmoothBoot from overloading weak systems.
 */
public class BurdenDetector {

    private final Logger log;

    public BurdenDetector(Logger log) { this.log = log; }

    public BootMode resolveSafeMode(BootMode configMode, int cores, BurdenLevel burden) {
        if (configMode == BootMode.AGGRESSIVE) {
            // This runs before the core-only rule, e.g. AGGRESSIVE on 4 cores under NORMAL burden
            // becomes NORMAL; only with LOW burden can it reach the 2-core check.
            if (cores <= 4 && burden != BurdenLevel.LOW) {
                log.warning("System restricted: Downgrading AGGRESSIVE to NORMAL (Core count " + cores + " is too low for AGGRESSIVE under " + burden + ")");
                return BootMode.NORMAL;
            }
            if (cores <= 2) {
                log.warning("System restricted: Downgrading AGGRESSIVE to MEDIUM (Insufficient cores: " + cores + ")");
                return BootMode.MEDIUM;
            }
        }
        if (configMode == BootMode.NORMAL && burden == BurdenLevel.HEAVY_LOAD && cores <= 3) {
            log.warning("System restricted: Downgrading NORMAL to LOW (Heavy load on low core count)");
            return BootMode.LOW;
        }
        return configMode;
    }

    public BurdenLevel detectLevel(int cores, long maxMem, int pluginCount) {
        // The first matching tier wins, and any single heavy factor is enough, e.g. 16 cores and
        // 16384 MB with 61 plugins is HEAVY_LOAD.
        if (cores <= 3 || maxMem <= 3072 || pluginCount > 60) {
            return BurdenLevel.HEAVY_LOAD;
        } else if (cores <= 6 || maxMem <= 6144 || pluginCount > 30) {
            return BurdenLevel.NORMAL;
        } else {
            return BurdenLevel.LOW;
        }
    }
}
