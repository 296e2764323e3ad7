/*
 * Writes broken version 3 schematics with Schem and checks the exact message of the
 * SchematicException that WorldEditSchematicService.buildPasteBlocks throws for each one. failure
 * writes the file, builds a placement at the origin with no rotation, calls the reader and returns
 * only the message.
 */
package com.galritra.corestructuresx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galritra.corestructuresx.geometry.BlockPos;
import com.galritra.corestructuresx.geometry.PlacementTransform;
import com.galritra.corestructuresx.geometry.Rotation;
import com.galritra.corestructuresx.schematic.MarkerParser;
import com.galritra.corestructuresx.schematic.SchematicException;
import com.galritra.corestructuresx.schematic.WorldEditSchematicService;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The raw version 3 reader refuses block data that does not decode to the schematic's volume.
 */
class SchematicDecoderTest {
    @TempDir
    Path folder;

    private String failure(Schem schem) throws Exception {
        Path file = schem.write(folder.resolve("bad.schem"), 3);
        PlacementTransform transform = new PlacementTransform(new BlockPos(0, 0, 0), Rotation.NONE, new BlockPos(1, 1, 1));
        return assertThrows(SchematicException.class, () -> new WorldEditSchematicService()
                .buildPasteBlocks(file, transform, new MarkerParser("[CSX]", true), Map.of())).getMessage();
    }

    @Test
    void missingPaletteIdsTruncatedOrOverlongVarintsAndShortDataAreRefused() throws Exception {
        // The palette holds only stone, as id 0, so a data byte of 5 refers to an id that does not
        // exist.
        assertEquals("schematic bad.schem references missing palette id 5.", failure(new Schem(1, 1, 1, "minecraft:stone").rawData((byte) 5)));
        // The byte 0x80 has its continuation bit set, but no further byte follows.
        assertEquals("schematic bad.schem has truncated block palette data.", failure(new Schem(1, 1, 1, "minecraft:stone").rawData((byte) 0x80)));
        // Five bytes that all carry the continuation bit already exceed an int.
        assertEquals("schematic bad.schem has invalid block palette varint data.",
                failure(new Schem(1, 1, 1, "minecraft:stone").rawData((byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x00)));
        // A 2x1x1 schematic needs two ids, but a single byte decodes to only one.
        assertEquals("schematic bad.schem decoded 1 blocks but expected 2.", failure(new Schem(2, 1, 1, "minecraft:stone").rawData((byte) 0)));
    }
}
