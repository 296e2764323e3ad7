/*
 * A parsed marker; the two-argument form sets the proximity radius to 0.
 */
package com.galritra.corestructuresx.schematic;

public record ParsedMarker(MarkerType type, String data, int proximityRadius) {
    public ParsedMarker(MarkerType type, String data) {
        this(type, data, 0);
    }
}
