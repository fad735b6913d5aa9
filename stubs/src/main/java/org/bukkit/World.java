// Stand-in for the Bukkit server API, written for this plug-in: no registry here serves the real one (see README).
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

/**
 * An endless flat world: GRASS_BLOCK at y 100 over STONE, air above it up to the build limit.
 * Every block can be changed; changed blocks are kept in a map.
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final Map<List<Integer>, Material> changed = new ConcurrentHashMap<>();
    private final Set<List<Integer>> loadedChunks = ConcurrentHashMap.newKeySet();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        Material ground = y > 100 || y >= getMaxHeight() ? Material.AIR : y == 100 ? Material.GRASS_BLOCK : Material.STONE;
        return changed.getOrDefault(List.of(x, y, z), ground);
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(List.of(x, y, z), type);
    }

    /** The Y of the highest block that is not air. */
    public int getHighestBlockYAt(int x, int z) {
        int y = getMaxHeight() - 1;
        while (y > 0 && getType(x, y, z) == Material.AIR) {
            y--;
        }
        return y;
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loadedChunks.contains(List.of(chunkX, chunkZ));
    }

    public void loadChunk(int chunkX, int chunkZ) {
        loadedChunks.add(List.of(chunkX, chunkZ));
    }
}
