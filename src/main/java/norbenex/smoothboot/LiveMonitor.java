/*
 * Samples process CPU load and server TPS each time a scheduler runs it, and serves the latest
 * sample through getters and a three-level burden label. Until the first run, TPS reads 20.0 and
 * CPU reads 0.0.
 */
package norbenex.smoothboot;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

public class LiveMonitor implements Runnable {

    private final SmoothBoot plugin;
    private final Logger log;
    private final OperatingSystemMXBean osBean;

    private double currentTps = 20.0;
    private double cpuUsage = 0.0;
    private long lastTickTime = System.currentTimeMillis();
    private int tickCount = 0;

    public LiveMonitor(SmoothBoot plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }

    @Override
    public void run() {
        // Obtenha uso de CPU (específico para HotSpot/GraalVM)
        cpuUsage = osBean.getProcessCpuLoad() * 100;

        // Obtenha TPS via API do Bukkit
        try {
            double[] tps = Bukkit.getTPS();
            // Index 0 is the shortest (one-minute) average of the returned TPS array.
            currentTps = tps[0];
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // Fallback para Paper/Folia sem API de TPS exposta ou erro
            currentTps = Math.min(20.0, currentTps); // Mantem valor anterior, limitado a 20
        }
    }

    public double getTps() {
        return currentTps;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public String getLiveBurden() {
        // CPU is compared in percent, matching run(). Either condition alone is enough: 19.5 TPS
        // with 75% CPU is MODERATE STRESS.
        if (currentTps < 15.0 || cpuUsage > 90.0)
            return "EXTREME LAG (CRITICAL)";
        if (currentTps < 18.5 || cpuUsage > 70.0)
            return "MODERATE STRESS";
        return "HEALTHY";
    }
}
