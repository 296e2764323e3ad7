/*
 * Mutable record of one trigger tied to a module, connector and command, with state, radius,
 * position and discovery order.
 */
package com.galritra.corestructuresx.model;

public final class TriggerRecord {
    public String triggerId;
    public String moduleInstanceId;
    public String connectorId;
    public String commandId;
    public TriggerState state;
    public int radius;
    public PositionRecord worldPosition;
    public int discoveredOrder;
}
