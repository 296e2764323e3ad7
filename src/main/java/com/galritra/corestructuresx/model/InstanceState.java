/*
 * States held in StructureInstance.state; the enum defines no transitions between them.
 */
package com.galritra.corestructuresx.model;

public enum InstanceState {
    CREATED,
    EXPANDING,
    AUTO_EXPANDING,
    PAUSED,
    CLOSING,
    COMPLETED,
    BLOCKED,
    FAILED
}
