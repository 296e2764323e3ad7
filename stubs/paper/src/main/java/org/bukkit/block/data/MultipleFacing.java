// Stand-in for Paper's API (not Paper).
package org.bukkit.block.data;

import java.util.Set;

import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData {
    void setFace(BlockFace face, boolean has);

    Set<BlockFace> getFaces();

    Set<BlockFace> getAllowedFaces();
}
