// Stand-in for Paper's API (not Paper).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Unlike Paper, not an Entity.
 */
public interface Player extends CommandSender {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    boolean isOnline();
}
