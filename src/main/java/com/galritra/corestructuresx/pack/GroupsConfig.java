/*
 * Versioned generation groups keyed by id; group wraps a missing id as empty.
 */
package com.galritra.corestructuresx.pack;

import java.util.Map;
import java.util.Optional;

public record GroupsConfig(int version, Map<String, GroupDefinition> groups) {

    public Optional<GroupDefinition> group(String id) {
        return Optional.ofNullable(groups.get(id));
    }
}
