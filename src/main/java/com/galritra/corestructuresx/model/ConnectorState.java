/*
 * Connector lifecycle states; StructureInstance's open-connector queries select only OPEN.
 */
package com.galritra.corestructuresx.model;

public enum ConnectorState {
    OPEN,
    PROCESSING,
    USED,
    CLOSED,
    BLOCKED
}
