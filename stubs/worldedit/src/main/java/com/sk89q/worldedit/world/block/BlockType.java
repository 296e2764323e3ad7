// Stand-in for WorldEdit's API (not WorldEdit).
package com.sk89q.worldedit.world.block;

public class BlockType {
    private final String id;

    BlockType(String id) {
        this.id = id;
    }

    /**
     * The namespaced id, such as "minecraft:oak_wall_sign".
     */
    public String id() {
        return id;
    }
}
