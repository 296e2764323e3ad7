package com.galritra.corestructuresx.pack;

import com.galritra.corestructuresx.schematic.MarkerType;

import java.util.Map;

import org.bukkit.Material;

/**
 * Schematic model configuration entry in a generation group.
 *
 * @param schematic schematic filename
 * @param weight random selection weight
 * @param offsetOverride optional origin offset override
 * @param replacementOverrides temporary marker replacements for generation using this model
 * @param allowOverlapWithParent optional parent overlap exception
 */
public record GroupEntry(
        String schematic,
        int weight,
        StructureSettings.OriginOffset offsetOverride,
        Map<MarkerType, Material> replacementOverrides,
        boolean allowOverlapWithParent
) {
    /**
     * Map.copyOf also makes the overrides immutable and rejects null keys or values.
     */
    public GroupEntry {
        // In case there are no replacements in the YAML
        replacementOverrides = replacementOverrides == null ? Map.of() : Map.copyOf(replacementOverrides);
    }

    /**
     * Short form with no offset override, no marker replacements and no parent overlap exception.
     */
    public GroupEntry(String schematic, int weight) {
        this(schematic, weight, null, Map.of(), false);
    }
}
