// Stand-in for Paper's API (not Paper).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    /**
     * Runs the task after delay ticks, then every period ticks, on the main thread.
     */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
