// Stand-in for the Bukkit server API, written for this plug-in: no registry here serves the real one (see README).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** args holds the words typed after the command, the last one possibly empty. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
