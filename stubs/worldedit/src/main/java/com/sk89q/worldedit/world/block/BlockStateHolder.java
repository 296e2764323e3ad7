// Stand-in for WorldEdit's API (not WorldEdit).
package com.sk89q.worldedit.world.block;

public interface BlockStateHolder<B extends BlockStateHolder<B>> {
    BlockType getBlockType();

    /**
     * The state string, such as "minecraft:oak_wall_sign[facing=north]".
     */
    String getAsString();
}
