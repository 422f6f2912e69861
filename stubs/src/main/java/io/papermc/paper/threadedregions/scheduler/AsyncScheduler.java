/* Stand-in for the Paper server API: Folia's scheduler, which runs a plugin's task off the main thread on its period. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class AsyncScheduler {
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().name("Async Scheduler").factory());

    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
        ScheduledTask scheduled = new ScheduledTask();
        // Ignores the plugin, so disabling it won't cancel this task.
        executor.scheduleAtFixedRate(() -> task.accept(scheduled), delay, period, unit);
        return scheduled;
    }
}
