/*
 * Mutable record of one paste job that links instance, connector and module ids to a schematic
 * placement, with block progress, status and failure reason.
 */
package com.galritra.corestructuresx.model;

import com.galritra.corestructuresx.geometry.Rotation;

public final class JobRecord {
    public String jobId;
    public String instanceId;
    public String connectorId;
    public String moduleInstanceId;
    public String group;
    public String schematic;
    public PositionRecord pasteOrigin;
    public Rotation rotation;
    public BoxRecord boundingBox;
    public int totalBlockCount;
    /**
     * Counted against totalBlockCount; no range is enforced here.
     */
    public int placedBlockCount;
    public JobStatus status;
    public String failureReason;
}
