/*
 * Samples server TPS and average tick time every configured interval and declares the server
 * stable only after enough consecutive good samples, keeping a readable reason for the latest
 * state. A single bad sample clears the streak and the stable flag.
 */
package com.galritra.corestructuresx.generation;

import com.galritra.corestructuresx.config.CoreConfig;

import org.bukkit.Bukkit;

public final class StabilityGovernor {
    private final CoreConfig.StabilityConfig config;
    private int ticksUntilSample;
    private int stableSamples;
    private boolean stable;
    private String lastReason = "waiting for samples";

    public StabilityGovernor(CoreConfig.StabilityConfig config) {
        this.config = config;
        // Zero makes the first tick sample at once, since the decrement drops it below one.
        this.ticksUntilSample = 0;
    }

    public void tick() {
        ticksUntilSample--;
        if (ticksUntilSample > 0) {
            return;
        }
        ticksUntilSample = config.sampleIntervalTicks();
        double tps = Bukkit.getServer().getTPS()[0];
        double mspt = Bukkit.getServer().getAverageTickTime();
        boolean goodSample = true;
        // TPS is checked before MSPT, so when both fail only the TPS reason is recorded.
        if (tps < config.pauseWhenTpsBelow()) {
            goodSample = false;
            lastReason = "TPS " + round(tps) + " below " + config.pauseWhenTpsBelow();
        } else if (mspt > config.pauseWhenMsptAbove()) {
            goodSample = false;
            lastReason = "MSPT " + round(mspt) + " exceeds " + config.pauseWhenMsptAbove();
        }
        if (goodSample) {
            // Counts consecutive good samples; with three required, the first two report 1/3 and
            // 2/3 and stability starts on the third.
            stableSamples++;
            if (stableSamples >= config.stableSamplesRequired()) {
                stable = true;
                lastReason = "stable";
            } else {
                stable = false;
                lastReason = "stable sample " + stableSamples + "/" + config.stableSamplesRequired();
            }
        } else {
            stableSamples = 0;
            stable = false;
        }
    }

    public boolean stable() {
        return stable;
    }

    public String lastReason() {
        return lastReason;
    }

    public String metricsSummary() {
        return "tps=" + currentTps() + " mspt=" + currentMspt() + " stable=" + stable + " governor=\"" + lastReason + "\"";
    }

    /**
     * Reads live values rather than the last sample, so the summary may not match the sample that
     * set the flag.
     */
    public double currentTps() {
        return round(Bukkit.getServer().getTPS()[0]);
    }

    public double currentMspt() {
        return round(Bukkit.getServer().getAverageTickTime());
    }

    private static double round(double value) {
        return Math.round(value * 10.0) / 10.0;
    }
}
