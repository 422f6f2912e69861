/* Stand-in for the Paper server API: an inventory as a player has it open. */
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory inventory;

    public InventoryView(Inventory inventory) {
        this.inventory = inventory;
    }

    public String getTitle() {
        return inventory.title;
    }
}
