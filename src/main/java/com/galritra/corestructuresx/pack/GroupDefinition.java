/*
 * Generation group: weighted schematic entries, plus fallback and closing group id lists.
 */
package com.galritra.corestructuresx.pack;

import java.util.List;

public record GroupDefinition(
        String id,
        List<GroupEntry> entries,
        List<String> fallbackGroups,
        List<String> closingGroups
) {
}
