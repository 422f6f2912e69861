/*
 * Maps a boot mode and burden level to a thread priority capped by core count, and applies a
 * priority to a thread, logging the outcome.
 */
package norbenex.smoothboot;

import java.util.logging.Logger;

public class ThreadTweak {

    private final Logger log;

    public ThreadTweak(Logger log) {
        this.log = log;
    }

    /**
     * Calcula a prioridade ideal baseada no modo e carga do servidor
     */
    public int calculatePriority(BootMode mode, BurdenLevel burden, int cores) {
        // Safety: Avoid maximum priority on systems with few cores.
        int maxSafePriority = (cores <= 4) ? 8 : 10;
        // The cap is 7 at two cores or fewer, 8 at three or four, and 10 otherwise. Example:
        // AGGRESSIVE with LOW burden on 4 cores gives min(10, 8) = 8.
        if (cores <= 2) maxSafePriority = 7;

        // Mapeamento de Recomendação Simplificado
        if (mode == BootMode.AGGRESSIVE && (burden == BurdenLevel.LOW || burden == BurdenLevel.NORMAL)) {
            return Math.min(10, maxSafePriority);
        } else if (mode == BootMode.AGGRESSIVE && burden == BurdenLevel.HEAVY_LOAD) {
            return Math.min(7, maxSafePriority);
        } else if (mode == BootMode.NORMAL) {
            return Math.min(7, maxSafePriority);
        } else if (mode == BootMode.MEDIUM) {
            return Math.min(6, maxSafePriority);
        } else if (mode == BootMode.LOW) {
            return Math.min(5, maxSafePriority);
        }

        // Combinations not matched above fall back to 5.
        return Thread.NORM_PRIORITY;
    }

    public void apply(Thread thread, int priority) {
        try {
            // Out-of-range input is clamped to 1..10 before setting, but the log reports the value
            // passed in, so 12 sets 10 and logs 12. A refused change is caught and logged as a
            // warning.
            thread.setPriority(Math.clamp(priority, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY));
            log.info("ThreadTweak: Applied priority " + priority + " to thread " + thread.getName());
        } catch (Exception e) {
            log.warning("ThreadTweak: Could not set priority " + priority + " (System limitation)");
        }
    }
}
