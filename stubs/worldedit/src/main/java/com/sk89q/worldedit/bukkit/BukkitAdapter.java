// Stand-in for WorldEdit's API (not WorldEdit).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.block.BlockStateHolder;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;

/**
 * Turns a block state into Bukkit data through its state string.
 */
public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static BlockData adapt(BlockStateHolder<?> block) {
        return Bukkit.createBlockData(block.getAsString());
    }
}
