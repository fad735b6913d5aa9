// Stand-in for the Bukkit server API, written for this plug-in: no registry here serves the real one (see README).
package org.bukkit;

/** The block types the plug-in names, and AIR. */
public enum Material {
    AIR, WATER, LAVA, FIRE, SOUL_FIRE, COBWEB, SWEET_BERRY_BUSH, POWDER_SNOW,
    CACTUS, MAGMA_BLOCK, WHITE_CARPET,
    OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES,
    GRASS_BLOCK, DIRT, STONE, SAND, GRAVEL, COBBLESTONE, OAK_PLANKS, BEDROCK, NETHERRACK, END_STONE,
    TERRACOTTA, CLAY, DEEPSLATE, SANDSTONE, MYCELIUM, PODZOL, SOUL_SAND, SOUL_SOIL, BASALT,
    BLACKSTONE, POLISHED_BLACKSTONE, QUARTZ_BLOCK, OBSIDIAN, COPPER_BLOCK, ENCHANTING_TABLE, BOOKSHELF;

    /** The first eight constants are the ones a player can stand in. */
    public boolean isSolid() {
        return ordinal() > POWDER_SNOW.ordinal();
    }
}
