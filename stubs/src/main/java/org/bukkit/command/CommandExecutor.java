// Stand-in for the Bukkit server API, written for this plug-in: no registry here serves the real one (see README).
package org.bukkit.command;

public interface CommandExecutor {
    /** Returns false to have the sender shown the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
