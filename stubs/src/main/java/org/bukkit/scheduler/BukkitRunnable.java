// Stand-in for the Bukkit server API, written for this plug-in: no registry here serves the real one (see README).
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** A task for the server's scheduler. */
public abstract class BukkitRunnable implements Runnable {
    /** Runs on the main thread at the server's next tick. */
    public void runTask(JavaPlugin plugin) {
        checkEnabled(plugin);
        plugin.getServer().runOnNextTick(this);
    }

    /** Runs at once on another thread. */
    public void runTaskAsynchronously(JavaPlugin plugin) {
        checkEnabled(plugin);
        plugin.getServer().runAsync(this);
    }

    /** A disabled plug-in may not schedule tasks, not even from its onDisable. */
    private static void checkEnabled(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("A disabled plug-in tried to schedule a task");
        }
    }
}
