package norbenex.smoothboot;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Owns a fixed pool of daemon workers. onDisable calls shutdown.
 */
public class ThreadPoolManager {
    private final ExecutorService bootExecutor;
    private final Logger log;

    public ThreadPoolManager(SmoothBoot plugin) {
        this.log = plugin.getLogger();

        int cores = Runtime.getRuntime().availableProcessors();

        // Em ambientes Docker/Pterodactyl, limitar o número de cores usados
        if (System.getenv("PTERODACTYL") != null || System.getenv("DOCKER") != null) {
            // When either variable is set, the core count is capped at 16 on Folia and 8
            // otherwise.
            cores = Math.min(cores, SmoothBoot.IS_FOLIA ? 16 : 8);
        }

        int minThreads = plugin.getConfig().getInt("thread-pool.min-threads", 2);
        int configPriority = plugin.getConfig().getInt("thread-pool.priority", 7);
        
        // Safety: Avoid maximum priority if we don't have many cores to share
        // Limit to 8 on quad-cores, 6 on duo-cores.
        int maxSafePriority = (cores <= 4) ? 8 : 10;
        // The priority cap is 6 for two cores or fewer, 8 up to four cores, and 10 above that. For
        // example, config 7 on 2 cores gives 6.
        if (cores <= 2) maxSafePriority = 6;
        
        final int finalPriority = Math.min(configPriority, maxSafePriority);

        // Usando número fixo baseado em cores
        int threadCount = Math.max(minThreads, cores);

        // Daemon workers never keep the JVM alive, and every worker has the same name.
        this.bootExecutor = Executors.newFixedThreadPool(threadCount, r -> {
            Thread t = new Thread(r, "SmoothBoot-Worker");
            t.setDaemon(true);
            try {
                t.setPriority(finalPriority);
            } catch (Exception e) {
                // Silently ignore if priority can't be set
            }
            return t;
        });

        log.info("ThreadPool initialized with " + threadCount + " threads (Priority: " + finalPriority + ")");
    }

    public ExecutorService getBootExecutor() {
        return bootExecutor;
    }

    public void shutdown() {
        bootExecutor.shutdown();
        try {
            // Waits up to 5 s for queued tasks to finish, then interrupts any still running.
            if (!bootExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                bootExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            bootExecutor.shutdownNow();
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
