/* Stand-in for the Paper server API: the item materials that SmoothBoot uses. */
package org.bukkit;

public enum Material {
    GRAY_STAINED_GLASS_PANE, RED_TERRACOTTA, GREEN_TERRACOTTA, RED_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE, REPEATER, CHEST
}
