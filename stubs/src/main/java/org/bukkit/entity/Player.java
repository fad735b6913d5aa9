// Stand-in for the Bukkit server API, written for this plug-in: no registry here serves the real one (see README).
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/** A player. Its UUID comes from its name, so it is the same after a restart. */
public class Player extends CommandSender {
    private final UUID uniqueId;
    private Location location;

    public Player(String name, Location location) {
        super(name, false);
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    /** Fires PlayerTeleportEvent, then moves the player. */
    public boolean teleport(Location to) {
        Bukkit.getServer().getPluginManager().callEvent(new PlayerTeleportEvent(this, getLocation()));
        location = to.clone();
        return true;
    }

    /** The player walks there: no teleport, no event. */
    public void walkTo(Location to) {
        location = to.clone();
    }

    /** Health 0 or less kills the player where it stands, firing PlayerDeathEvent. */
    public void setHealth(double health) {
        if (health <= 0) {
            Bukkit.getServer().getPluginManager().callEvent(new PlayerDeathEvent(this));
        }
    }
}
