// Stand-in console for a Bukkit server, written for this plug-in: no real server can be had here (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Loads the plug-in on the stand-in server, with its data in plugins/ under the working
 * directory, then reads one action a line from standard input (the README lists them), runs a
 * server tick after each and prints what every receiver was sent. At the end of the input it
 * disables the plug-in and waits for its saves.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server server = new Server(new File("."));
        server.loadPlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                act(server, line.strip().split("\\s+"), line.substring(line.indexOf('/') + 1));
            } catch (RuntimeException e) {
                System.out.println("Cannot do '" + line + "': " + e);
            }
            server.tick();
            List<CommandSender> receivers = new ArrayList<>(server.getOnlinePlayers());
            receivers.add(0, server.getConsoleSender());
            for (CommandSender receiver : receivers) {
                receiver.messages.forEach(message -> System.out.println(receiver.getName() + ": " + message.replaceAll("\u00a7.", "")));
                receiver.messages.clear();
            }
        }
        server.shutdown();
    }

    private static void act(Server server, String[] words, String commandLine) {
        switch (words[0]) {
            case "" -> { }
            case "join" -> server.join(words[1]);
            case "op" -> player(server, words[1]).setOp(true);
            case "console" -> server.dispatchCommand(server.getConsoleSender(), commandLine);
            case "where" -> System.out.println(words[1] + " is at " + player(server, words[1]).getLocation());
            case "setblock" -> server.getWorld(words[1]).getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Integer.parseInt(words[4])).setType(Material.valueOf(words[5].toUpperCase()));
            default -> {
                Player player = player(server, words[0]);
                switch (words[1]) {
                    case "tab" -> System.out.println(player.getName() + " tab: " + server.tabComplete(player, commandLine));
                    case "move" -> {
                        World world = server.getWorld(words[2]);
                        player.walkTo(new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
                    }
                    case "die" -> player.setHealth(0);
                    case "quit" -> server.quit(player);
                    default -> server.dispatchCommand(player, commandLine);
                }
            }
        }
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }
}
