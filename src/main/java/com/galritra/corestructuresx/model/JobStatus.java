/*
 * Job states; StructureInstance counts QUEUED, RUNNING and PAUSED jobs as active.
 */
package com.galritra.corestructuresx.model;

public enum JobStatus {
    QUEUED,
    RUNNING,
    PAUSED,
    COMPLETED,
    FAILED
}
