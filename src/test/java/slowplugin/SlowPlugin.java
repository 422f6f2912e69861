package slowplugin;

import org.bukkit.plugin.java.JavaPlugin;

/** Another plugin, whose onLoad blocks the main thread. */
public class SlowPlugin extends JavaPlugin {
    @Override
    public void onLoad() {
        try {
            // Far longer than the watchdog threshold of 100 that the test sets.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
