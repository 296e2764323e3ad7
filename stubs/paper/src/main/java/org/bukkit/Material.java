// Stand-in for Paper's API (not Paper): the blocks of a plain structure pack, and one item.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR,
    CAVE_AIR,
    STONE,
    COBBLESTONE,
    DIRT,
    GRASS_BLOCK,
    STONE_BRICKS,
    OAK_PLANKS,
    OAK_LOG,
    OAK_STAIRS,
    OAK_FENCE,
    GLASS,
    GLASS_PANE,
    WHITE_WOOL,
    GOLD_BLOCK,
    TORCH,
    WALL_TORCH,
    OAK_SIGN,
    OAK_WALL_SIGN,
    DIAMOND(false);

    private final boolean block;

    Material() {
        this(true);
    }

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }

    /**
     * As in Paper: case, a "minecraft:" prefix and spaces are ignored; unknown names give null.
     */
    public static Material matchMaterial(String name) {
        String filtered = name.trim().toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) {
            filtered = filtered.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(filtered.replaceAll("\\s+", "_"));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
