/* Stand-in for the Paper server API: the static entry point, backed by the stand-in Server. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final AsyncScheduler asyncScheduler = new AsyncScheduler();

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public static double[] getTPS() {
        return server.getTPS();
    }

    /**
     * The owner argument is ignored in this stub, unlike Bukkit, where the inventory's getHolder
     * returns it.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(size, title);
    }
}
