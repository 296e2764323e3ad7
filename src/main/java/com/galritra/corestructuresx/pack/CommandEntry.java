package com.galritra.corestructuresx.pack;

import java.util.List;

/**
 * List.copyOf also makes the list immutable and throws on null elements.
 */
public record CommandEntry(List<String> commands, int weight) {
    public CommandEntry {
        // На случай, если в YAML не было списка команд
        commands = commands == null ? List.of() : List.copyOf(commands);
    }
}
