/*
 * Builds a read-only 27-slot chest view showing server health, TPS, process CPU load and JVM
 * memory. openDashboard fills every slot with a blank gray pane, then overwrites four middle-row
 * slots with items from the create helpers. Those helpers read the optimizer's burden and mode,
 * the live monitor's last sample and the Runtime memory figures at the moment the view opens. The
 * view is a snapshot, and nothing refreshes it while it stays open. onClick is registered as a
 * Bukkit listener and cancels clicks in any view whose title contains the dashboard title text.
 */
package norbenex.smoothboot;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DashboardHandler implements Listener {

    private final SmoothBoot plugin;
    private final BootOptimizer optimizer;
    /**
     * Null when live monitoring is disabled in config; the TPS and CPU items then show fixed
     * defaults (20.0 TPS, 0.0% CPU) instead of failing.
     */
    private final LiveMonitor liveMonitor;

    public DashboardHandler(SmoothBoot plugin, BootOptimizer optimizer, LiveMonitor liveMonitor) {
        this.plugin = plugin;
        this.optimizer = optimizer;
        this.liveMonitor = liveMonitor;
    }

    public void openDashboard(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.DARK_GRAY + "SmoothBoot Dashboard");

        // Filler
        ItemStack gray = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Every slot is filled first so the four stat items sit on a uniform background; slots 10,
        // 12, 14 and 16 are columns 2, 4, 6 and 8 of the middle row.
        for (int i = 0; i < inv.getSize(); i++)
            inv.setItem(i, gray);

        // Status Item
        inv.setItem(10, createStatusItem());

        // TPS Item
        inv.setItem(12, createTpsItem());

        // CPU Item
        inv.setItem(14, createCpuItem());

        // Memory Item
        inv.setItem(16, createMemoryItem());

        player.openInventory(inv);
    }

    private ItemStack createStatusItem() {
        // Only a burden string containing "CRITICAL" turns the tile red; any other value, moderate
        // stress included, shows green.
        Material mat = optimizer.getServerBurden().contains("CRITICAL") ? Material.RED_TERRACOTTA
                : Material.GREEN_TERRACOTTA;
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "Server Health");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.WHITE + "Burden: " + ChatColor.YELLOW + optimizer.getServerBurden());
        lore.add(ChatColor.WHITE + "Mode: " + ChatColor.GREEN + optimizer.getBootMode());
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createTpsItem() {
        double tps = liveMonitor != null ? liveMonitor.getTps() : 20.0;
        // Example: 17.2 is not below 15.0 but is below 18.5, so the tile is yellow; the 20.0
        // default with no monitor is lime.
        Material mat = tps < 15.0 ? Material.RED_CONCRETE : tps < 18.5 ? Material.YELLOW_CONCRETE : Material.LIME_CONCRETE;
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Server TPS");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.WHITE + "Current: " + ChatColor.YELLOW + String.format("%.2f", tps));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createCpuItem() {
        double cpu = liveMonitor != null ? liveMonitor.getCpuUsage() : 0.0;
        ItemStack item = new ItemStack(Material.REPEATER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.LIGHT_PURPLE + "CPU Usage");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.WHITE + "Process: " + ChatColor.YELLOW + String.format("%.1f%%", cpu));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createMemoryItem() {
        Runtime r = Runtime.getRuntime();
        // Used heap is committed minus free, in whole MiB by integer division: 2048 MiB committed
        // with 512 MiB free gives 1536. Max is the heap ceiling, not the committed size.
        long used = (r.totalMemory() - r.freeMemory()) / 1024 / 1024;
        long max = r.maxMemory() / 1024 / 1024;
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.YELLOW + "Memory (RAM)");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.WHITE + "Used: " + ChatColor.YELLOW + used + "MB");
        lore.add(ChatColor.WHITE + "Max:  " + ChatColor.YELLOW + max + "MB");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createItem(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Matches on title text, not on the inventory object, so any open view whose title
        // contains this text also has its clicks cancelled.
        if (event.getView().getTitle().contains("SmoothBoot Dashboard")) {
            event.setCancelled(true);
        }
    }
}
