/*
 * A connector marker found while scanning. It records its local position, group id, sign facing,
 * target direction, replacement material, proximity radius and the order it was discovered in.
 */
package com.galritra.corestructuresx.schematic;

import com.galritra.corestructuresx.geometry.BlockPos;
import com.galritra.corestructuresx.geometry.CardinalDirection;

import org.bukkit.Material;

public record ScannedConnector(
        BlockPos localPosition,
        String groupId,
        CardinalDirection signFacing,
        CardinalDirection targetDirection,
        Material replacement,
        int proximityRadius,
        int discoveredOrder
) {
}
