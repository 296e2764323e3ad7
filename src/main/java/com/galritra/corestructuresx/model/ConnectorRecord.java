/*
 * Mutable record of one connector found in a module: its ids, state, position, facing and target
 * directions, discovery order and why it was blocked.
 */
package com.galritra.corestructuresx.model;

import com.galritra.corestructuresx.geometry.CardinalDirection;

import java.util.ArrayList;
import java.util.List;

public final class ConnectorRecord {
    public String connectorId;
    public String moduleInstanceId;
    public String group;
    public ConnectorState state;
    public PositionRecord worldPosition;
    public CardinalDirection signFacing;
    public CardinalDirection targetDirection;
    public int discoveredOrder;
    public String blockedReason;
    /**
     * Starts as an empty mutable list, so rejected candidates can be appended without a null
     * check.
     */
    public List<String> rejectedCandidates = new ArrayList<>();
}
