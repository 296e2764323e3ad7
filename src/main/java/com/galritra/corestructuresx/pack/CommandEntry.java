package com.galritra.corestructuresx.pack;

import java.util.List;

/**
 * List.copyOf also makes the list immutable and throws on null elements.
 */
public record CommandEntry(List<String> commands, int weight) {
    public CommandEntry {
        // In case there is no command list in the YAML
        commands = commands == null ? List.of() : List.copyOf(commands);
    }
}
