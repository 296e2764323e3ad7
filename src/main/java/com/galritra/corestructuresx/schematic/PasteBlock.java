/*
 * A block state paired with the world position it is placed at.
 */
package com.galritra.corestructuresx.schematic;

import com.galritra.corestructuresx.geometry.BlockPos;

import org.bukkit.block.data.BlockData;

public record PasteBlock(BlockPos worldPosition, BlockData blockData) {
}
