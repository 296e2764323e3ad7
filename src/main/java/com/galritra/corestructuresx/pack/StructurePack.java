/*
 * Bundles everything loaded for one pack: metadata, settings, group and command configs, and
 * scanned schematics keyed by filename, with the pack's own validation report.
 */
package com.galritra.corestructuresx.pack;

import com.galritra.corestructuresx.schematic.ScannedSchematic;
import com.galritra.corestructuresx.validation.ValidationReport;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public record StructurePack(
        PackMetadata metadata,
        StructureSettings settings,
        GroupsConfig groups,
        CommandGroupsConfig commands,
        Path schematicsFolder,
        Map<String, ScannedSchematic> schematics,
        ValidationReport validationReport
) {

    public boolean valid() {
        // Valid means exactly that the report has no errors.
        return !validationReport.hasErrors();
    }

    public String id() {
        // The id comes from metadata, not from settings, even though settings carry their own id
        // field.
        return metadata.id();
    }

    public Optional<ScannedSchematic> schematic(String filename) {
        // Exact key lookup by filename; a schematic that is not present gives empty.
        return Optional.ofNullable(schematics.get(filename));
    }
}
