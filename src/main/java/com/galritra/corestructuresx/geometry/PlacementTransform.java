/*
 * Maps schematic-local positions into the world through a rotation and a paste corner.
 */
package com.galritra.corestructuresx.geometry;

public record PlacementTransform(BlockPos pasteMin, Rotation rotation, BlockPos dimensions) {
    public BlockPos transformLocal(BlockPos local) {
        return pasteMin.add(rotation.rotate(local, dimensions));
    }

    public static PlacementTransform alignOrigin(
            BlockPos targetWorldPosition,
            BlockPos localOrigin,
            BlockPos dimensions,
            Rotation rotation) {
        // The paste corner is chosen so that transformLocal(localOrigin) lands exactly on
        // targetWorldPosition.
        BlockPos rotatedOrigin = rotation.rotate(localOrigin, dimensions);
        return new PlacementTransform(targetWorldPosition.subtract(rotatedOrigin), rotation, dimensions);
    }

    public BoundingBox boundingBox() {
        // Uses rotated dimensions, since a quarter turn swaps width and depth.
        return BoundingBox.fromMinAndDimensions(pasteMin, rotation.rotatedDimensions(dimensions));
    }
}
