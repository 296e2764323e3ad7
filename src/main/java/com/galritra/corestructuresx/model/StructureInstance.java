/*
 * Holds the whole mutable state of one structure: pack, world, origin, mode, debug flags and the
 * lists of modules, connectors, commands, triggers and jobs. Each query method scans those lists
 * with a stream on every call. Nothing is indexed or cached. The next-number methods are built
 * from list sizes, so the numbers stay unique only while entries are appended and never removed.
 */
package com.galritra.corestructuresx.model;

import com.galritra.corestructuresx.geometry.BlockPos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class StructureInstance {
    public String instanceId;
    public String packId;
    public String world;
    public InstanceState state;
    public GenerationMode mode;
    /**
     * A boxed Integer, so unlike the primitive fields it can be null.
     */
    public Integer proximityDefaultRadiusOverride;
    public boolean debug;
    public boolean actionBar;
    public String debugRecipientUuid;
    public String debugRecipientName;
    public long createdAt;
    public StructureOrigin origin;
    public List<GeneratedModuleRecord> generatedModules = new ArrayList<>();
    public List<ConnectorRecord> connectors = new ArrayList<>();
    public List<CommandRecord> commands = new ArrayList<>();
    public List<TriggerRecord> triggers = new ArrayList<>();
    public List<JobRecord> jobs = new ArrayList<>();

    public AutoWaitState autoWaitState;
    public String blockedReason;

    public List<ConnectorRecord> openConnectors() {
        // Stream.toList returns an unmodifiable list, so callers cannot add to it. The elements
        // are the same connector objects, so changing their state does change this instance.
        return connectors.stream().filter(connector -> connector.state == ConnectorState.OPEN).toList();
    }

    public boolean hasActiveJob() {
        return activeJobCount() > 0L;
    }

    public long activeJobCount() {
        // Jobs with status COMPLETED, FAILED or null are not counted. For example, statuses
        // QUEUED, PAUSED and COMPLETED give 2.
        return jobs.stream().filter(j -> j.status == JobStatus.QUEUED || j.status == JobStatus.RUNNING || j.status == JobStatus.PAUSED).count();
    }

    public Optional<ConnectorRecord> connector(String id) {
        // Null or blank ids return empty without scanning. Otherwise the first connector with an
        // equal connectorId wins, so later duplicates are never returned.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        } else {
            return connectors.stream().filter(connector -> connector.connectorId.equals(id)).findFirst();
        }
    }

    public Optional<CommandRecord> command(String id) {
        // Follows the same rule as connector: a blank id gives empty, and otherwise the first
        // match by commandId wins.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        } else {
            return commands.stream().filter(command -> command.commandId.equals(id)).findFirst();
        }
    }

    public int nextModuleNumber() {
        // Uses the larger of the module and job counts plus one, so the number exceeds both
        // counts. For example, 3 modules and 5 jobs give 6.
        return Math.max(generatedModules.size(), jobs.size()) + 1;
    }

    public int nextConnectorNumber() {
        // List size plus one: with no connectors this gives 1. Removing an entry lets a number
        // repeat.
        return connectors.size() + 1;
    }

    public int nextCommandNumber() {
        return commands.size() + 1;
    }

    public int nextTriggerNumber() {
        return triggers.size() + 1;
    }

    public int nextJobNumber() {
        return jobs.size() + 1;
    }

    public Optional<ConnectorRecord> nearestOpenConnector() {
        // The origin must be set, or building this position throws NullPointerException.
        BlockPos originPos = new BlockPos(origin.x, origin.y, origin.z);
        // Picks the OPEN connector with the smallest squaredDistance to the origin, and on a tie
        // the lower discoveredOrder. For example, two connectors at distance 4 with orders 2 and 1
        // yield the one with order 1.
        return connectors.stream()
                .filter(connector -> connector.state == ConnectorState.OPEN)
                .min(Comparator.comparingLong((ConnectorRecord connector) -> connector.worldPosition.toBlockPos().squaredDistance(originPos))
                        .thenComparingInt(connector -> connector.discoveredOrder));
    }
}
