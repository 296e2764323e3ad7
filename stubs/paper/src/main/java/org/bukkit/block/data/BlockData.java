// Stand-in for Paper's API (not Paper).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /**
     * The state string, such as "minecraft:oak_wall_sign[facing=north,waterlogged=false]".
     */
    String getAsString();

    BlockData clone();
}
