// Stand-in for WorldEdit's API (not WorldEdit): knows the one format the stand-in reads, the Sponge schematic.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.io.IOException;

import net.kyori.adventure.nbt.BinaryTagIO;

public final class ClipboardFormats {
    private ClipboardFormats() {
    }

    /**
     * The Sponge schematic format for a gzip-compressed NBT file of version 2 or 3 (WorldEdit 7.3
     * saves version 3, older files are version 2); null for any other file.
     */
    public static ClipboardFormat findByFile(File file) {
        try {
            int version = SpongeSchematicReader.schematic(BinaryTagIO.unlimitedReader().read(file.toPath(), BinaryTagIO.Compression.GZIP)).getInt("Version");
            return version == 2 || version == 3 ? SpongeSchematicReader::new : null;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
