// Stand-in for WorldEdit's API (not WorldEdit): reads a Sponge schematic of version 2 or 3 into a clipboard.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;

import org.enginehub.linbus.tree.LinCompoundTag;

/**
 * Version 3 keeps Palette, Data and BlockEntities (each with a Data compound) under Blocks;
 * version 2 keeps Palette, BlockData and BlockEntities (with their fields inline) at the top.
 * Block i of the data sits at x + z * Width + y * Width * Length, and the first block lands at the
 * paster's position plus Offset, so the clipboard's origin is Offset below its minimum point.
 */
final class SpongeSchematicReader implements ClipboardReader {
    private final InputStream input;

    SpongeSchematicReader(InputStream input) {
        this.input = input;
    }

    /**
     * Version 3 nests its fields in a Schematic compound under the root; version 2's root is the
     * schematic itself.
     */
    static CompoundBinaryTag schematic(CompoundBinaryTag root) {
        return root.get("Schematic") instanceof CompoundBinaryTag nested ? nested : root;
    }

    @Override
    public Clipboard read() throws IOException {
        CompoundBinaryTag schematic = schematic(BinaryTagIO.unlimitedReader().read(input, BinaryTagIO.Compression.GZIP));
        boolean version3 = schematic.getInt("Version") >= 3;
        CompoundBinaryTag blocks = version3 ? schematic.getCompound("Blocks") : schematic;
        int width = schematic.getShort("Width") & 0xFFFF;
        int height = schematic.getShort("Height") & 0xFFFF;
        int length = schematic.getShort("Length") & 0xFFFF;
        int[] offset = schematic.getIntArray("Offset");
        BlockVector3 min = offset.length == 3 ? BlockVector3.at(offset[0], offset[1], offset[2]) : BlockVector3.at(0, 0, 0);

        Map<Integer, String> palette = new HashMap<>();
        CompoundBinaryTag paletteTag = blocks.getCompound("Palette");
        for (String state : paletteTag.keySet()) {
            if (paletteTag.get(state) instanceof NumberBinaryTag id) {
                palette.put(id.intValue(), state);
            }
        }
        Map<BlockVector3, LinCompoundTag> entities = new HashMap<>();
        for (BinaryTag tag : blocks.getList("BlockEntities")) {
            if (tag instanceof CompoundBinaryTag entity && entity.getIntArray("Pos").length == 3) {
                int[] pos = entity.getIntArray("Pos");
                entities.put(BlockVector3.at(pos[0], pos[1], pos[2]), new LinCompoundTag(version3 ? entity.getCompound("Data") : entity));
            }
        }

        byte[] data = blocks.getByteArray(version3 ? "Data" : "BlockData");
        Map<BlockVector3, BaseBlock> placed = new HashMap<>();
        int cursor = 0;
        for (int index = 0; index < width * height * length; index++) {
            int id = 0;
            for (int shift = 0; ; shift += 7) {
                if (cursor >= data.length || shift > 28) {
                    throw new IOException("invalid block data at index " + index);
                }
                int current = data[cursor++];
                id |= (current & 0x7F) << shift;
                if ((current & 0x80) == 0) {
                    break;
                }
            }
            String state = palette.get(id);
            if (state == null) {
                throw new IOException("block data references missing palette id " + id);
            }
            BlockVector3 local = BlockVector3.at(index % width, index / (width * length), (index / width) % length);
            placed.put(min.add(local), new BaseBlock(state, entities.get(local)));
        }
        return new SchematicClipboard(min, BlockVector3.at(width, height, length), placed);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    private record SchematicClipboard(BlockVector3 getMinimumPoint, BlockVector3 getDimensions, Map<BlockVector3, BaseBlock> blocks) implements Clipboard {
        @Override
        public Region getRegion() {
            List<BlockVector3> points = new ArrayList<>(blocks.keySet());
            return points::iterator;
        }

        @Override
        public BlockVector3 getOrigin() {
            return BlockVector3.at(0, 0, 0);
        }

        @Override
        public BaseBlock getFullBlock(BlockVector3 position) {
            return blocks.getOrDefault(position, new BaseBlock("minecraft:air", null));
        }
    }
}
