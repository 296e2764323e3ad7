/*
 * Reads schematic files. scan collects markers and metadata, and buildPasteBlocks yields
 * world-positioned blocks under a placement transform. Both take the marker parser and a per-type
 * material map, and both may fail with SchematicException.
 */
package com.galritra.corestructuresx.schematic;

import com.galritra.corestructuresx.geometry.PlacementTransform;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public interface SchematicService {
    ScannedSchematic scan(Path schematicFile, MarkerParser markerParser, Map<MarkerType, Material> replacements) throws SchematicException;

    List<PasteBlock> buildPasteBlocks(Path schematicFile, PlacementTransform transform, MarkerParser markerParser, Map<MarkerType, Material> replacements) throws SchematicException;
}
