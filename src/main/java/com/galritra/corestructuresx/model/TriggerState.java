/*
 * Trigger states: active, disabled or expired.
 */
package com.galritra.corestructuresx.model;

public enum TriggerState {
    ACTIVE,
    DISABLED,
    EXPIRED
}
