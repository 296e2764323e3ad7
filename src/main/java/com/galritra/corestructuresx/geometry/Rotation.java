/*
 * Rotates local block positions about the vertical axis inside a footprint, so results stay
 * between zero and the rotated size minus one.
 */
package com.galritra.corestructuresx.geometry;

public enum Rotation {
    NONE(0),
    CLOCKWISE_90(1),
    CLOCKWISE_180(2),
    COUNTERCLOCKWISE_90(3);

    private final int quarterTurns;

    Rotation(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    public int quarterTurns() {
        return quarterTurns;
    }

    public static Rotation fromQuarterTurns(int quarterTurns) {
        // floorMod accepts any integer, so -1 and 7 both give COUNTERCLOCKWISE_90.
        return switch (Math.floorMod(quarterTurns, 4)) {
            case 0 -> NONE;
            case 1 -> CLOCKWISE_90;
            case 2 -> CLOCKWISE_180;
            default -> COUNTERCLOCKWISE_90;
        };
    }

    public BlockPos rotate(BlockPos local, BlockPos dimensions) {
        // Example: with size 5 by 3 (x by z), CLOCKWISE_90 sends local (0, y, 0) to (2, y, 0),
        // inside the rotated 3 by 5 footprint.
        int maxX = dimensions.x() - 1;
        int maxZ = dimensions.z() - 1;
        return switch (this) {
            case NONE -> local;
            case CLOCKWISE_90 -> new BlockPos(maxZ - local.z(), local.y(), local.x());
            case CLOCKWISE_180 -> new BlockPos(maxX - local.x(), local.y(), maxZ - local.z());
            case COUNTERCLOCKWISE_90 -> new BlockPos(local.z(), local.y(), maxX - local.x());
        };
    }

    public BlockPos rotatedDimensions(BlockPos dimensions) {
        return switch (this) {
            case NONE, CLOCKWISE_180 -> dimensions;
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> new BlockPos(dimensions.z(), dimensions.y(), dimensions.x());
        };
    }
}
