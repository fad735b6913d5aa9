// Stand-in for the Bukkit server API, written for this plug-in: no registry here serves the real one (see README).
package org.bukkit;

/** The colours the plug-in uses, as § colour codes. */
public enum ChatColor {
    GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
