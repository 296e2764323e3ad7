/*
 * Record of the validated settings that ConfigLoader builds. The nested enum names are the YAML
 * keys under markers.replacements, and StabilityConfig groups the pause and resume thresholds.
 */
package com.galritra.corestructuresx.config;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

public record CoreConfig(
        boolean debug,
        Path packsFolder,
        String markerHeader,
        boolean caseInsensitiveHeader,
        EnumMap<MarkerReplacement, Material> markerReplacements,
        Path instancesFolder,
        boolean strictValidation,
        boolean requireOrigin,
        boolean requireAllConnectorsResolvable,
        int maxBlocksPerTick,
        StabilityConfig stability
) {
    public enum MarkerReplacement {
        ORIGIN,
        CONNECTOR,
        COMMAND
    }

    /**
     * Returns null for a kind with no entry; ConfigLoader fills every kind.
     */
    public Material replacementFor(MarkerReplacement replacement) {
        return this.markerReplacements.get(replacement);
    }

    /**
     * Map.copyOf gives an unmodifiable snapshot that cannot change the stored EnumMap, and it
     * throws if any value is null.
     */
    public Map<MarkerReplacement, Material> replacementsView() {
        return Map.copyOf(this.markerReplacements);
    }

    public record StabilityConfig(
            double pauseWhenTpsBelow,
            double resumeWhenTpsAbove,
            double pauseWhenMsptAbove,
            double resumeWhenMsptBelow,
            int stableSamplesRequired,
            int sampleIntervalTicks
    ) {
    }
}
