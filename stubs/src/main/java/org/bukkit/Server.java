// Stand-in for the Bukkit server, written for this plug-in: no registry here serves a real one (see README).
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The server's part: three flat worlds, the players online, the plug-in that plugin.yml names,
 * command dispatch, events and a scheduler. Its data lives under the folder it is given, in
 * plugins/NAME/.
 */
public class Server {
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender("CONSOLE", true);
    private final Queue<Runnable> nextTick = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new World("world_the_end", World.Environment.THE_END));
        Bukkit.setServer(this);
    }

    /** Loads the plug-in that plugin.yml on the class path names, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
                .forEach((name, command) -> commands.put(name, new Command(name, (String) command.get("usage"))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.getOrDefault("default", "op"))));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name));
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables the plug-in, then waits for its asynchronous tasks. */
    public void shutdown() throws InterruptedException {
        plugin.setEnabled(false);
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Command getPluginCommand(String name) {
        return commands.get(name);
    }

    /** "true", "false" or "op", as plugin.yml gives it; "op" for a permission it does not declare. */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player join(String name) {
        Player player = new Player(name, new Location(getWorld("world"), 0.5, 101, 0.5));
        players.put(name.toLowerCase(), player);
        return player;
    }

    public void quit(Player player) {
        players.remove(player.getName().toLowerCase());
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    /**
     * Runs a command line, without its slash, as the sender typed it. The sender is shown the
     * command's usage when its executor returns false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage());
        }
        return true;
    }

    /** The completions offered for the last word of a command line, without its slash. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void runOnNextTick(Runnable task) {
        nextTick.add(task);
    }

    public void runAsync(Runnable task) {
        async.execute(task);
    }

    /** One server tick: runs the tasks that were waiting for it. */
    public void tick() {
        for (int waiting = nextTick.size(); waiting > 0; waiting--) {
            nextTick.poll().run();
        }
    }
}
