// Stand-in for WorldEdit's API (not WorldEdit): the blocks of a schematic, in the clipboard's own coordinates.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;

public interface Clipboard {
    Region getRegion();

    BlockVector3 getMinimumPoint();

    BlockVector3 getDimensions();

    /**
     * Where the paster stands relative to the blocks, as the schematic's Offset sets it.
     */
    BlockVector3 getOrigin();

    /**
     * Air outside the region, as in WorldEdit.
     */
    BaseBlock getFullBlock(BlockVector3 position);
}
