/*
 * Records one validation finding: a severity, the pack, a location and the problem with an
 * optional suggestion. The factories fill either a file and path or a schematic and marker
 * position, leaving the other pair null. toUserLine renders the finding as one readable line.
 */
package com.galritra.corestructuresx.validation;

public record ValidationIssue(
        ValidationSeverity severity,
        String packId,
        String file,
        String path,
        String schematic,
        String markerPosition,
        String problem,
        String suggestion
) {
    /**
     * Config-file error: the schematic and marker fields are left null.
     */
    public static ValidationIssue error(String packId, String file, String path, String problem, String suggestion) {
        return new ValidationIssue(ValidationSeverity.ERROR, packId, file, path, null, null, problem, suggestion);
    }

    /**
     * Error located inside a schematic, so the file and path are null.
     */
    public static ValidationIssue schematicError(String packId, String schematic, String markerPosition, String problem, String suggestion) {
        return new ValidationIssue(ValidationSeverity.ERROR, packId, null, null, schematic, markerPosition, problem, suggestion);
    }

    public static ValidationIssue warning(String packId, String file, String path, String problem, String suggestion) {
        return new ValidationIssue(ValidationSeverity.WARNING, packId, file, path, null, null, problem, suggestion);
    }

    /**
     * Null or blank fields are left out. Example: error("p", "a.yml", null, "bad", "fix") gives
     * "ERROR: Pack=p File=a.yml Problem=bad Suggestion=fix". A null problem prints as
     * "Problem=null".
     */
    public String toUserLine() {
        StringBuilder builder = new StringBuilder();
        builder.append(severity).append(": ");
        if (packId != null && !packId.isBlank()) builder.append("Pack=").append(packId).append(" ");
        if (file != null && !file.isBlank()) builder.append("File=").append(file).append(" ");
        if (path != null && !path.isBlank()) builder.append("Path=").append(path).append(" ");
        if (schematic != null && !schematic.isBlank()) builder.append("Schematic=").append(schematic).append(" ");
        if (markerPosition != null && !markerPosition.isBlank()) builder.append("Marker=").append(markerPosition).append(" ");
        builder.append("Problem=").append(problem);
        if (suggestion != null && !suggestion.isBlank()) builder.append(" Suggestion=").append(suggestion);
        return builder.toString();
    }
}
