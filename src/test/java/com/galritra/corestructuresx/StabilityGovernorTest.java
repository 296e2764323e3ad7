package com.galritra.corestructuresx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritra.corestructuresx.config.CoreConfig;
import com.galritra.corestructuresx.generation.StabilityGovernor;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The governor against the stand-in server's measured tick rate and tick time.
 */
class StabilityGovernorTest {
    @TempDir
    Path root;

    @Test
    void slowTicksPauseGenerationAndEnoughGoodSamplesResumeIt() throws Exception {
        TestServer test = new TestServer(root).start();
        // The reason checked below names 18.5 as the TPS floor.
        StabilityGovernor governor = new StabilityGovernor(new CoreConfig.StabilityConfig(18.5, 19.5, 45.0, 35.0, 2, 1));
        BukkitTask lag = Bukkit.getScheduler().runTaskTimer(test.plugin(), () -> {
            try {
                // Sleeping 60 ms makes every tick take longer than 50 ms, so the measured rate
                // drops below 20 TPS.
                Thread.sleep(60);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }, 1, 1);
        // Sampled during each tick, as the plugin's automatic task samples it.
        Bukkit.getScheduler().runTaskTimer(test.plugin(), governor::tick, 1, 1);
        test.tick(20);
        assertFalse(governor.stable());
        // The measured TPS depends on real timing, so the reason is matched against a pattern that
        // accepts any value from 10.0 to 18.9.
        assertTrue(governor.lastReason().matches("TPS 1[0-8]\\.\\d below 18\\.5"), governor.lastReason());

        lag.cancel();
        // Twenty ticks without lag give the governor enough good samples to report stable again.
        test.tick(20);
        assertTrue(governor.stable(), governor.lastReason());
    }
}
