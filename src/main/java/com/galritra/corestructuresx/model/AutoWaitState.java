/*
 * Mutable wait-countdown state that can be reset to a not-started countdown with a given tick
 * delay and the WAITING_FOR_STABILITY phase.
 */
package com.galritra.corestructuresx.model;

public final class AutoWaitState {
    public boolean countdownStarted;
    public int remainingDelayTicks;
    public String phase;

    /**
     * Leaves the fields at Java defaults: false, zero and a null phase.
     */
    public AutoWaitState() {
    }

    public AutoWaitState(int delay) {
        countdownStarted = false;
        remainingDelayTicks = delay;
        phase = "WAITING_FOR_STABILITY";
    }

    public void reset(int delay) {
        countdownStarted = false;
        remainingDelayTicks = delay;
        phase = "WAITING_FOR_STABILITY";
    }
}
