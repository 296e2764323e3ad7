/*
 * Builds a test schematic in memory and writes it as a gzip NBT file for the schematic reader to
 * load. The constructor fills every block with one state; set and sign overwrite single blocks,
 * and offset and rawData change what write emits. write encodes the blocks as a palette plus
 * varint data and lays out the tags for version 3 or version 2. Every builder method returns this
 * so calls can be chained, and each write call builds its palette anew from the current blocks.
 */
package com.galritra.corestructuresx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Writes Sponge .schem files as WorldEdit saves them: version 3 (Blocks with Palette, Data and
 * BlockEntities holding a Data compound) or version 2 (all at the top level), gzip NBT.
 */
final class Schem {
    private final int width;
    private final int height;
    private final int length;
    /**
     * One state per block in index order, with x changing fastest, then z, then y.
     */
    private final String[] states;
    /**
     * Sign lines keyed by block index; insertion order is kept, so BlockEntities lists signs in
     * the order they were added.
     */
    private final Map<Integer, String[]> signs = new LinkedHashMap<>();
    private int[] offset = {0, 0, 0};
    /**
     * When set, these bytes are written in place of the encoded blocks, while the palette is still
     * built from the states.
     */
    private byte[] rawData;

    Schem(int width, int height, int length, String fill) {
        this.width = width;
        this.height = height;
        this.length = length;
        // The array holds one entry per block in the volume, so a 2x3x4 schematic holds 24 states.
        this.states = new String[width * height * length];
        Arrays.fill(states, fill);
    }

    Schem set(int x, int y, int z, String state) {
        states[index(x, y, z)] = state;
        return this;
    }

    /**
     * A sign block whose front text holds the lines, stored as JSON text like Minecraft 1.20.
     */
    Schem sign(int x, int y, int z, String state, String... lines) {
        set(x, y, z, state);
        signs.put(index(x, y, z), lines);
        return this;
    }

    Schem offset(int x, int y, int z) {
        offset = new int[] {x, y, z};
        return this;
    }

    /**
     * Replaces the encoded block data, for files that a reader must refuse.
     */
    Schem rawData(byte... data) {
        rawData = data;
        return this;
    }

    Path write(Path file, int version) throws IOException {
        Map<String, Integer> palette = new LinkedHashMap<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String state : states) {
            // Ids are handed out in order of first appearance, so the state at index 0 always gets
            // id 0.
            int id = palette.computeIfAbsent(state, key -> palette.size());
            // Varint encoding: seven bits per byte, lowest bits first, with the high bit set while
            // more bytes follow; id 300 becomes 0xAC then 0x02.
            while ((id & ~0x7F) != 0) {
                data.write((id & 0x7F) | 0x80);
                id >>>= 7;
            }
            data.write(id);
        }
        CompoundBinaryTag.Builder paletteTag = CompoundBinaryTag.builder();
        palette.forEach(paletteTag::putInt);
        ListBinaryTag.Builder<CompoundBinaryTag> entities = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        signs.forEach((index, lines) -> {
            ListBinaryTag.Builder<StringBinaryTag> messages = ListBinaryTag.builder(BinaryTagTypes.STRING);
            // Always writes four messages, with missing lines left empty, and wraps each line in
            // quotes so it reads as a JSON string.
            for (int i = 0; i < 4; i++) {
                messages.add(StringBinaryTag.stringBinaryTag("\"" + (i < lines.length ? lines[i] : "") + "\""));
            }
            CompoundBinaryTag text = CompoundBinaryTag.builder()
                    .put("front_text", CompoundBinaryTag.builder().put("messages", messages.build()).build()).build();
            // Inverts index(): for width 3 and length 2, index 7 gives x = 7 % 3 = 1, z = (7 / 3)
            // % 2 = 0 and y = 7 / 6 = 1.
            int x = index % width;
            int z = (index / width) % length;
            int y = index / (width * length);
            CompoundBinaryTag.Builder entity = CompoundBinaryTag.builder()
                    .put("Pos", IntArrayBinaryTag.intArrayBinaryTag(x, y, z))
                    .putString("Id", "minecraft:sign");
            // Version 3 nests the sign text under Data, while version 2 merges front_text into the
            // entity itself.
            entities.add(version == 3 ? entity.put("Data", text).build() : entity.put(text).build());
        });
        byte[] blockData = rawData != null ? rawData : data.toByteArray();
        CompoundBinaryTag.Builder schematic = CompoundBinaryTag.builder()
                .putInt("Version", version)
                .putInt("DataVersion", 3953)
                .putShort("Width", (short) width)
                .putShort("Height", (short) height)
                .putShort("Length", (short) length)
                .putIntArray("Offset", offset);
        // Version 3 groups Palette, Data and BlockEntities under Blocks; version 2 places them at
        // the top level, adds PaletteMax as the palette size and names the data BlockData.
        if (version == 3) {
            schematic.put("Blocks", CompoundBinaryTag.builder()
                    .put("Palette", paletteTag.build())
                    .putByteArray("Data", blockData)
                    .put("BlockEntities", entities.build())
                    .build());
        } else {
            schematic.putInt("PaletteMax", palette.size())
                    .put("Palette", paletteTag.build())
                    .putByteArray("BlockData", blockData)
                    .put("BlockEntities", entities.build());
        }
        // Creates missing parent folders so that a nested path can be written.
        Files.createDirectories(file.getParent());
        // Version 3 wraps Schematic in an unnamed root compound, while version 2 uses Schematic as
        // the root's own name.
        Map.Entry<String, CompoundBinaryTag> root = version == 3
                ? Map.entry("", CompoundBinaryTag.builder().put("Schematic", schematic.build()).build())
                : Map.entry("Schematic", schematic.build());
        BinaryTagIO.writer().writeNamed(root, file, BinaryTagIO.Compression.GZIP);
        return file;
    }

    private int index(int x, int y, int z) {
        // Matches the order of states: x + z * width + y * width * length, so x=1, y=1, z=0 in a
        // box 3 wide and 2 long is 7.
        return x + z * width + y * width * length;
    }
}
