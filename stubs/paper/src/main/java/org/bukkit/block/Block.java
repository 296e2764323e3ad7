// Stand-in for Paper's API (not Paper).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    void setBlockData(BlockData data, boolean applyPhysics);
}
