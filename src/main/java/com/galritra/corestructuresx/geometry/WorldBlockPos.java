/*
 * Pairs a world name with block coordinates; blockPos drops the name.
 */
package com.galritra.corestructuresx.geometry;

public record WorldBlockPos(String world, int x, int y, int z) {
    public BlockPos blockPos() {
        return new BlockPos(x, y, z);
    }
}
