package com.galritra.corestructuresx.geometry;

/**
 * Immutable block coordinate, used both for schematic-local and world positions.
 */
public record BlockPos(int x, int y, int z) {
    public BlockPos add(BlockPos other) {
        return new BlockPos(x + other.x, y + other.y, z + other.z);
    }

    public BlockPos subtract(BlockPos other) {
        return new BlockPos(x - other.x, y - other.y, z - other.z);
    }

    public BlockPos multiply(int factor) {
        return new BlockPos(x * factor, y * factor, z * factor);
    }

    /**
     * Long arithmetic, so distances across a whole world cannot overflow. Callers compare it with
     * a squared radius and never need the square root.
     */
    public long squaredDistance(BlockPos other) {
        long dx = (long) x - other.x;
        long dy = (long) y - other.y;
        long dz = (long) z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The short "x,y,z" form that marker errors and validation issues print.
     */
    public String compact() {
        return x + "," + y + "," + z;
    }
}
