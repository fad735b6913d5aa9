/*
 * Drives the plug-in end to end: each test gets an empty temporary folder and a new Server that
 * loads the plug-in named by plugin.yml, then types commands as players or the console and checks
 * the last chat message and where players end up. run dispatches a command and runs one tick, so
 * replies queued for the next tick are counted, and last strips the colour code in front of each
 * message. restart shuts the server down and builds a new one on the same folder, so tests can
 * check that homes, warps, spawns and config survive while worlds, players and cooldowns start
 * fresh.
 */
package com.yourname.essentials999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in server, which loads and enables the plug-in from plugin.yml. */
class Essentials999Test {
    /**
     * JUnit gives every test its own empty folder, so nothing written by one test reaches another.
     */
    @TempDir
    File folder;
    Server server;
    /**
     * Reassigned by every start, so after a restart it is a new Player at the join point 0.5, 101,
     * 0.5 in world.
     */
    Player steve;

    @BeforeEach
    void start() throws Exception {
        // The constructor also makes this the server that Bukkit's static methods and
        // CommandSender.hasPermission reach.
        server = new Server(folder);
        server.loadPlugin();
        steve = server.join("Steve");
    }

    @AfterEach
    void stop() throws InterruptedException {
        // Disables the plug-in, then waits up to a minute for tasks it handed to runAsync.
        server.shutdown();
    }

    /** Disables the plug-in, optionally replaces config.yml, and starts a new server. */
    void restart(String configYml) throws Exception {
        server.shutdown();
        if (configYml != null) {
            // The whole file is overwritten, so any setting not named in configYml is absent for
            // the new plug-in.
            Files.writeString(new File(folder, "plugins/Essentials999/config.yml").toPath(), configYml);
        }
        // A new Server brings fresh worlds, so earlier block changes must be made again, and a
        // Player held from before is no longer among those online.
        start();
    }

    /** Types a command line, runs one tick and returns the last message the sender got. */
    String run(CommandSender sender, String commandLine) {
        // Cleared first so last sees only this command's replies.
        sender.messages.clear();
        server.dispatchCommand(sender, commandLine);
        // A tick runs only the tasks queued before it started; tasks they queue wait for a later
        // tick.
        server.tick();
        return last(sender);
    }

    /** The last message the sender got, without its colour code. */
    static String last(CommandSender sender) {
        // Drops the two characters ChatColor.toString puts first, the § and the colour letter;
        // null when nothing was sent.
        return sender.messages.isEmpty() ? null : sender.messages.get(sender.messages.size() - 1).substring(2);
    }

    void walk(Player player, String world, double x, double z) {
        // y 101 is the air layer just above the grass at y 100 in these flat worlds.
        player.walkTo(new Location(server.getWorld(world), x, 101, z));
    }

    static void assertAt(Player player, String world, double x, double z) {
        Location at = player.getLocation();
        // One string comparison, so a failure shows world and coordinates together; y is not
        // compared.
        assertEquals(world + " " + x + " " + z, at.getWorld().getName() + " " + at.getX() + " " + at.getZ());
    }

    @Test
    void enablingCreatesTheFilesAndRegistersEveryCommand() {
        for (String file : List.of("config.yml", "homes.yml", "warps.yml")) {
            assertTrue(new File(folder, "plugins/Essentials999/" + file).isFile(), file);
        }
        for (String command : List.of("sethome", "rtp", "delhome", "home", "homes", "back", "setspawn", "spawn",
                "setwarp", "delwarp", "warp", "warps", "tpask", "tpahere", "tpaccept", "tpdeny")) {
            // Only commands plugin.yml declares are known; an undeclared name gives null here and
            // fails the test.
            assertNotNull(server.getPluginCommand(command).getExecutor(), command);
            assertNotNull(server.getPluginCommand(command).getTabCompleter(), command);
        }
    }

    @Test
    void homesAreSetUsedListedLimitedDeletedAndKept() throws Exception {
        assertEquals("Home 'Base' set successfully!", run(steve, "sethome Base"));
        assertEquals("Home names cannot contain '.'.", run(steve, "sethome my.base"));
        walk(steve, "world", 40, 40);
        assertEquals("Teleported to home 'BASE'!", run(steve, "home BASE"));
        // Base was saved at the join point 0.5, 0.5; the expected 1.0 is that plus half a block,
        // the same offset home, back, spawn and warp show throughout.
        assertAt(steve, "world", 1.0, 1.0);
        for (String name : List.of("h1", "h2", "h3", "h4")) {
            run(steve, "sethome " + name);
        }
        // Base plus h1 to h4 make five homes, so a sixth name is refused.
        assertEquals("You've reached your home limit (5). Delete another home first.", run(steve, "sethome h5"));
        // Allowed at the limit because names match without regard to case, as home BASE showed, so
        // this replaces base, now saved at 1.0, 1.0.
        assertEquals("Home 'bAsE' set successfully!", run(steve, "sethome bAsE"));
        assertEquals("Home 'h4' deleted successfully!", run(steve, "delhome h4"));
        assertEquals("Home 'h4' doesn't exist.", run(steve, "delhome h4"));
        assertEquals("Home 'h4' doesn't exist.", run(steve, "home h4"));

        restart(null);
        String homes = run(steve, "homes");
        // Four homes remain after h4 was deleted, listed in lower case.
        assertTrue(homes.startsWith("Your homes: ") && homes.split(", ").length == 4 && homes.contains("base"), homes);
        run(steve, "home base");
        // 1.5 is the 1.0 saved by sethome bAsE plus half a block, read back after the restart.
        assertAt(steve, "world", 1.5, 1.5);
    }

    @Test
    void backReturnsToWhereATeleportOrADeathHappened() {
        assertEquals("No previous location found.", run(steve, "back"));
        walk(steve, "world", 7, 7);
        // A teleport made outside the plug-in still records where Steve came from.
        steve.teleport(new Location(server.getWorld("world_nether"), 3, 101, 3));
        run(steve, "back");
        assertAt(steve, "world", 7.5, 7.5);

        walk(steve, "world_nether", 20, 20);
        steve.setHealth(0);
        // The death spot stays the back target even after walking to another world.
        walk(steve, "world", 0, 0);
        assertEquals("Teleported to last location!", run(steve, "back"));
        assertAt(steve, "world_nether", 20.5, 20.5);
    }

    @Test
    void spawnIsSetPerWorldAndKeptInConfig() throws Exception {
        steve.setOp(true);
        walk(steve, "world", 5, 5);
        assertEquals("Spawn point set for world 'world' successfully!", run(steve, "setspawn"));
        walk(steve, "world_nether", 50, 50);
        // Spawns are kept per world, so the nether has none though world does.
        assertEquals("Spawn point has not been set for this world.", run(steve, "spawn"));

        restart(null);
        walk(steve, "world", 60, 60);
        assertEquals("Teleported to spawn!", run(steve, "spawn"));
        assertAt(steve, "world", 5.5, 5.5);
    }

    @Test
    void warpsAreSetUsedWithACooldownListedDeletedAndKept() throws Exception {
        steve.setOp(true);
        assertEquals("No warps have been set.", run(steve, "warps"));
        walk(steve, "world", 20, 20);
        assertEquals("Warp 'Market' set successfully!", run(steve, "setwarp Market"));
        assertEquals("Warp names cannot contain '.'.", run(steve, "setwarp shop.east"));
        walk(steve, "world", 0, 0);
        assertEquals("Teleported to warp 'market'!", run(steve, "warp market"));
        assertAt(steve, "world", 20.5, 20.5);
        // The regex allows 9 or 10 because a second may pass between the two warps.
        assertTrue(run(steve, "warp market").matches("You must wait (9|10) seconds before warping again\\."));

        restart(null);
        // The Steve that restart joins is a new Player, so op is granted again.
        steve.setOp(true);
        assertEquals("Available warps: market", run(steve, "warps"));
        // No cooldown message: the cooldown from before the restart is not kept.
        assertEquals("Teleported to warp 'MARKET'!", run(steve, "warp MARKET"));
        assertEquals("Warp 'market' deleted successfully!", run(steve, "delwarp market"));
        assertEquals("Warp 'market' doesn't exist.", run(steve, "warp market"));
    }

    @Test
    void teleportRequestsAreAcceptedOrDenied() {
        Player alex = server.join("Alex");
        walk(alex, "world", 30, 30);
        // The lower-case name still finds Alex.
        assertEquals("Teleport request sent to Alex.", run(steve, "tpask alex"));
        assertEquals("You have accepted the teleport request from Steve!", run(alex, "tpaccept"));
        // Teleport requests move Steve to Alex's exact spot, with no half-block offset.
        assertAt(steve, "world", 30.0, 30.0);
        // Steve's notice arrives during Alex's command, so it is read from Steve's list, which
        // that run did not clear.
        assertEquals("You have been teleported to Alex!", last(steve));

        walk(steve, "world", 0, 0);
        run(steve, "tpask Alex");
        assertEquals("Teleport request denied.", run(alex, "tpdeny"));
        assertEquals("Alex has denied your teleport request.", last(steve));
        assertEquals("You have no pending teleport requests.", run(alex, "tpaccept"));
        assertAt(steve, "world", 0.0, 0.0);
        assertEquals("Player not found.", run(steve, "tpask Nobody"));
        // Matches Steve's own name regardless of case.
        assertEquals("You cannot send a teleport request to yourself.", run(steve, "tpask steve"));
    }

    @Test
    void tabCompletionOffersHomesWarpsAndOtherPlayers() {
        steve.setOp(true);
        server.join("Alex");
        run(steve, "sethome Base");
        run(steve, "setwarp Mine");
        // The typed B matches base, offered in lower case.
        assertEquals(List.of("base"), server.tabComplete(steve, "home B"));
        assertEquals(List.of(), server.tabComplete(steve, "delhome x"));
        // split with limit -1 keeps the empty last word, which offers every warp.
        assertEquals(List.of("mine"), server.tabComplete(steve, "warp "));
        // Only other players are offered, not the sender.
        assertEquals(List.of("Alex"), server.tabComplete(steve, "tpahere "));
    }

    @Test
    void refusesTheConsoleAMissingPermissionAMissingArgumentAndAnUnsafePlace() throws Exception {
        assertEquals("Only players can use this command.", run(server.getConsoleSender(), "home base"));
        assertEquals("You don't have permission to use this command.", run(steve, "setwarp x"));
        assertEquals("Usage: /sethome <name>", run(steve, "sethome"));

        run(steve, "sethome walled");
        // Home walled is used at 1.0, 101, 1.0, which lies in block 1, 101, 1; stone there leaves
        // no room to stand.
        server.getWorld("world").getBlockAt(1, 101, 1).setType(Material.STONE);
        walk(steve, "world", 9, 9);
        assertEquals("Cannot teleport to home 'walled' because the location is unsafe.", run(steve, "home walled"));
        assertAt(steve, "world", 9.0, 9.0);

        restart("safe-teleport: false\n");
        // The new server's world lost the stone, so it is placed again to show that safe-teleport:
        // false alone lets the teleport through.
        server.getWorld("world").getBlockAt(1, 101, 1).setType(Material.STONE);
        run(steve, "home walled");
        assertAt(steve, "world", 1.0, 1.0);
    }

    @Test
    void rtpLandsOnGroundWithinRangeThenWaitsForTheCooldown() {
        assertTrue(run(steve, "rtp").startsWith("Teleported to a random location at "));
        Location at = steve.getLocation();
        assertEquals("world", at.getWorld().getName());
        assertEquals(Material.GRASS_BLOCK, at.clone().add(0, -1, 0).getBlock().getType());
        assertEquals(Material.AIR, at.getBlock().getType());
        assertEquals(Material.AIR, at.clone().add(0, 1, 0).getBlock().getType());
        // Distance in x and z from the join point 0.5, 0.5.
        assertTrue(Math.hypot(at.getX() - 0.5, at.getZ() - 0.5) <= 1002, at.toString());
        assertTrue(run(steve, "rtp").matches("You must wait (59|60) seconds before using /rtp again\\."));
    }

    @Test
    void rtpRefusesDisabledWorldsTheNetherNoSafeGroundAndCaves() throws Exception {
        walk(steve, "world_nether", 0, 0);
        // With the default config the nether is refused.
        assertEquals("Random teleport is disabled in this world.", run(steve, "rtp"));

        // Range 0 leaves only column 0, 0, and min-y-level 150 lies above the grass at 100, so
        // world has no place to land; world_the_end is disabled by name.
        restart("range: 0\ncooldown-seconds: 0\nallow-nether: true\nallow-end: true\ndisabled-worlds: [world_the_end]\n"
                + "worlds:\n  world: {min-y-level: 150}\n");
        assertEquals("Could not find a safe location. Try again.", run(steve, "rtp"));
        walk(steve, "world_the_end", 0, 0);
        assertEquals("Random teleport is disabled in this world.", run(steve, "rtp"));
        walk(steve, "world_nether", 0, 0);
        run(steve, "rtp");
        // Compared through Location.toString, which gives world, x, y and z.
        assertEquals("world_nether 0.5 101.1 0.5", steve.getLocation().toString());

        // This file replaces the last one whole, so the earlier nether, end and disabled-worlds
        // settings are gone; the end is allowed and cave checks are off only for world_the_end.
        restart("range: 0\ncooldown-seconds: 0\nworlds:\n  world_the_end: {allow-end: true, check-caves: false}\n");
        for (String world : List.of("world", "world_the_end")) {
            // Leaves three blocks above the grass roof the only column range 0 allows; world
            // refuses it, while world_the_end, with cave checks off, lands beneath them.
            server.getWorld(world).getBlockAt(0, 104, 0).setType(Material.OAK_LEAVES);
        }
        assertEquals("Could not find a safe location. Try again.", run(steve, "rtp"));
        walk(steve, "world_the_end", 0, 0);
        run(steve, "rtp");
        assertEquals("world_the_end 0.5 101.1 0.5", steve.getLocation().toString());
    }

    @Test
    void tpahereBringsTheOtherPlayerUnlessANewerTpaskReplacedIt() {
        Player alex = server.join("Alex");
        walk(alex, "world", 30, 30);
        assertEquals("Teleport request sent to Alex.", run(steve, "tpahere Alex"));
        assertEquals("You have been teleported to Steve!", run(alex, "tpaccept"));
        assertEquals("Alex has accepted your request and was teleported to you!", last(steve));
        // tpahere moves Alex to Steve, who is still at the join point.
        assertAt(alex, "world", 0.5, 0.5);
        assertAt(steve, "world", 0.5, 0.5);

        walk(alex, "world", 30, 30);
        run(steve, "tpahere Alex");
        run(steve, "tpask Alex");
        run(alex, "tpaccept");
        // The later tpask replaced the tpahere, so accepting moves Steve to Alex instead of Alex
        // to Steve.
        assertAt(steve, "world", 30.0, 30.0);
        assertAt(alex, "world", 30.0, 30.0);
    }
}
