// Part of the stand-in for Paper (not Paper): a world of blocks only, AIR wherever nothing was set.
package com.galritra.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * Saved as a plain text file, one "x y z state" line per block that is not air, so a restart sees
 * what was built and a person can read it.
 */
final class StandInWorld implements World {
    private final String name;
    private final StandInServer server;
    private final Map<Position, BlockData> blocks = new ConcurrentHashMap<>();

    StandInWorld(String name, StandInServer server) {
        this.name = name;
        this.server = server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList());
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        Position position = new Position(x, y, z);
        return new Block() {
            @Override
            public Material getType() {
                return blockData(position).getMaterial();
            }

            // applyPhysics is ignored here, while in Paper a true value also updates the
            // neighbouring blocks.
            @Override
            public void setBlockData(BlockData data, boolean applyPhysics) {
                if (data.getMaterial().isAir()) {
                    blocks.remove(position);
                } else {
                    blocks.put(position, data.clone());
                }
            }
        };
    }

    /**
     * Fixed for every world in this stub, while Paper takes the limits from the world's dimension
     * type, such as 0 and 256 in the nether.
     */
    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    BlockData blockData(int x, int y, int z) {
        return blockData(new Position(x, y, z));
    }

    private BlockData blockData(Position position) {
        BlockData data = blocks.get(position);
        return data == null ? StandInBlockData.of(Material.AIR) : data;
    }

    void load(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return;
        }
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.trim().split(" ", 4);
            if (parts.length == 4) {
                blocks.put(new Position(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])), StandInBlockData.parse(parts[3]));
            }
        }
    }

    void save(Path file) throws IOException {
        StringBuilder text = new StringBuilder();
        blocks.forEach((position, data) -> text.append(position.x()).append(' ').append(position.y()).append(' ')
                .append(position.z()).append(' ').append(data.getAsString()).append('\n'));
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private record Position(int x, int y, int z) {
    }
}
