// Stand-in for WorldEdit's API (not WorldEdit): iterates every block position of a region.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

public interface Region extends Iterable<BlockVector3> {
}
