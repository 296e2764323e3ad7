/*
 * Models the four horizontal directions with turns, block offsets, conversion to and from Bukkit
 * block faces, names and yaw, and the rotation needed to turn one facing into another.
 */
package com.galritra.corestructuresx.geometry;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.block.BlockFace;

public enum CardinalDirection {
    /**
     * Declaration order is clockwise; rotationFrom relies on the ordinals 0 to 3 following it.
     */
    NORTH,
    EAST,
    SOUTH,
    WEST;

    public CardinalDirection opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case EAST -> WEST;
            case SOUTH -> NORTH;
            case WEST -> EAST;
        };
    }

    public CardinalDirection left() {
        return switch (this) {
            case NORTH -> WEST;
            case EAST -> NORTH;
            case SOUTH -> EAST;
            case WEST -> SOUTH;
        };
    }

    public CardinalDirection right() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
        };
    }

    public BlockPos unitOffset() {
        return switch (this) {
            // North is negative z and east positive x, matching Minecraft's world axes.
            case NORTH -> new BlockPos(0, 0, -1);
            case EAST -> new BlockPos(1, 0, 0);
            case SOUTH -> new BlockPos(0, 0, 1);
            case WEST -> new BlockPos(-1, 0, 0);
        };
    }

    public BlockPos blockOffset(int blocks) {
        return unitOffset().multiply(blocks);
    }

    public Rotation rotationFrom(CardinalDirection nativeFacing) {
        // Counts clockwise quarter turns from the native facing: turning a NORTH-facing piece to
        // face WEST gives (3 - 0) mod 4 = 3, counterclockwise 90.
        int delta = Math.floorMod(this.ordinal() - nativeFacing.ordinal(), 4);
        return Rotation.fromQuarterTurns(delta);
    }

    public BlockFace toBlockFace() {
        return switch (this) {
            case NORTH -> BlockFace.NORTH;
            case EAST -> BlockFace.EAST;
            case SOUTH -> BlockFace.SOUTH;
            case WEST -> BlockFace.WEST;
        };
    }

    public static Optional<CardinalDirection> fromString(String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            // Accepts any case and surrounding spaces; an unknown name yields empty instead of an
            // exception.
            return Optional.of(valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static Optional<CardinalDirection> fromBlockFace(BlockFace face) {
        return switch (face) {
            case NORTH -> Optional.of(NORTH);
            case EAST -> Optional.of(EAST);
            case SOUTH -> Optional.of(SOUTH);
            case WEST -> Optional.of(WEST);
            // Up, down and diagonal faces have no horizontal match.
            default -> Optional.empty();
        };
    }

    /** Maps a yaw angle to a horizontal direction using 90° quadrants. */
    public static CardinalDirection fromYaw(float yaw) {
        // Yaw 0 maps to SOUTH and 90 to WEST; ties round up, so 45 gives WEST, and floorMod folds
        // negatives so -90 gives EAST.
        int quadrant = Math.floorMod(Math.round(yaw / 90.0f), 4);
        return switch (quadrant) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }
}
