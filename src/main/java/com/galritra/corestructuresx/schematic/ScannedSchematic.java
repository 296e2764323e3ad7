/*
 * Scan results for one schematic file: its size, its origin position and whether an origin marker
 * gave it, plus the connector and command markers and a block count. A schematic with no
 * connectors counts as an endpoint.
 */
package com.galritra.corestructuresx.schematic;

import com.galritra.corestructuresx.geometry.BlockPos;

import java.nio.file.Path;
import java.util.List;

public record ScannedSchematic(
        String fileName,
        Path file,
        BlockPos dimensions,
        BlockPos originLocalPosition,
        boolean explicitOriginMarker,
        List<ScannedConnector> connectors,
        List<ScannedCommand> commands,
        int totalBlocks
) {
    public boolean endpoint() {
        return connectors.isEmpty();
    }
}
