/*
 * Rotates Bukkit block states around the vertical axis by a Rotation, mapping horizontal faces
 * through CardinalDirection. rotate clones the state, then adjusts each directional aspect the
 * state implements in turn: facing, rotation, horizontal axis and the set of faces. Each face is
 * turned by rotateFace.
 */
package com.galritra.corestructuresx.schematic;

import com.galritra.corestructuresx.geometry.CardinalDirection;
import com.galritra.corestructuresx.geometry.Rotation;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Rotatable;

public final class BlockDataRotator {
    private BlockDataRotator() {
    }

    /**
     * Returns the very same instance for NONE; otherwise it returns a modified clone, so the
     * caller's state is never changed.
     */
    public static BlockData rotate(BlockData original, Rotation rotation) {
        if (rotation == Rotation.NONE) {
            return original;
        }
        BlockData data = original.clone();
        if (data instanceof Directional directional) {
            directional.setFacing(rotateFace(directional.getFacing(), rotation));
        }
        if (data instanceof Rotatable rotatable) {
            rotatable.setRotation(rotateFace(rotatable.getRotation(), rotation));
        }
        // Only quarter turns swap X and Z, and a half turn leaves the axis as it is. Y is never
        // touched, and the swap is skipped when the block does not allow the target axis.
        if (data instanceof Orientable orientable && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            if (orientable.getAxis() == Axis.X && orientable.getAxes().contains(Axis.Z)) {
                orientable.setAxis(Axis.Z);
            } else if (orientable.getAxis() == Axis.Z && orientable.getAxes().contains(Axis.X)) {
                orientable.setAxis(Axis.X);
            }
        }
        if (data instanceof MultipleFacing multipleFacing) {
            // The original faces are copied and all cleared in a first pass, then set rotated in a
            // second. Doing both in one pass could turn one face onto another's slot, and that
            // face would be wiped when the other is cleared later.
            Set<BlockFace> existing = new HashSet<>(multipleFacing.getFaces());
            for (BlockFace face : existing) {
                if (multipleFacing.getAllowedFaces().contains(face)) {
                    multipleFacing.setFace(face, false);
                }
            }
            for (BlockFace face : existing) {
                BlockFace rotated = rotateFace(face, rotation);
                if (multipleFacing.getAllowedFaces().contains(rotated)) {
                    multipleFacing.setFace(rotated, true);
                }
            }
        }
        return data;
    }

    public static BlockFace rotateFace(BlockFace face, Rotation rotation) {
        CardinalDirection direction = CardinalDirection.fromBlockFace(face).orElse(null);
        // Faces that map to no cardinal direction are returned unchanged.
        if (direction == null) {
            return face;
        }
        // floorMod keeps the index in 0..3 even when the sum is negative: ordinal 0 with -1 turns
        // gives 3, and ordinal 3 with 1 turn gives 0.
        int next = Math.floorMod(direction.ordinal() + rotation.quarterTurns(), 4);
        return CardinalDirection.values()[next].toBlockFace();
    }
}
