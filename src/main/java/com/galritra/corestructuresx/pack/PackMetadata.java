/*
 * Descriptive data of one pack: folder, version, id, name, author, and the names of its structure,
 * groups and commands files and its schematics folder.
 */
package com.galritra.corestructuresx.pack;

import java.nio.file.Path;

public record PackMetadata(
        Path folder,
        int version,
        String id,
        String name,
        String pluginVersion,
        String author,
        String structureFile,
        String groupsFile,
        String commandsFile,
        String schematicsFolder
) {
}
