/*
 * Holds either a parsed marker or an error message; valid needs the marker present and no error.
 */
package com.galritra.corestructuresx.schematic;

public record MarkerParseResult(ParsedMarker marker, String error) {
    public boolean valid() {
        return marker != null && error == null;
    }
}
