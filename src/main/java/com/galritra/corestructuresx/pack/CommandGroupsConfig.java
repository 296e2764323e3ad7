/*
 * Versioned command groups keyed by id; group returns empty for an unknown id, never null.
 */
package com.galritra.corestructuresx.pack;

import java.util.Map;
import java.util.Optional;

public record CommandGroupsConfig(int version, Map<String, CommandGroupDefinition> groups) {

    public Optional<CommandGroupDefinition> group(String id) {
        return Optional.ofNullable(groups.get(id));
    }
}
