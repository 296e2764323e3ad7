/*
 * The three marker kinds recognised on the second sign line.
 */
package com.galritra.corestructuresx.schematic;

public enum MarkerType {
    ORIGIN,
    CONNECTOR,
    COMMAND
}
