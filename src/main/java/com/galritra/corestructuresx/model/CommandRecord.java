/*
 * Mutable record of one command placed by a module, with its world position, proximity radius,
 * executed flag and discovery order.
 */
package com.galritra.corestructuresx.model;

public final class CommandRecord {
    public String commandId;
    public String moduleInstanceId;
    public String group;
    public String sourceGroup;
    public String schematic;
    public String uuid;
    public PositionRecord worldPosition;
    public int proximityRadius;
    public boolean executed;
    public int discoveredOrder;
}
