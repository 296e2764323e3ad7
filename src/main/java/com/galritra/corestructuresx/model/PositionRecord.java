/*
 * Mutable integer block coordinate that converts to and from BlockPos one component at a time.
 */
package com.galritra.corestructuresx.model;

import com.galritra.corestructuresx.geometry.BlockPos;

public final class PositionRecord {
    public int x;
    public int y;
    public int z;

    /**
     * Coordinates default to 0, 0, 0.
     */
    public PositionRecord() {
    }

    public PositionRecord(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static PositionRecord from(BlockPos pos) {
        return new PositionRecord(pos.x(), pos.y(), pos.z());
    }

    public BlockPos toBlockPos() {
        return new BlockPos(x, y, z);
    }
}
