/*
 * Bukkit plug-in that gives players named homes, server-wide warps, per-world spawn points, a
 * /back return point, random teleport and teleport requests between players. onEnable reads
 * config.yml, homes.yml and warps.yml into in-memory maps, then routes each registered command to
 * one HomeCommandExecutor, which reads and edits those maps through the outer instance. Changes to
 * homes and warps are written back by asynchronous save tasks, and again synchronously on disable;
 * spawn points are written straight into config.yml. PlayerEventListener records where players
 * stood before each teleport or death for /back, and also holds the random-teleport settings and
 * the search that /rtp calls.
 */
package com.yourname.essentials999;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Shared state lives in the fields below; nested classes reach it either as inner classes
 * (PlayerHomes, HomeCommandExecutor) or through the plugin reference they are given.
 */
public class Essentials999 extends JavaPlugin {

    /**
     * Homes per player UUID; an entry is created on first /sethome or by loadHomes and is not
     * removed here, even when its last home is deleted.
     */
    private final Map<UUID, PlayerHomes> playerHomes = new ConcurrentHashMap<>();
    /**
     * Return point for /back per player, written by the teleport and death listeners and by
     * teleportPlayerSafe; it is kept only in memory, so it starts empty after a restart.
     */
    private final Map<UUID, Location> lastLocations = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of each player's last accepted /warp; a missing entry reads as 0, so a
     * first warp is not held back.
     */
    private final Map<UUID, Long> warpCooldowns = new ConcurrentHashMap<>();
    /**
     * Pending teleport requests keyed by the player who must answer, mapping to the player who
     * asked; there is one slot per target, so a newer request from anyone replaces the older one.
     */
    private final Map<UUID, UUID> tpRequests = new ConcurrentHashMap<>();
    /** The players in tpRequests whose pending request came from /tpahere. */
    private final Set<UUID> tpHereRequests = ConcurrentHashMap.newKeySet();
    /**
     * Last request each player turned down, target to requester; cleared whenever a new request
     * reaches that target.
     */
    private final Map<UUID, UUID> tpDenied = new ConcurrentHashMap<>();

    private File homesFile;
    private YamlConfiguration homesConfig;
    private WarpsManager warpsManager;
    private PlayerEventListener playerEventListener;

    /**
     * Read once during onEnable from config.yml; nothing in this class reads them again
     * afterwards.
     */
    private int maxHomes;
    private boolean teleportSafety;
    private int warpCooldownSeconds;
    /**
     * Spawn location per world, keyed by lower-case world name so lookups do not depend on how the
     * name is cased.
     */
    private final Map<String, Location> spawnPoints = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Order matters: setupConfigs creates the data folder and homes.yml that loadHomes reads,
        // and the config values must be set before commands use maxHomes or the warp cooldown.
        setupConfigs();
        loadConfigValues();
        loadHomes();
        // WarpsManager opens or creates warps.yml itself, so it is built after setupConfigs has
        // made the data folder.
        warpsManager = new WarpsManager(this);
        warpsManager.loadWarps();
        registerCommands();
        // The listener's RTP settings are loaded before it is registered; /rtp reads them through
        // this field.
        playerEventListener = new PlayerEventListener(this);
        playerEventListener.loadRTPConfig();
        getServer().getPluginManager().registerEvents(playerEventListener, this);
        getLogger().info(ChatColor.GREEN + "Essentials999 v1.0.4 enabled!");
    }

    @Override
    public void onDisable() {
        // Saved on this thread: a disabled plug-in may not schedule tasks.
        saveHomes();
        // Calls the synchronous saveWarps directly; the outer class may use the nested class's
        // private method.
        warpsManager.saveWarps();
        getLogger().info(ChatColor.RED + "Essentials999 v1.0.4 disabled!");
    }

    private void setupConfigs() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        // Copies the bundled config.yml only when none exists yet, so a server's own edits are
        // kept.
        saveDefaultConfig();
        homesFile = new File(getDataFolder(), "homes.yml");
        // An empty homes.yml is created so there is a file to load; if creation fails the error is
        // only logged and loading carries on.
        if (!homesFile.exists()) {
            try {
                homesFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Failed to create homes.yml: " + e.getMessage());
            }
        }
        homesConfig = YamlConfiguration.loadConfiguration(homesFile);
    }

    private void loadConfigValues() {
        // Fallbacks when a key is missing: 5 homes, safety check on, a 10-second warp cooldown.
        maxHomes = getConfig().getInt("max-homes", 5);
        teleportSafety = getConfig().getBoolean("safe-teleport", true);
        warpCooldownSeconds = getConfig().getInt("warp-cooldown", 10);

        // Each child of "spawn" is a world name holding a serialized Location; entries that do not
        // come back as a Location are skipped, and names are lower-cased to match
        // getSpawnForWorld.
        if (getConfig().isConfigurationSection("spawn")) {
            for (String worldName : getConfig().getConfigurationSection("spawn").getKeys(false)) {
                Location loc = getConfig().getLocation("spawn." + worldName);
                if (loc != null) {
                    spawnPoints.put(worldName.toLowerCase(), loc);
                }
            }
        }
    }

    /**
     * homes.yml is laid out as players.<uuid>.<home name> holding a Location; each player's
     * section is parsed by PlayerHomes.loadFromConfig.
     */
    private void loadHomes() {
        if (!homesConfig.contains("players")) return;
        for (String uuidStr : homesConfig.getConfigurationSection("players").getKeys(false)) {
            // A key that is not a valid UUID is logged and skipped, so one bad entry does not stop
            // the rest from loading.
            try {
                UUID uuid = UUID.fromString(uuidStr);
                PlayerHomes homes = new PlayerHomes(uuid);
                homes.loadFromConfig(homesConfig);
                playerHomes.put(uuid, homes);
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid UUID in homes.yml: " + uuidStr);
            }
        }
    }

    /**
     * Runs saveHomes on a Bukkit worker thread so the file write does not hold up the main thread;
     * called after each successful /sethome and /delhome.
     */
    public void saveHomesAsync() {
        new BukkitRunnable() {
            @Override
            public void run() {
                saveHomes();
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Synchronized on the plugin so two overlapping async saves cannot interleave their rewrites
     * of homesConfig. Clearing "players" first makes homes deleted in memory disappear from the
     * file instead of lingering from the last load.
     */
    private synchronized void saveHomes() {
        homesConfig.set("players", null);
        playerHomes.forEach((uuid, homes) -> homes.saveToConfig(homesConfig));
        try {
            homesConfig.save(homesFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save homes.yml: " + e.getMessage());
        }
    }

    /**
     * Returns null when no spawn has been set for that world.
     */
    public Location getSpawnForWorld(String worldName) {
        return spawnPoints.get(worldName.toLowerCase());
    }

    /**
     * Updates the map and config.yml together, then writes config.yml at once on the calling
     * thread.
     */
    public void setSpawnForWorld(String worldName, Location location) {
        spawnPoints.put(worldName.toLowerCase(), location);
        getConfig().set("spawn." + worldName.toLowerCase(), location);
        saveConfig();
    }

    /**
     * All commands share one executor instance, which dispatches on the command name.
     */
    private void registerCommands() {
        HomeCommandExecutor executor = new HomeCommandExecutor(this);
        registerCommand("sethome", executor);
        registerCommand("rtp", executor);
        registerCommand("delhome", executor);
        registerCommand("home", executor);
        registerCommand("homes", executor);
        registerCommand("back", executor);
        registerCommand("setspawn", executor);
        registerCommand("spawn", executor);
        registerCommand("setwarp", executor);
        registerCommand("delwarp", executor);
        registerCommand("warp", executor);
        registerCommand("warps", executor);
        
        // /tpask-related commands
        registerCommand("tpask", executor);
        registerCommand("tpahere", executor);
        registerCommand("tpaccept", executor);
        registerCommand("tpdeny", executor);
    }

    /**
     * getCommand returns null for a name missing from plugin.yml; requireNonNull turns that into a
     * NullPointerException, which aborts onEnable instead of leaving the command unbound.
     */
    private void registerCommand(String name, HomeCommandExecutor executor) {
        Objects.requireNonNull(getCommand(name)).setExecutor(executor);
        Objects.requireNonNull(getCommand(name)).setTabCompleter(executor);
    }

    /**
     * Homes of one player, stored under lower-cased names so "Base" and "base" are the same home;
     * it is an inner class so setHome can read the outer maxHomes.
     */
    public class PlayerHomes {
        private final Map<String, Location> homes = new ConcurrentHashMap<>();
        private final UUID playerId;

        public PlayerHomes(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * Overwriting an existing name is always allowed; only a new name counts against the
         * limit. With maxHomes 5 and five homes set, setHome("Base") succeeds when "base" exists,
         * while setHome("cabin") returns false.
         */
        public boolean setHome(String name, Location location) {
            if (homes.size() >= Essentials999.this.maxHomes && !homes.containsKey(name.toLowerCase())) {
                return false;
            }
            homes.put(name.toLowerCase(), location);
            return true;
        }

        public Location getHome(String name) {
            return homes.get(name.toLowerCase());
        }

        public boolean deleteHome(String name) {
            // True only when a home of that name existed and was removed.
            return homes.remove(name.toLowerCase()) != null;
        }

        /**
         * Returns the live key view of the map, not a copy, so later changes show through it.
         */
        public Set<String> getHomeNames() {
            return homes.keySet();
        }

        /**
         * Reads players.<playerId>.<name> entries with names lower-cased; the maxHomes limit is
         * not applied here, so a file can load more homes than setHome would accept.
         */
        public void loadFromConfig(YamlConfiguration config) {
            String path = "players." + playerId;
            if (config.isConfigurationSection(path)) {
                for (String homeName : config.getConfigurationSection(path).getKeys(false)) {
                    Location loc = config.getLocation(path + "." + homeName);
                    if (loc != null) {
                        homes.put(homeName.toLowerCase(), loc);
                    }
                }
            }
        }

        /**
         * Writes each home under players.<playerId>; saveHomes clears the section beforehand so
         * removed homes drop out of the file.
         */
        public void saveToConfig(YamlConfiguration config) {
            String path = "players." + playerId;
            homes.forEach((name, loc) -> config.set(path + "." + name, loc));
        }
    }

    /**
     * Server-wide warps backed by warps.yml, laid out as warps.<name> holding a Location; names
     * are lower-cased on every access.
     */
    public static class WarpsManager {
        private final Essentials999 plugin;
        private final Map<String, Location> warps = new ConcurrentHashMap<>();
        private File warpsFile;
        private YamlConfiguration warpsConfig;

        /**
         * Creates an empty warps.yml if none exists and loads it; loadWarps must then be called to
         * fill the map.
         */
        public WarpsManager(Essentials999 plugin) {
            this.plugin = plugin;
            this.warpsFile = new File(plugin.getDataFolder(), "warps.yml");
            if (!warpsFile.exists()) {
                try {
                    warpsFile.createNewFile();
                } catch (IOException e) {
                    plugin.getLogger().severe("Failed to create warps.yml: " + e.getMessage());
                }
            }
            this.warpsConfig = YamlConfiguration.loadConfiguration(warpsFile);
        }

        public void loadWarps() {
            // Returns at once when the file has no warps section, as on a first start.
            if (!warpsConfig.contains("warps")) return;
            for (String warpName : warpsConfig.getConfigurationSection("warps").getKeys(false)) {
                Location loc = warpsConfig.getLocation("warps." + warpName);
                if (loc != null) {
                    warps.put(warpName.toLowerCase(), loc);
                }
            }
        }

        /**
         * Runs saveWarps on a worker thread; setWarp calls it on every call, deleteWarp only when
         * it removed something.
         */
        public void saveWarpsAsync() {
            new BukkitRunnable() {
                @Override
                public void run() {
                    saveWarps();
                }
            }.runTaskAsynchronously(plugin);
        }

        /**
         * Synchronized on this manager so overlapping async saves do not interleave; the section
         * is cleared first so deleted warps leave the file too.
         */
        private synchronized void saveWarps() {
            warpsConfig.set("warps", null);
            warps.forEach((name, loc) -> warpsConfig.set("warps." + name, loc));
            try {
                warpsConfig.save(warpsFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to save warps.yml: " + e.getMessage());
            }
        }

        /**
         * Replaces any warp of the same name without asking; the result is always true.
         */
        public boolean setWarp(String name, Location location) {
            warps.put(name.toLowerCase(), location);
            saveWarpsAsync();
            return true;
        }

        /**
         * Saves only when something was actually removed; returns false for an unknown name.
         */
        public boolean deleteWarp(String name) {
            if (warps.remove(name.toLowerCase()) != null) {
                saveWarpsAsync();
                return true;
            }
            return false;
        }

        public Location getWarp(String name) {
            return warps.get(name.toLowerCase());
        }

        public Set<String> getWarpNames() {
            return warps.keySet();
        }
    }

    /**
     * Handles and tab-completes the plug-in's commands. Each handler checks its own
     * essentials999.<command> permission, answers the player in chat and returns true, so Bukkit
     * does not print the usage text for a known command.
     */
    private class HomeCommandExecutor implements CommandExecutor, TabCompleter {
        private final Essentials999 plugin;

        public HomeCommandExecutor(Essentials999 plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            // Any sender that is not a player is turned away here, so every handler below can take
            // a Player.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Only players can use this command.");
                return true;
            }

            String cmdName = cmd.getName().toLowerCase();
            // cmd.getName() is the declared command name, so an alias still reaches its handler;
            // false for an unknown name lets Bukkit show the usage line.
            return switch (cmdName) {
                case "sethome" -> setHomeCommand(player, args);
                case "rtp" -> rtpCommand(player);
                case "delhome" -> deleteHomeCommand(player, args);
                case "home" -> homeCommand(player, args);
                case "homes" -> listHomesCommand(player);
                case "back" -> backCommand(player);
                case "setspawn" -> setSpawnCommand(player);
                case "spawn" -> spawnCommand(player);
                case "setwarp" -> setWarpCommand(player, args);
                case "delwarp" -> deleteWarpCommand(player, args);
                case "warp" -> warpCommand(player, args);
                case "warps" -> listWarpsCommand(player);
                case "tpask" -> tpAskCommand(player, args);
                case "tpahere" -> tpHereCommand(player, args);
                case "tpaccept" -> tpAcceptCommand(player);
                case "tpdeny" -> tpDenyCommand(player);
                default -> false;
            };
        }

        /**
         * Completes only the first argument: the player's home names for /home and /delhome, warp
         * names for /warp and /delwarp, and other online players' names for /tpask and /tpahere.
         * Every other case, including a player with no homes entry, ends in an empty list because
         * arrow cases do not fall through.
         */
        @Override
        public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
            if (!(sender instanceof Player player)) {
                return Collections.emptyList();
            }

            String cmdName = cmd.getName().toLowerCase();
            switch (cmdName) {
                case "home", "delhome" -> {
                    if (args.length == 1) {
                        PlayerHomes homes = plugin.playerHomes.get(player.getUniqueId());
                        if (homes != null) {
                            return filterStartingWith(homes.getHomeNames(), args[0]);
                        }
                    }
                }
                case "warp", "delwarp" -> {
                    if (args.length == 1) {
                        return filterStartingWith(plugin.warpsManager.getWarpNames(), args[0]);
                    }
                }
                case "tpask", "tpahere" -> {
                    if (args.length == 1) {
                        List<String> onlineNames = new ArrayList<>();
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            if (!p.equals(player)) {
                                onlineNames.add(p.getName());
                            }
                        }
                        return filterStartingWith(onlineNames, args[0]);
                    }
                }
            }
            return Collections.emptyList();
        }

        /**
         * Case-insensitive prefix match that keeps each option's own spelling; the prefix "Ba"
         * keeps "base" and "BAY", and an empty prefix keeps every option.
         */
        private List<String> filterStartingWith(Collection<String> options, String prefix) {
            List<String> result = new ArrayList<>();
            String lowerPrefix = prefix.toLowerCase();
            for (String option : options) {
                if (option.toLowerCase().startsWith(lowerPrefix)) {
                    result.add(option);
                }
            }
            return result;
        }

        private boolean setHomeCommand(Player player, String[] args) {
            if (!player.hasPermission("essentials999.sethome")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                player.sendMessage(ChatColor.RED + "Usage: /sethome <name>");
                return true;
            }
            String homeName = args[0];
            // A dot would split the name into nested sections of homes.yml, and the home would not load.
            if (homeName.contains(".")) {
                player.sendMessage(ChatColor.RED + "Home names cannot contain '.'.");
                return true;
            }
            // computeIfAbsent creates the player's entry on first use, so later commands find it
            // in playerHomes.
            PlayerHomes homes = plugin.playerHomes.computeIfAbsent(player.getUniqueId(), k -> new PlayerHomes(player.getUniqueId()));
            // False means a new name hit the limit; nothing is changed or saved in that case.
            if (!homes.setHome(homeName, player.getLocation())) {
                player.sendMessage(ChatColor.RED + String.format("You've reached your home limit (%d). Delete another home first.", plugin.maxHomes));
                return true;
            }
            player.sendMessage(ChatColor.GREEN + "Home '" + homeName + "' set successfully!");
            // Schedules a rewrite of the whole homes file, not only this player's section.
            plugin.saveHomesAsync();
            return true;
        }

        private boolean rtpCommand(Player player) {
            if (!player.hasPermission("essentials999.rtp")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            // The listener owns the RTP settings and cooldowns; this method reads its private
            // fields directly.
            PlayerEventListener rtp = plugin.playerEventListener;
            World world = player.getWorld();
            // Settings under "worlds" are found by the world's exact name, else the global ones apply.
            PlayerEventListener.RTPConfigData settings = rtp.rtpWorldConfigs.getOrDefault(world.getName(), rtp.globalRtpDefaults);
            // Refused when the world is listed in disabled-worlds, when the chosen settings are
            // disabled, or when a Nether or End world's settings do not allow it.
            if (rtp.rtpDisabledWorlds.contains(world.getName()) || !settings.enabled
                    || (world.getEnvironment() == World.Environment.NETHER && !settings.allowNether)
                    || (world.getEnvironment() == World.Environment.THE_END && !settings.allowEnd)) {
                player.sendMessage(ChatColor.RED + "Random teleport is disabled in this world.");
                return true;
            }

            // A player with no entry counts from 0, so a first /rtp is not held back. Example:
            // cooldown 60 s and last use 45 s ago give elapsed 45000 and 15 seconds left; the
            // division truncates, so 14.9 s left shows as 14.
            long elapsed = System.currentTimeMillis() - rtp.rtpCooldowns.getOrDefault(player.getUniqueId(), 0L);
            // Multiplying by 1000L widens to long first, so a large second count does not overflow
            // int.
            long cooldownMillis = settings.cooldownSeconds * 1000L;
            if (elapsed < cooldownMillis) {
                long timeLeft = (cooldownMillis - elapsed) / 1000;
                player.sendMessage(ChatColor.RED + "You must wait " + timeLeft + " seconds before using /rtp again.");
                return true;
            }

            // The search runs on the main thread and reads blocks in up to maxAttempts random
            // columns; null means every attempt was rejected.
            Location target = rtp.findSafeLocation(player.getLocation(), world, settings);
            if (target == null) {
                player.sendMessage(ChatColor.RED + "Could not find a safe location. Try again.");
                return true;
            }
            // findSafeLocation has already centred and checked the spot, so teleportPlayerSafe,
            // which would shift it another half block, is not used.
            rtp.rtpCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            // Teleports directly, so the safe-teleport switch and the lastLocations write of
            // teleportPlayerSafe are not involved; the teleport listener still records the
            // starting point for /back.
            player.teleport(target);
            player.sendMessage(ChatColor.GREEN + "Teleported to a random location at " + target.getBlockX() + ", " + target.getBlockY() + ", " + target.getBlockZ() + "!");
            return true;
        }

        private boolean deleteHomeCommand(Player player, String[] args) {
            if (!player.hasPermission("essentials999.delhome")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                player.sendMessage(ChatColor.RED + "Usage: /delhome <name>");
                return true;
            }
            String homeName = args[0];
            PlayerHomes homes = plugin.playerHomes.get(player.getUniqueId());
            // A player who never set a home has no entry, which is reported the same way as an
            // unknown home name.
            if (homes == null || !homes.deleteHome(homeName)) {
                player.sendMessage(ChatColor.RED + "Home '" + homeName + "' doesn't exist.");
                return true;
            }
            player.sendMessage(ChatColor.GREEN + "Home '" + homeName + "' deleted successfully!");
            plugin.saveHomesAsync();
            return true;
        }

        private boolean homeCommand(Player player, String[] args) {
            if (!player.hasPermission("essentials999.home")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                player.sendMessage(ChatColor.RED + "Usage: /home <name>");
                return true;
            }
            String homeName = args[0];
            PlayerHomes homes = plugin.playerHomes.get(player.getUniqueId());
            Location homeLoc = (homes != null) ? homes.getHome(homeName) : null;
            if (homeLoc == null) {
                player.sendMessage(ChatColor.RED + "Home '" + homeName + "' doesn't exist.");
                return true;
            }
            // The teleport runs a tick later; the success or failure message comes from that task.
            teleportPlayerSafe(player, homeLoc, "home '" + homeName + "'");
            return true;
        }

        private boolean listHomesCommand(Player player) {
            if (!player.hasPermission("essentials999.homes")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            PlayerHomes homes = plugin.playerHomes.get(player.getUniqueId());
            // An entry left empty after deletions is treated the same as having no homes.
            if (homes == null || homes.getHomeNames().isEmpty()) {
                player.sendMessage(ChatColor.RED + "You don't have any homes.");
                return true;
            }
            // Names appear lower-cased, as stored, in the map's iteration order, which is not
            // sorted.
            player.sendMessage(ChatColor.YELLOW + "Your homes: " + String.join(", ", homes.getHomeNames()));
            return true;
        }

        private boolean backCommand(Player player) {
            if (!player.hasPermission("essentials999.back")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            // Filled by teleports, deaths and teleportPlayerSafe; /back is itself a teleport, so
            // afterwards the point is where the player stood, and a second /back returns there.
            Location lastLocation = plugin.lastLocations.get(player.getUniqueId());
            if (lastLocation == null) {
                player.sendMessage(ChatColor.RED + "No previous location found.");
                return true;
            }
            teleportPlayerSafe(player, lastLocation, "last location");
            return true;
        }

        private boolean setSpawnCommand(Player player) {
            if (!player.hasPermission("essentials999.setspawn")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            Location loc = player.getLocation();
            // Lower-cased here and again inside setSpawnForWorld, so the stored key and the
            // message both use lower case.
            String worldName = loc.getWorld().getName().toLowerCase();
            plugin.setSpawnForWorld(worldName, loc);
            player.sendMessage(ChatColor.GREEN + "Spawn point set for world '" + worldName + "' successfully!");
            return true;
        }

        private boolean spawnCommand(Player player) {
            if (!player.hasPermission("essentials999.spawn")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            String worldName = player.getWorld().getName().toLowerCase();
            // Each world has its own spawn; a player in a world without one gets an error rather
            // than being sent to another world.
            Location spawnLoc = plugin.getSpawnForWorld(worldName);
            if (spawnLoc == null) {
                player.sendMessage(ChatColor.RED + "Spawn point has not been set for this world.");
                return true;
            }
            teleportPlayerSafe(player, spawnLoc, "spawn");
            return true;
        }

        private boolean setWarpCommand(Player player, String[] args) {
            if (!player.hasPermission("essentials999.setwarp")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                player.sendMessage(ChatColor.RED + "Usage: /setwarp <name>");
                return true;
            }
            String warpName = args[0];
            // A dot would split the name into nested sections of warps.yml, and the warp would not load.
            if (warpName.contains(".")) {
                player.sendMessage(ChatColor.RED + "Warp names cannot contain '.'.");
                return true;
            }
            Location loc = player.getLocation();
            // setWarp schedules its own async save, so nothing more is needed here.
            plugin.warpsManager.setWarp(warpName, loc);
            player.sendMessage(ChatColor.GREEN + "Warp '" + warpName + "' set successfully!");
            return true;
        }

        private boolean deleteWarpCommand(Player player, String[] args) {
            if (!player.hasPermission("essentials999.delwarp")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                player.sendMessage(ChatColor.RED + "Usage: /delwarp <name>");
                return true;
            }
            String warpName = args[0];
            if (!plugin.warpsManager.deleteWarp(warpName)) {
                player.sendMessage(ChatColor.RED + "Warp '" + warpName + "' doesn't exist.");
                return true;
            }
            player.sendMessage(ChatColor.GREEN + "Warp '" + warpName + "' deleted successfully!");
            return true;
        }

        private boolean warpCommand(Player player, String[] args) {
            if (!player.hasPermission("essentials999.warp")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                player.sendMessage(ChatColor.RED + "Usage: /warp <name>");
                return true;
            }
            String warpName = args[0];
            Location warpLoc = plugin.warpsManager.getWarp(warpName);
            if (warpLoc == null) {
                player.sendMessage(ChatColor.RED + "Warp '" + warpName + "' doesn't exist.");
                return true;
            }

            // Example: with the default 10-second cooldown and a last warp 4 s ago, elapsed is
            // 4000 of 10000 and 6 seconds are shown.
            long lastWarpTime = warpCooldowns.getOrDefault(player.getUniqueId(), 0L);
            long now = System.currentTimeMillis();
            long elapsed = now - lastWarpTime;
            long cooldownMillis = plugin.warpCooldownSeconds * 1000L;

            if (elapsed < cooldownMillis) {
                long timeLeft = (cooldownMillis - elapsed) / 1000;
                player.sendMessage(ChatColor.RED + "You must wait " + timeLeft + " seconds before warping again.");
                return true;
            }

            // The stamp is written before the deferred teleport runs, so the cooldown applies even
            // if that task then refuses an unsafe spot.
            warpCooldowns.put(player.getUniqueId(), now);
            teleportPlayerSafe(player, warpLoc, "warp '" + warpName + "'");
            return true;
        }

        private boolean listWarpsCommand(Player player) {
            if (!player.hasPermission("essentials999.warps")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            // Warps are shared by all players, so everyone sees the same list.
            Set<String> warps = plugin.warpsManager.getWarpNames();
            if (warps.isEmpty()) {
                player.sendMessage(ChatColor.RED + "No warps have been set.");
                return true;
            }
            player.sendMessage(ChatColor.YELLOW + "Available warps: " + String.join(", ", warps));
            return true;
        }

        // ===============================
        // ------ /tpask-related cmds ------
        // ===============================

        private boolean tpAskCommand(Player player, String[] args) {
            // Checks run in order: permission, an argument, an online player with that exact name,
            // then not the sender.
            if (!player.hasPermission("essentials999.tpask")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                player.sendMessage(ChatColor.RED + "Usage: /tpask <playername>");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }
            if (target.equals(player)) {
                player.sendMessage(ChatColor.RED + "You cannot send a teleport request to yourself.");
                return true;
            }

            // Overwrites any request the target had pending and drops a /tpahere mark left by an
            // earlier request, so accepting moves this requester to the target.
            tpRequests.put(target.getUniqueId(), player.getUniqueId());
            tpHereRequests.remove(target.getUniqueId());
            // Clearing the denial record lets a new request from the same player be accepted.
            tpDenied.remove(target.getUniqueId());
            target.sendMessage(ChatColor.YELLOW + player.getName() + " has requested to teleport to you. Use /tpaccept to accept or /tpdeny to deny.");
            player.sendMessage(ChatColor.GREEN + "Teleport request sent to " + target.getName() + ".");
            return true;
        }

        /**
         * Same checks as tpAskCommand; only the stored direction differs.
         */
        private boolean tpHereCommand(Player player, String[] args) {
            if (!player.hasPermission("essentials999.tpahere")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                player.sendMessage(ChatColor.RED + "Usage: /tpahere <playername>");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }
            if (target.equals(player)) {
                player.sendMessage(ChatColor.RED + "You cannot send a teleport request to yourself.");
                return true;
            }

            // Stored in the same map as /tpask, and marked so that tpaccept moves the target to
            // the requester instead.
            tpRequests.put(target.getUniqueId(), player.getUniqueId());
            tpHereRequests.add(target.getUniqueId());
            tpDenied.remove(target.getUniqueId());
            target.sendMessage(ChatColor.YELLOW + player.getName() + " has requested you to teleport to them. Use /tpaccept to accept or /tpdeny to deny.");
            player.sendMessage(ChatColor.GREEN + "Teleport request sent to " + target.getName() + ".");
            return true;
        }

        /**
         * Answers the pending request: moves the requester to this player for /tpask, or this
         * player to the requester for /tpahere.
         */
        private boolean tpAcceptCommand(Player player) {
            if (!player.hasPermission("essentials999.tpaccept")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }

            // 1) Lấy request
            UUID requesterId = tpRequests.remove(player.getUniqueId());
            // Both entries are removed before any check, so the request is used up even when
            // accepting then fails because the requester has left; the mark is cleared whether or
            // not a request existed.
            boolean toRequester = tpHereRequests.remove(player.getUniqueId());
            if (requesterId == null) {
                player.sendMessage(ChatColor.RED + "You have no pending teleport requests.");
                return true;
            }

            // 2) Kiểm tra nếu request này đã bị từ chối
            if (tpDenied.containsKey(player.getUniqueId()) &&
                tpDenied.get(player.getUniqueId()).equals(requesterId)) {
                // Reached only while tpDenied still pairs this player with the same requester; the
                // record is cleared here so it cannot block a second time.
                player.sendMessage(ChatColor.RED + "You have denied this teleport request.");
                tpDenied.remove(player.getUniqueId());
                return true;
            }

            // By this point the request is already gone, so a requester who has left needs a fresh
            // request after rejoining.
            Player requester = Bukkit.getPlayer(requesterId);
            if (requester == null || !requester.isOnline()) {
                player.sendMessage(ChatColor.RED + "The player who requested to teleport is no longer online.");
                return true;
            }

            // Teleport
            if (toRequester) {
                // /tpahere case: the accepting player goes to the requester's current position,
                // not where the request was sent from.
                player.teleport(requester.getLocation());
                player.sendMessage(ChatColor.GREEN + "You have been teleported to " + requester.getName() + "!");
                requester.sendMessage(ChatColor.GREEN + player.getName() + " has accepted your request and was teleported to you!");
                return true;
            }
            // /tpask case: the requester goes to the accepting player's current spot. Both
            // directions call teleport directly, without the safety check or the half-block shift
            // of teleportPlayerSafe.
            requester.teleport(player.getLocation());
            requester.sendMessage(ChatColor.GREEN + "You have been teleported to " + player.getName() + "!");
            player.sendMessage(ChatColor.GREEN + "You have accepted the teleport request from " + requester.getName() + "!");
            return true;
        }

        /**
         * Consumes the pending request just as accepting does, then remembers whom this player
         * denied.
         */
        private boolean tpDenyCommand(Player player) {
            if (!player.hasPermission("essentials999.tpdeny")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }

            UUID requesterId = tpRequests.remove(player.getUniqueId());
            if (requesterId == null) {
                player.sendMessage(ChatColor.RED + "You have no pending teleport requests.");
                return true;
            }

            // Đánh dấu request này đã bị từ chối
            tpDenied.put(player.getUniqueId(), requesterId);

            Player requester = Bukkit.getPlayer(requesterId);
            // The requester is told only if still online; the denial is stored either way.
            if (requester != null && requester.isOnline()) {
                requester.sendMessage(ChatColor.RED + player.getName() + " has denied your teleport request.");
            }

            player.sendMessage(ChatColor.GREEN + "Teleport request denied.");
            return true;
        }

        // =====================
        // ------ Hàm phụ ------
        // =====================

        private void teleportPlayerSafe(Player player, Location targetLoc, String destinationName) {
            // runTask defers the work to the next tick on the main thread, so the command returns
            // at once and the world is only touched from the main thread.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // A null world means the stored location cannot be used; the player is told
                    // and nothing else happens.
                    World world = targetLoc.getWorld();
                    if (world == null) {
                        player.sendMessage(ChatColor.RED + "Invalid world for teleport.");
                        return;
                    }

                    // Shifting right by 4 divides by 16 rounding down, which also gives the right
                    // chunk for negative coordinates: block 100 is in chunk 6, block -1 in chunk
                    // -1.
                    int chunkX = targetLoc.getBlockX() >> 4;
                    int chunkZ = targetLoc.getBlockZ() >> 4;
                    // The chunk is loaded before the safety check reads its blocks.
                    if (!world.isChunkLoaded(chunkX, chunkZ)) {
                        world.loadChunk(chunkX, chunkZ);
                    }

                    // Works on a copy, so the stored home, warp or spawn is not changed; the
                    // half-block offset is added to the exact coordinates that were saved.
                    Location safeLoc = targetLoc.clone().add(0.5, 0, 0.5);
                    // With safe-teleport turned off, any location is accepted.
                    if (plugin.teleportSafety && !isSafeLocation(safeLoc)) {
                        player.sendMessage(ChatColor.RED + "Cannot teleport to " + destinationName + " because the location is unsafe.");
                        return;
                    }

                    // Stores the point being left for /back before moving; the teleport listener
                    // writes the same kind of value when the teleport happens.
                    plugin.lastLocations.put(player.getUniqueId(), player.getLocation());
                    player.teleport(safeLoc);
                    player.sendMessage(ChatColor.GREEN + "Teleported to " + destinationName + "!");
                }
            }.runTask(plugin);
        }

        /**
         * Only the feet block and the block above it are tested, each for not being solid; the
         * block below is not looked at.
         */
        private boolean isSafeLocation(Location loc) {
            if (loc == null) return false;
            World world = loc.getWorld();
            if (world == null) return false;

            Location feet = loc.clone();
            Location head = loc.clone().add(0, 1, 0);
            return !feet.getBlock().getType().isSolid() && !head.getBlock().getType().isSolid();
        }
    }

    /**
     * Keeps lastLocations current for /back and holds everything /rtp needs: per-world settings,
     * block lists, cooldowns and the search itself.
     */
    public static class PlayerEventListener implements Listener {
        private final Essentials999 plugin;

        public PlayerEventListener(Essentials999 plugin) {
            this.plugin = plugin;
        }

        @EventHandler
        public void onPlayerTeleport(PlayerTeleportEvent event) {
            // getFrom is the position before the move, which is where /back should return; with
            // ignoreCancelled left false this runs for every player teleport, cancelled ones
            // included.
            plugin.lastLocations.put(event.getPlayer().getUniqueId(), event.getFrom());
        }

        @EventHandler
        public void onPlayerDeath(PlayerDeathEvent event) {
            // The death spot becomes the /back target, so a player can return to where they died.
            plugin.lastLocations.put(event.getEntity().getUniqueId(), event.getEntity().getLocation());
        }

        // -------------------------
        // RTP (Random Teleport) Feature
        // -------------------------

        private static class RTPConfigData {
            /**
             * Field defaults match the fallbacks in loadRTPConfig; minYLevel is the lowest y a
             * landing spot may have, and cooldownSeconds applies per player.
             */
            boolean enabled = true;
            int range = 1000;
            int maxAttempts = 15;
            int cooldownSeconds = 60;
            int minYLevel = 80;
            boolean checkCaves = true;
            boolean allowNether = false;
            boolean allowEnd = false;
        }

        /**
         * Settings per world, keyed by the world name exactly as written under "worlds"; a plain
         * HashMap, filled during onEnable.
         */
        private final Map<String, RTPConfigData> rtpWorldConfigs = new HashMap<>();
        /**
         * Blocks a player must not stand in, which are also refused as ground even when solid.
         */
        private final Set<Material> rtpUnsafeBlocks = new HashSet<>();
        /**
         * Blocks always accepted as ground, checked before the unsafe list.
         */
        private final Set<Material> rtpSolidBlocks = new HashSet<>();
        /**
         * Epoch milliseconds of each player's last successful /rtp.
         */
        private final Map<UUID, Long> rtpCooldowns = new ConcurrentHashMap<>();
        private Set<String> rtpDisabledWorlds = new HashSet<>();
        /**
         * Used for any world without its own entry; loadRTPConfig overwrites its fields in place.
         */
        private RTPConfigData globalRtpDefaults = new RTPConfigData();

        /** Load RTP settings from config.yml */
        public void loadRTPConfig() {
            // Global values come from top-level keys of config.yml and are read first, because
            // each per-world entry below falls back to them.
            FileConfiguration config = plugin.getConfig();
            globalRtpDefaults.range = config.getInt("range", 1000);
            globalRtpDefaults.maxAttempts = config.getInt("max-attempts", 15);
            globalRtpDefaults.cooldownSeconds = config.getInt("cooldown-seconds", 60);
            globalRtpDefaults.minYLevel = config.getInt("min-y-level", 80);
            globalRtpDefaults.checkCaves = config.getBoolean("check-caves", true);
            globalRtpDefaults.allowNether = config.getBoolean("allow-nether", false);
            globalRtpDefaults.allowEnd = config.getBoolean("allow-end", false);
            // These names are matched exactly, case included, against the world's name.
            rtpDisabledWorlds = new HashSet<>(config.getStringList("disabled-worlds"));

            // Cleared first so a second call replaces the earlier settings instead of adding to
            // them.
            rtpWorldConfigs.clear();
            ConfigurationSection worldsSec = config.getConfigurationSection("worlds");
            if (worldsSec != null) {
                for (String worldName : worldsSec.getKeys(false)) {
                    ConfigurationSection w = worldsSec.getConfigurationSection(worldName);
                    if (w == null) continue;
                    RTPConfigData data = new RTPConfigData();
                    // enabled falls back to true rather than to the global object, since no global
                    // enabled key is read.
                    data.enabled = w.getBoolean("enabled", true);
                    data.range = w.getInt("range", globalRtpDefaults.range);
                    data.maxAttempts = w.getInt("max-attempts", globalRtpDefaults.maxAttempts);
                    data.cooldownSeconds = w.getInt("cooldown-seconds", globalRtpDefaults.cooldownSeconds);
                    data.minYLevel = w.getInt("min-y-level", globalRtpDefaults.minYLevel);
                    data.checkCaves = w.getBoolean("check-caves", globalRtpDefaults.checkCaves);
                    data.allowNether = w.getBoolean("allow-nether", globalRtpDefaults.allowNether);
                    data.allowEnd = w.getBoolean("allow-end", globalRtpDefaults.allowEnd);
                    rtpWorldConfigs.put(worldName, data);
                }
            }

            // Some of these are solid, such as MAGMA_BLOCK and the leaves, and are refused as
            // ground; the rest, such as WATER and LAVA, are refused as places to stand.
            rtpUnsafeBlocks.clear();
            Collections.addAll(rtpUnsafeBlocks,
                Material.LAVA, Material.CACTUS, Material.FIRE, Material.SOUL_FIRE,
                Material.MAGMA_BLOCK, Material.SWEET_BERRY_BUSH, Material.COBWEB,
                Material.POWDER_SNOW, Material.WATER, Material.WHITE_CARPET,
                Material.OAK_LEAVES, Material.SPRUCE_LEAVES, Material.BIRCH_LEAVES,
                Material.JUNGLE_LEAVES, Material.ACACIA_LEAVES, Material.DARK_OAK_LEAVES
            );

            // Whitelist consulted ahead of the general solid-block rule in isSolidSafeGround.
            rtpSolidBlocks.clear();
            Collections.addAll(rtpSolidBlocks,
                Material.GRASS_BLOCK, Material.DIRT, Material.STONE, Material.SAND,
                Material.GRAVEL, Material.COBBLESTONE, Material.OAK_PLANKS,
                Material.BEDROCK, Material.NETHERRACK, Material.END_STONE,
                Material.TERRACOTTA, Material.CLAY, Material.DEEPSLATE,
                Material.SANDSTONE, Material.MYCELIUM, Material.PODZOL,
                Material.SOUL_SAND, Material.SOUL_SOIL, Material.BASALT,
                Material.BLACKSTONE, Material.POLISHED_BLACKSTONE,
                Material.QUARTZ_BLOCK, Material.OBSIDIAN, Material.COPPER_BLOCK,
                Material.ENCHANTING_TABLE, Material.BOOKSHELF
            );
        }

        /** Find a safe random location (or return null if fail) */
        public Location findSafeLocation(Location origin, World world, RTPConfigData config) {
            // Up to maxAttempts random columns around the origin are tried, each either rejected
            // with continue or returned; with maxAttempts 0 or less none are tried and null comes
            // back.
            ThreadLocalRandom random = ThreadLocalRandom.current();
            for (int attemptCount = 0; attemptCount < config.maxAttempts; attemptCount++) {
                // Angle and radius are drawn separately, so points gather toward the origin rather
                // than spreading evenly over the disc. Example: origin x 100, angle π/3, radius 10
                // gives cos 0.5 and x 105; sin gives 8.66, which the cast truncates to 8 added to
                // z.
                double randomAngle = random.nextDouble(0, 2 * Math.PI);
                // nextInt(range + 1) yields 0 to range inclusive, so the origin column itself can
                // be drawn.
                int randomRadius = random.nextInt(config.range + 1);
                int x = origin.getBlockX() + (int) (Math.cos(randomAngle) * randomRadius);
                int z = origin.getBlockZ() + (int) (Math.sin(randomAngle) * randomRadius);
                int y;

                // In the Nether the highest block is not used; y scans down from 120 to minYLevel
                // for solid ground with two safe blocks above it, and with minYLevel above 120 the
                // scan is empty and the attempt fails.
                if (world.getEnvironment() == World.Environment.NETHER) {
                    boolean foundSafe = false;
                    y = -1;
                    for (int scanY = 120; scanY >= config.minYLevel; scanY--) {
                        Block groundBlock = world.getBlockAt(x, scanY - 1, z);
                        if (isSolidSafeGround(groundBlock)) {
                            Block feetBlock = world.getBlockAt(x, scanY, z);
                            Block headBlock = world.getBlockAt(x, scanY + 1, z);
                            if (isSafeBlock(feetBlock.getType()) && isSafeBlock(headBlock.getType())) {
                                y = scanY;
                                foundSafe = true;
                                break;
                            }
                        }
                    }
                    if (!foundSafe) continue;
                } else {
                    y = world.getHighestBlockYAt(x, z) + 1;
                    // Starts one above the highest block, where feet would stand on it, and walks
                    // down until solid ground lies under y, stopping at minYLevel. If that start is
                    // already below minYLevel, the check that follows rejects this point.
                    while (y > config.minYLevel) {
                        Block ground = world.getBlockAt(x, y - 1, z);
                        if (isSolidSafeGround(ground)) break;
                        y--;
                    }
                    if (y < config.minYLevel) continue;
                    Block feet = world.getBlockAt(x, y, z);
                    Block head = world.getBlockAt(x, y + 1, z);
                    // Feet and head must both pass isSafeBlock, so water, lava or a solid block in
                    // either rejects the column.
                    if (!isSafeBlock(feet.getType()) || !isSafeBlock(head.getType())) continue;
                }

                // Centres on the block and lifts the position by 0.1 so the player lands just
                // above the ground block.
                Location loc = new Location(world, x + 0.5, y + 0.1, z + 0.5);
                // A spot counts as a cave when isCave finds a solid block within 10 above it and
                // another anywhere below it.
                if (config.checkCaves && isCave(loc, world)) continue;
                return loc;
            }
            return null;
        }

        /**
         * AIR passes outright; any other material must be non-solid and absent from the unsafe
         * list, so WATER, non-solid but listed, fails.
         */
        private boolean isSafeBlock(Material mat) {
            return mat == Material.AIR || (!mat.isSolid() && !rtpUnsafeBlocks.contains(mat));
        }

        /**
         * Whitelisted blocks pass at once; otherwise any solid block off the unsafe list counts,
         * so MAGMA_BLOCK, solid but listed, is refused.
         */
        private boolean isSolidSafeGround(Block block) {
            Material mat = block.getType();
            return rtpSolidBlocks.contains(mat) || (mat.isSolid() && !rtpUnsafeBlocks.contains(mat));
        }

        /**
         * The upward scan covers the 10 blocks above and stops at world.getMaxHeight(); the
         * downward scan runs to y 0.
         */
        private boolean isCave(Location loc, World world) {
            int x = loc.getBlockX();
            int y = loc.getBlockY();
            int z = loc.getBlockZ();
            boolean hasCeiling = false;
            boolean hasFloor = false;
            for (int up = y + 1; up <= y + 10; up++) {
                if (up >= world.getMaxHeight()) break;
                if (world.getBlockAt(x, up, z).getType().isSolid()) {
                    hasCeiling = true;
                    break;
                }
            }
            for (int down = y - 1; down >= 0; down--) {
                if (world.getBlockAt(x, down, z).getType().isSolid()) {
                    hasFloor = true;
                    break;
                }
            }
            return hasCeiling && hasFloor;
        }
    }
}
