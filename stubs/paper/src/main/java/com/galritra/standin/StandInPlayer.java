// Part of the stand-in for Paper (not Paper): a player that console commands place and move.
package com.galritra.standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Everything sent to the player is printed with the player's name, so a run shows who saw what.
 */
final class StandInPlayer implements Player {
    private final String name;
    private final UUID uniqueId;
    private final StandInServer server;
    private Location location;
    private boolean op;

    StandInPlayer(String name, StandInServer server) {
        this.name = name;
        // Offline-mode UUID, as a server without authentication derives it from the name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.server = server;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Operators have every permission; as in Paper, the plugin's nodes default to op.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[action bar to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public Location getLocation() {
        return location;
    }

    void teleport(Location location) {
        this.location = location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uniqueId) == this;
    }
}
