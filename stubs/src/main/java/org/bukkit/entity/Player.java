/* Stand-in for the Paper server API: the online player, whose messages and screen the stand-in Server prints. */
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player implements CommandSender {
    private final String name;
    private final PrintStream out;
    private boolean op;
    private InventoryView openInventory;

    public Player(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** A player has a permission only while op. */
    @Override
    public boolean hasPermission(String permission) {
        // The permission name is ignored in this stub, unlike Bukkit, which checks each
        // permission's own default and any granted attachments.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory);
        out.println("[" + name + "] opens " + openInventory.getTitle() + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                out.println("[" + name + "]   slot " + slot + ": " + inventory.getItem(slot));
            }
        }
        return openInventory;
    }
}
