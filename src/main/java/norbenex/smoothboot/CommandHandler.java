/*
 * Handles the admin command and its tab completion. onCommand checks the smoothboot.admin
 * permission, then routes the first argument, ignoring case, to help, status, the dashboard, a
 * config reload or a GC request. Status reads the mode and burden from BootOptimizer and, when a
 * LiveMonitor was supplied, its TPS, CPU and burden figures.
 */
package norbenex.smoothboot;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor, TabCompleter {
    private final SmoothBoot plugin;
    private final BootOptimizer optimizer;
    private final LiveMonitor liveMonitor;
    private final DashboardHandler dashboard;

    public CommandHandler(SmoothBoot plugin, BootOptimizer optimizer, LiveMonitor liveMonitor, DashboardHandler dashboard) {
        this.plugin = plugin;
        this.optimizer = optimizer;
        this.liveMonitor = liveMonitor;
        this.dashboard = dashboard;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("smoothboot.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            // Returning true even on denial stops Bukkit from also printing the command's usage
            // text; every path here returns true.
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "status" -> sendStatus(sender);
            // db is an alias; the dashboard opens only for a Player, so console and other senders
            // get a message instead.
            case "dashboard", "db" -> {
                if (sender instanceof Player player) {
                    dashboard.openDashboard(player);
                } else {
                    sender.sendMessage("This command is for players only.");
                }
            }
            case "reload" -> {
                // Reloads only the config; the mode and burden that status shows stay as resolved
                // at boot.
                plugin.reloadConfig();
                sender.sendMessage(ChatColor.GREEN + "[SmoothBoot] Configuration reloaded!");
            }
            case "gc" -> {
                sender.sendMessage(ChatColor.YELLOW + "[SmoothBoot] Triggering manual Smart GC...");
                // Runs on the command's thread and only requests a collection; the completion
                // message is sent once the call returns.
                System.gc();
                sender.sendMessage(ChatColor.GREEN + "[SmoothBoot] Garbage Collection complete.");
            }
            default -> sender.sendMessage(ChatColor.RED + "Unknown subcommand. Type /smoothboot help");
        }

        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "=== SmoothBoot by Tomvale ===");
        sender.sendMessage(ChatColor.YELLOW + "/sb help " + ChatColor.WHITE + "- Show this menu");
        sender.sendMessage(ChatColor.YELLOW + "/sb status " + ChatColor.WHITE + "- View server state (Chat)");
        sender.sendMessage(ChatColor.YELLOW + "/sb dashboard " + ChatColor.WHITE + "- Open Visual GUI Dashboard");
        sender.sendMessage(ChatColor.YELLOW + "/sb reload " + ChatColor.WHITE + "- Reload config");
        sender.sendMessage(ChatColor.YELLOW + "/sb gc " + ChatColor.WHITE + "- Force Garbage Collection");
    }

    private void sendStatus(CommandSender sender) {
        Runtime runtime = Runtime.getRuntime();
        // Bytes are converted to whole MB by integer division, so partial megabytes are dropped.
        long max = runtime.maxMemory() / 1024 / 1024;
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;

        sender.sendMessage(ChatColor.AQUA + "=== SmoothBoot Diagnostics ===");
        sender.sendMessage(ChatColor.WHITE + "Mode: " + ChatColor.GREEN + optimizer.getBootMode());
        sender.sendMessage(ChatColor.WHITE + "Boot Burden: " + ChatColor.YELLOW + optimizer.getServerBurden());
        
        // liveMonitor may be null, in which case the live metrics are omitted and only mode,
        // burden and memory are shown.
        if (liveMonitor != null) {
            sender.sendMessage(ChatColor.AQUA + "--- Live Metrics ---");
            sender.sendMessage(ChatColor.WHITE + "TPS: " + formatTps(liveMonitor.getTps()));
            sender.sendMessage(ChatColor.WHITE + "CPU: " + formatColor(liveMonitor.getCpuUsage(), 70.0, 90.0) + String.format("%.1f%%", liveMonitor.getCpuUsage()));
            sender.sendMessage(ChatColor.WHITE + "Status: " + ChatColor.YELLOW + liveMonitor.getLiveBurden());
        }
        
        sender.sendMessage(ChatColor.WHITE + "Memory: " + ChatColor.YELLOW + used + "MB / " + max + "MB");
        sender.sendMessage(ChatColor.GRAY + "Type /sb help for more info.");
    }

    private String formatTps(double tps) {
        ChatColor color = ChatColor.GREEN;
        // Later checks override earlier ones: 19.5 stays green, 16.0 turns yellow and 14.0 red;
        // values print with two decimals.
        if (tps < 18.0) color = ChatColor.YELLOW;
        if (tps < 15.0) color = ChatColor.RED;
        return color + String.format("%.2f", tps);
    }

    private ChatColor formatColor(double val, double warn, double crit) {
        // Critical is tested first, so a value at or above both limits gets red; with limits of 70
        // and 90, 85 % is yellow.
        if (val >= crit) return ChatColor.RED;
        if (val >= warn) return ChatColor.YELLOW;
        return ChatColor.GREEN;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Only the first argument is completed, by lowercase prefix: "st" gives status and an
            // empty argument gives all five; later arguments get an empty list.
            List<String> subcommands = List.of("help", "status", "dashboard", "reload", "gc");
            return subcommands.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
