/* Stand-in for the Paper server API: the chat colours that SmoothBoot uses, each printed as § and its code. */
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
