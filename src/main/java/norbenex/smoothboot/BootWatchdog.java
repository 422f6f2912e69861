/*
 * Runs a polling loop that reports when heartbeat has not been called for longer than the
 * threshold, logging the stack of the thread it takes to be the server's main thread. The two
 * volatile fields let heartbeat and stop, called on another thread, be seen by the loop, which
 * runs on whatever thread executes run.
 */
package norbenex.smoothboot;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.logging.Logger;

public class BootWatchdog implements Runnable {
    private final SmoothBoot plugin;
    private final Logger log;
    private final long thresholdMs;
    private volatile boolean running = true;
    private volatile long lastHeartbeat;

    public BootWatchdog(SmoothBoot plugin, long thresholdMs) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.thresholdMs = thresholdMs;
        // The clock starts at construction, so the threshold counts from creation until the first
        // heartbeat.
        this.lastHeartbeat = System.currentTimeMillis();
    }

    public void heartbeat() {
        this.lastHeartbeat = System.currentTimeMillis();
    }

    public void stop() {
        this.running = false;
    }

    @Override
    public void run() {
        log.info("Boot Watchdog active (Threshold: " + thresholdMs + "ms)");
        // Polls once a second. With a 5000 ms threshold, a report fires on the first check more
        // than 5 s after the last heartbeat, then the loop sleeps another 5 s before checking
        // again. stop is noticed only at the next check.
        while (running) {
            long now = System.currentTimeMillis();
            if (now - lastHeartbeat > thresholdMs) {
                analyzeBlockage();
                // Wait one threshold period before reporting again while still blocked
                try { Thread.sleep(thresholdMs); } catch (InterruptedException ignored) {}
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void analyzeBlockage() {
        log.warning("--- BOOT BLOCKAGE DETECTED ---");
        log.warning("The main thread has been frozen for over " + (System.currentTimeMillis() - lastHeartbeat) + "ms!");
        
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // Fallback id used when no thread name matches.
        long mainThreadId = 1; // Usually 1
        
        // Let's find the main thread by name
        for (long id : threadBean.getAllThreadIds()) {
            ThreadInfo info = threadBean.getThreadInfo(id);
            if (info == null) continue;
            String name = info.getThreadName();
            // Later matches overwrite earlier ones, except that a Folia region match ends the
            // search at once.
            if (name.equals("main") || name.contains("Server thread") || name.contains("Folia region")) {
                mainThreadId = id;
                // Prioritize "Folia region" if found, otherwise "main"
                if (name.contains("Folia region")) break;
            }
        }

        // Integer.MAX_VALUE requests the full stack depth; the result is null if the thread is no
        // longer alive.
        ThreadInfo mainThreadInfo = threadBean.getThreadInfo(mainThreadId, Integer.MAX_VALUE);
        if (mainThreadInfo != null) {
            log.warning("Current Main Thread State: " + mainThreadInfo.getThreadState());
            log.warning("Stack Trace:");
            for (StackTraceElement element : mainThreadInfo.getStackTrace()) {
                log.warning("  at " + element.toString());
                // Each frame whose class name contains "plugin" and lies outside this plugin's
                // package is flagged separately, so one report can name several classes.
                if (element.getClassName().contains("plugin") && !element.getClassName().contains("norbenex.smoothboot")) {
                    log.severe("POTENTIAL CULPRIT DETECTED: " + element.getClassName());
                }
            }
        }
        log.warning("--- END BLOCKAGE REPORT ---");
    }
}
