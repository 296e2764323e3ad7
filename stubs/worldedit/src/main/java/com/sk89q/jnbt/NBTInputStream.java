// Stand-in for WorldEdit's API (not WorldEdit): reads uncompressed NBT, as WorldEdit's does; adventure-nbt does the decoding.
package com.sk89q.jnbt;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public final class NBTInputStream implements Closeable {
    private final InputStream input;

    public NBTInputStream(InputStream input) {
        this.input = input;
    }

    /**
     * The root of an NBT file is a named compound; anything else fails with IOException.
     */
    public NamedTag readNamedTag() throws IOException {
        Map.Entry<String, CompoundBinaryTag> root = BinaryTagIO.unlimitedReader().readNamed(input, BinaryTagIO.Compression.NONE);
        return new NamedTag(root.getKey(), new CompoundTag(root.getValue()));
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
