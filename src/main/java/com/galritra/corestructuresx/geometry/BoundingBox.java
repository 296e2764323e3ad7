package com.galritra.corestructuresx.geometry;

/**
 * Both corners are inclusive, so a single block has min equal to max.
 */
public record BoundingBox(BlockPos min, BlockPos max) {
    /**
     * A box of dimensions 3x1x2 at min (10,64,10) ends at (12,64,11).
     */
    public static BoundingBox fromMinAndDimensions(BlockPos min, BlockPos dimensions) {
        return new BoundingBox(min, min.add(dimensions).subtract(new BlockPos(1, 1, 1)));
    }

    /**
     * Grows the box by padding blocks on every side, so a padded box keeps that gap free.
     */
    public BoundingBox expand(int padding) {
        BlockPos grow = new BlockPos(padding, padding, padding);
        return new BoundingBox(min.subtract(grow), max.add(grow));
    }

    /**
     * Corners are inclusive, so boxes that share even one block intersect, while boxes side by
     * side (one ending at x 2, the other starting at x 3) do not.
     */
    public boolean intersects(BoundingBox other) {
        return min.x() <= other.max.x() && max.x() >= other.min.x()
                && min.y() <= other.max.y() && max.y() >= other.min.y()
                && min.z() <= other.max.z() && max.z() >= other.min.z();
    }
}
