// Stand-in for Paper's API (not Paper): the server calls that the plugin and bStats make.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    World getWorld(String name);

    Player getPlayer(UUID id);

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    BlockData createBlockData(String data);

    BlockData createBlockData(Material material);

    /**
     * As in Paper: the 1, 5 and 15 minute averages, capped at 20.
     */
    double[] getTPS();

    /**
     * As in Paper: milliseconds per tick, averaged over the last ticks.
     */
    double getAverageTickTime();
}
