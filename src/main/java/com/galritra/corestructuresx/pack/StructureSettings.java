/*
 * Settings tree of a structure pack, split into nested records for origin offset, automatic
 * expansion, lookahead, recovery, proximity, limits, completion, space checks and paste
 * performance. Only OriginOffset and SpaceCheck add code: OriginOffset shifts a connector position
 * along a paste direction, and SpaceCheck normalizes its replacement map. The other nested records
 * only hold values.
 */
package com.galritra.corestructuresx.pack;

import com.galritra.corestructuresx.geometry.BlockPos;
import com.galritra.corestructuresx.geometry.CardinalDirection;
import com.galritra.corestructuresx.model.GenerationMode;

import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * Settings of a structure pack.
 */
public record StructureSettings(
        int version,
        String id,
        boolean enabled,
        String startGroup,
        GenerationMode generationMode,
        CardinalDirection nativeFacing,
        OriginOffset originOffset,
        AutomaticSettings automatic,
        LookaheadSettings lookahead,
        Recovery recovery,
        ProximitySettings proximity,
        Limits limits,
        Completion completion,
        SpaceCheck spaceCheck,
        PastePerformance pastePerformance
) {

    public record OriginOffset(
            int forward,
            int left,
            int right,
            int up
    ) {
        /**
         * The three-argument form sets up to 0, so the offset has no vertical part of its own.
         */
        public OriginOffset(int forward, int left, int right) {
            this(forward, left, right, 0);
        }

        /**
         * Adds pasteDirection.blockOffset(forward), then the offsets of the left and right
         * directions for left and right, then up on the y axis only. For example, up 3 adds (0, 3,
         * 0) after the directional offsets.
         */
        public BlockPos apply(BlockPos connector, CardinalDirection pasteDirection) {
            CardinalDirection leftDirection = pasteDirection.left();
            CardinalDirection rightDirection = pasteDirection.right();
            return connector
                    .add(pasteDirection.blockOffset(forward))
                    .add(leftDirection.blockOffset(left))
                    .add(rightDirection.blockOffset(right))
                    .add(new BlockPos(0, up, 0));
        }
    }

    public record AutomaticSettings(String primaryOrder, String secondaryOrder, int jobDelayTicks) {
    }

    public record LookaheadSettings(boolean enabled, int depth, String connectorPolicy) {
    }

    public record Recovery(boolean backtrackOnBlocked) {
    }

    public record Limits(int maxModules, int maxRadius, int maxOpenConnectors) {
    }

    public record ProximitySettings(int checkIntervalTicks, int defaultRadius) {
    }

    /**
     * The mode is a free string, and maxBlocksPerTick and maxActiveJobsPerInstance are plain ints
     * with no range checks in this record.
     */
    public record PastePerformance(String mode, int maxBlocksPerTick, boolean pasteAir, int maxActiveJobsPerInstance) {
    }

    public record Completion(boolean requireAllConnectorsResolved, boolean enterClosingWhenLimitsReached) {
    }

    public record SpaceCheck(
            Overlap overlap,
            BlockCheck blockCheck,
            Map<Material, Material> postPasteReplacements
    ) {
        /**
         * A null map becomes an empty map, and a non-null one is copied with Map.copyOf, so later
         * changes to the source do not show here. Map.copyOf throws NullPointerException on null
         * keys or values.
         */
        public SpaceCheck {
            postPasteReplacements = postPasteReplacements == null ? Map.of() : Map.copyOf(postPasteReplacements);
        }
    }

    public record Overlap(String mode, int padding, boolean doublePassBlockCheck) {
    }

    /**
     * Unlike postPasteReplacements, the replaceable set is stored as given, with no null handling
     * or copy.
     */
    public record BlockCheck(boolean enabled, String mode, Set<Material> replaceable) {
    }
}
