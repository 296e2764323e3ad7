// Stand-in for Paper's API (not Paper).
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    List<Player> getPlayers();

    Block getBlockAt(int x, int y, int z);

    int getMinHeight();

    /**
     * Exclusive, as in Paper: the highest block sits at getMaxHeight() - 1.
     */
    int getMaxHeight();
}
