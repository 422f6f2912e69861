/* Stand-in for the Paper server API: what owns an inventory (SmoothBoot's dashboard has none). */
package org.bukkit.inventory;

public interface InventoryHolder {
}
