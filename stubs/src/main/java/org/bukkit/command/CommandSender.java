// Stand-in for the Bukkit server API, written for this plug-in: no registry here serves the real one (see README).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

/** The console or a player. The messages it receives are kept, oldest first, so they can be read. */
public class CommandSender {
    public final List<String> messages = new ArrayList<>();
    private final String name;
    private boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Follows the default plugin.yml gives the permission: true, op or false; op where it gives none. */
    public boolean hasPermission(String permission) {
        String granted = Bukkit.getServer().getPermissionDefault(permission);
        return granted.equals("true") || granted.equals("op") && op;
    }
}
