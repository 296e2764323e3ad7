/*
 * A command marker found in a schematic at a local position, with its group id, radius and
 * discovery order.
 */
package com.galritra.corestructuresx.schematic;

import com.galritra.corestructuresx.geometry.BlockPos;

public record ScannedCommand(BlockPos localPosition, String groupId, int proximityRadius, int discoveredOrder) {
}
