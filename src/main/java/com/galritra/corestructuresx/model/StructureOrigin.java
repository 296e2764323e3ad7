/*
 * Mutable origin block position and facing of a structure; StructureInstance reads x, y and z to
 * rank connectors by distance.
 */
package com.galritra.corestructuresx.model;

import com.galritra.corestructuresx.geometry.CardinalDirection;

public final class StructureOrigin {
    public int x;
    public int y;
    public int z;
    public CardinalDirection facing;

    public StructureOrigin() {
    }

    public StructureOrigin(int x, int y, int z, CardinalDirection facing) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.facing = facing;
    }
}
