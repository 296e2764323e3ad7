/*
 * Reads gzip-compressed NBT schematic files to find marker signs and to build the list of blocks
 * to paste. `scan` loads the file as a WorldEdit clipboard and walks its points in y, z, x order.
 * For each point it reads sign text from the clipboard block, or from sign text parsed straight
 * out of the raw NBT block entities. It then sorts valid markers into origins, connectors and
 * commands. `buildPasteBlocks` first decodes the raw palette and varint block data itself, and
 * only uses the clipboard when the file lacks that structure. Both paths swap marker signs for
 * configured materials and rotate each block by the transform's rotation. No state is kept between
 * calls; each call reopens the file as many times as it needs.
 */
package com.galritra.corestructuresx.schematic;

import com.galritra.corestructuresx.geometry.BlockPos;
import com.galritra.corestructuresx.geometry.CardinalDirection;
import com.galritra.corestructuresx.geometry.PlacementTransform;
import com.sk89q.jnbt.CompoundTag;
import com.sk89q.jnbt.NBTInputStream;
import com.sk89q.jnbt.Tag;
import com.sk89q.worldedit.blocks.SignBlock;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.enginehub.linbus.tree.LinCompoundTag;
import org.enginehub.linbus.tree.LinListTag;
import org.enginehub.linbus.tree.LinStringTag;
import org.enginehub.linbus.tree.LinTagType;

public final class WorldEditSchematicService implements SchematicService {
    /**
     * Every returned position is relative to the clipboard's minimum point. Parse errors are
     * gathered rather than thrown one at a time, so a single exception lists every bad marker. The
     * final count passed on is the number of points in the region, air included.
     */
    @Override
    public ScannedSchematic scan(Path schematicFile, MarkerParser parser, Map<MarkerType, Material> replacements) throws SchematicException {
        Clipboard clipboard = load(schematicFile);
        BlockVector3 min = clipboard.getMinimumPoint();
        BlockPos dimensions = toBlockPos(clipboard.getDimensions());
        List<BlockVector3> points = sortedPoints(clipboard);
        Map<BlockPos, String[]> rawSignLines = rawSignLines(schematicFile);
        Set<BlockPos> seen = new HashSet<>();
        List<BlockPos> origins = new ArrayList<>();
        List<ScannedConnector> connectors = new ArrayList<>();
        List<ScannedCommand> commands = new ArrayList<>();
        List<String> markerErrors = new ArrayList<>();
        // One-element array so that `collectMarker` can advance a shared counter. Connectors and
        // commands draw from the same sequence starting at 1, so a connector followed by a command
        // get 1 and 2.
        int[] markerCounter = {1};
        for (BlockVector3 point : points) {
            BaseBlock block = clipboard.getFullBlock(point);
            // Example: min (10,64,-5) and point (12,65,-5) give (2,1,0). This relative form is
            // also the key used to look up `rawSignLines`.
            BlockPos relativePoint = toBlockPos(point.subtract(min));
            String[] lines = signLines(block, parser);
            // The raw NBT text is used only when the clipboard block's own text carries no marker
            // header; otherwise the clipboard text stands.
            if (!parser.hasMarkerHeader(lines)) {
                lines = rawSignLines.getOrDefault(relativePoint, lines);
            }
            if (!parser.hasMarkerHeader(lines)) {
                continue;
            }
            // Recorded for every header-bearing position, valid or not, so the second loop neither
            // parses nor reports it again.
            seen.add(relativePoint);
            MarkerParseResult parsed = parser.parse(lines);
            if (!parsed.valid()) {
                markerErrors.add(relativePoint.compact() + ": " + parsed.error());
                continue;
            }
            collectMarker(schematicFile, relativePoint, block, parsed.marker(), origins, connectors, commands, replacements, markerCounter);
        }
        // The first loop already consulted this map at each iterated point. Only raw entries whose
        // key matched no iterated point can reach the body here.
        for (Map.Entry<BlockPos, String[]> entry : rawSignLines.entrySet()) {
            BlockPos relativePoint = entry.getKey();
            if (seen.contains(relativePoint) || !parser.hasMarkerHeader(entry.getValue())) {
                continue;
            }
            MarkerParseResult parsed = parser.parse(entry.getValue());
            if (!parsed.valid()) {
                markerErrors.add(relativePoint.compact() + ": " + parsed.error());
                continue;
            }
            // The relative key is turned back into clipboard coordinates by adding `min`, because
            // `collectMarker` needs the block to read a connector's facing.
            BaseBlock block = clipboard.getFullBlock(min.add(toVector(relativePoint)));
            collectMarker(schematicFile, relativePoint, block, parsed.marker(), origins, connectors, commands, replacements, markerCounter);
        }
        // All marker errors are reported before origin rules are checked, so a file with bad
        // markers fails on those first.
        if (!markerErrors.isEmpty()) {
            throw new SchematicException("Invalid marker(s): " + String.join("; ", markerErrors));
        }
        // Zero `ORIGIN` markers is allowed and falls back to the clipboard origin; more than one
        // is rejected.
        if (origins.size() > 1) {
            throw new SchematicException("multiple ORIGIN markers found.");
        }
        boolean explicitOrigin = !origins.isEmpty();
        // A clipboard with no origin uses `min`, which makes the relative origin (0,0,0).
        BlockVector3 clipboardOrigin = clipboard.getOrigin() == null ? min : clipboard.getOrigin();
        // Example: clipboard origin (12,64,-3) with min (10,64,-5) gives the relative origin
        // (2,0,2).
        BlockPos origin = explicitOrigin ? origins.get(0) : toBlockPos(clipboardOrigin.subtract(min));
        return new ScannedSchematic(schematicFile.getFileName().toString(), schematicFile, dimensions, origin, explicitOrigin, List.copyOf(connectors), List.copyOf(commands), points.size());
    }

    /**
     * A connector needs block data that is `Directional` or `Rotatable`, and its face must map to
     * a cardinal direction. Otherwise the whole scan aborts. Marker types other than the three
     * handled are ignored.
     */
    private static void collectMarker(
            Path schematicFile,
            BlockPos relativePoint,
            BaseBlock block,
            ParsedMarker marker,
            List<BlockPos> origins,
            List<ScannedConnector> connectors,
            List<ScannedCommand> commands,
            Map<MarkerType, Material> replacements,
            int[] markerCounter) throws SchematicException {
        switch (marker.type()) {
            case ORIGIN -> origins.add(relativePoint);
            case CONNECTOR -> {
                CardinalDirection facing = signFacing(block).orElseThrow(() -> new SchematicException("Schematic " + schematicFile.getFileName() + " marker at " + relativePoint.compact() + " is CONNECTOR but sign facing is not cardinal."));
                // The counter is post-incremented only for connectors and commands; origins never
                // consume a number. The connector receives whatever replacement is configured for
                // `CONNECTOR`, which may be null.
                connectors.add(new ScannedConnector(relativePoint, marker.data(), facing, facing.opposite(), replacements.get(MarkerType.CONNECTOR), marker.proximityRadius(), markerCounter[0]++));
            }
            case COMMAND -> commands.add(new ScannedCommand(relativePoint, marker.data(), marker.proximityRadius(), markerCounter[0]++));
            default -> {
            }
        }
    }

    /**
     * An empty result from the raw path means the expected compound structure was missing, and
     * then the clipboard path runs. Exceptions from the raw path do not fall back. These include
     * bad dimensions, bad palette references, and a file that cannot be read as gzip NBT.
     */
    @Override
    public List<PasteBlock> buildPasteBlocks(Path schematicFile, PlacementTransform transform, MarkerParser parser, Map<MarkerType, Material> replacements) throws SchematicException {
        Optional<List<PasteBlock>> raw = buildRawPasteBlocks(schematicFile, transform, parser, replacements);
        if (raw.isPresent()) {
            return raw.get();
        }
        return buildWorldEditPasteBlocks(schematicFile, transform, parser, replacements);
    }

    /**
     * Each region point is mapped through `transformLocal`. A marker sign with a configured
     * replacement becomes that material's default block data; any other block is adapted to
     * Bukkit. Either way the result is then rotated.
     */
    private List<PasteBlock> buildWorldEditPasteBlocks(Path schematicFile, PlacementTransform transform, MarkerParser parser, Map<MarkerType, Material> replacements) throws SchematicException {
        Clipboard clipboard = load(schematicFile);
        BlockVector3 min = clipboard.getMinimumPoint();
        Map<BlockPos, String[]> rawSignLines = rawSignLines(schematicFile);
        List<PasteBlock> blocks = new ArrayList<>();
        for (BlockVector3 point : sortedPoints(clipboard)) {
            BaseBlock base = clipboard.getFullBlock(point);
            BlockPos source = toBlockPos(point.subtract(min));
            BlockPos target = transform.transformLocal(source);
            BlockData data = replacementData(base, parser, replacements, rawSignLines.get(source));
            if (data == null) {
                data = BukkitAdapter.adapt(base);
            }
            data = BlockDataRotator.rotate(data, transform.rotation());
            blocks.add(new PasteBlock(target, data));
        }
        return blocks;
    }

    /**
     * Uses the `Schematic` compound when present, else the root itself. It then requires `Blocks`
     * with a `Palette` and non-empty `Data`.
     */
    private Optional<List<PasteBlock>> buildRawPasteBlocks(Path schematicFile, PlacementTransform transform, MarkerParser parser, Map<MarkerType, Material> replacements) throws SchematicException {
        try (InputStream rawInput = Files.newInputStream(schematicFile); InputStream fileInput = new GZIPInputStream(rawInput); NBTInputStream nbt = new NBTInputStream(fileInput)) {
            Tag<?, ?> rootTag = nbt.readNamedTag().getTag();
            if (!(rootTag instanceof CompoundTag root)) {
                return Optional.empty();
            }
            CompoundTag schematic = child(root, "Schematic");
            if (schematic == null) {
                schematic = root;
            }
            CompoundTag blocks = child(schematic, "Blocks");
            if (blocks == null) {
                return Optional.empty();
            }
            CompoundTag palette = child(blocks, "Palette");
            byte[] data = blocks.getByteArray("Data");
            if (palette == null || data.length == 0) {
                return Optional.empty();
            }
            // Dimensions are read as signed shorts, and any zero or negative value is rejected
            // below.
            int width = schematic.getShort("Width");
            int height = schematic.getShort("Height");
            int length = schematic.getShort("Length");
            if (width <= 0 || height <= 0 || length <= 0) {
                throw new SchematicException("schematic " + schematicFile.getFileName() + " has invalid dimensions.");
            }
            // Example: 4 wide, 3 high, 5 long needs 60 palette references.
            int expected = width * height * length;
            String[] paletteById = paletteById(schematicFile, palette);
            int[] paletteRefs = decodeBlockData(schematicFile, data, expected);
            Map<BlockPos, String[]> rawSignLines = rawSignLines(schematicFile);
            List<PasteBlock> pasteBlocks = new ArrayList<>(expected);
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < length; z++) {
                    for (int x = 0; x < width; x++) {
                        // x varies fastest, then z, then y. Example: with width 4 and length 5,
                        // (x=1,y=2,z=3) gives 1 + 12 + 40 = 53.
                        int index = x + (z * width) + (y * width * length);
                        int paletteId = paletteRefs[index];
                        // Rejects an id beyond the palette array and an id that falls in a gap no
                        // palette entry filled.
                        if (paletteId < 0 || paletteId >= paletteById.length || paletteById[paletteId] == null) {
                            throw new SchematicException("schematic " + schematicFile.getFileName() + " references missing palette id " + paletteId + ".");
                        }
                        BlockPos source = new BlockPos(x, y, z);
                        // No clipboard block exists on this path, so only the raw NBT sign text
                        // can trigger a replacement.
                        BlockData blockData = replacementData(rawSignLines.get(source), parser, replacements);
                        if (blockData == null) {
                            blockData = blockData(schematicFile, source, paletteById[paletteId]);
                        }
                        blockData = BlockDataRotator.rotate(blockData, transform.rotation());
                        pasteBlocks.add(new PasteBlock(transform.transformLocal(source), blockData));
                    }
                }
            }
            return Optional.of(pasteBlocks);
        } catch (IOException ex) {
            throw new SchematicException("failed to read schematic " + schematicFile.getFileName() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * WorldEdit picks the reader from the file; null means no known format matched.
     */
    private Clipboard load(Path schematicFile) throws SchematicException {
        ClipboardFormat format = ClipboardFormats.findByFile(schematicFile.toFile());
        if (format == null) {
            throw new SchematicException("unsupported schematic format for " + schematicFile.getFileName() + ".");
        }
        try (InputStream inputStream = Files.newInputStream(schematicFile); ClipboardReader reader = format.getReader(inputStream)) {
            return reader.read();
        } catch (IOException ex) {
            throw new SchematicException("failed to read schematic " + schematicFile.getFileName() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Sorting by y, then z, then x matches the raw decode loop's order. Both paste paths therefore
     * yield blocks in the same order, and markers are numbered bottom-up. Example: (5,0,0)
     * precedes (0,1,0).
     */
    private static List<BlockVector3> sortedPoints(Clipboard clipboard) {
        List<BlockVector3> points = new ArrayList<>();
        for (BlockVector3 point : clipboard.getRegion()) {
            points.add(point);
        }
        points.sort(Comparator.comparingInt(BlockVector3::getBlockY)
                .thenComparingInt(BlockVector3::getBlockZ)
                .thenComparingInt(BlockVector3::getBlockX));
        return points;
    }

    private static BlockData replacementData(
            BaseBlock block,
            MarkerParser parser,
            Map<MarkerType, Material> replacements,
            String[] rawLines) {
        // The clipboard text is preferred when it has a header. Raw lines replace it only when the
        // raw map had an entry for this position.
        String[] lines = signLines(block, parser);
        if (!parser.hasMarkerHeader(lines) && rawLines != null) {
            lines = rawLines;
        }
        return replacementData(lines, parser, replacements);
    }

    /**
     * Returns null, meaning keep the original block, when there is no header, the marker is
     * invalid, or no material is configured for its type. Unlike `scan`, invalid markers are not
     * reported here.
     */
    private static BlockData replacementData(String[] lines, MarkerParser parser, Map<MarkerType, Material> replacements) {
        if (!parser.hasMarkerHeader(lines)) {
            return null;
        }
        MarkerParseResult parsed = parser.parse(lines);
        if (!parsed.valid()) {
            return null;
        }
        Material replacement = replacements.get(parsed.marker().type());
        return replacement == null ? null : replacement.createBlockData();
    }

    /**
     * The palette maps state string to id; this inverts it into an array indexed by id. Example:
     * {stone:0, air:2} gives [stone, null, air]. Ids must be numeric and non-negative, and the
     * palette must not be empty.
     */
    private static String[] paletteById(Path schematicFile, CompoundTag palette) throws SchematicException {
        int max = -1;
        Map<Integer, String> entries = new HashMap<>();
        for (Map.Entry<String, Tag<?, ?>> entry : palette.getValue().entrySet()) {
            Object value = entry.getValue().getValue();
            if (!(value instanceof Number number)) {
                throw new SchematicException("schematic " + schematicFile.getFileName() + " has a non-numeric palette id for " + entry.getKey() + ".");
            }
            int id = number.intValue();
            if (id < 0) {
                throw new SchematicException("schematic " + schematicFile.getFileName() + " has negative palette id " + id + ".");
            }
            entries.put(id, entry.getKey());
            max = Math.max(max, id);
        }
        if (max < 0) {
            throw new SchematicException("schematic " + schematicFile.getFileName() + " has an empty block palette.");
        }
        String[] byId = new String[max + 1];
        for (Map.Entry<Integer, String> entry : entries.entrySet()) {
            byId[entry.getKey()] = entry.getValue();
        }
        return byId;
    }

    // Decodes the varint-encoded palette indices of the block data array.
    private static int[] decodeBlockData(Path schematicFile, byte[] data, int expected) throws SchematicException {
        // Each byte adds its low 7 bits, least significant group first, and a set high bit means
        // another byte follows. Example: bytes 0x96 0x01 give 22 + (1 << 7) = 150. Bytes left over
        // once `expected` values are decoded are ignored.
        int[] decoded = new int[expected];
        int output = 0;
        int input = 0;
        while (input < data.length && output < expected) {
            int value = 0;
            int shift = 0;
            int read = 0;
            while (true) {
                if (input >= data.length) {
                    throw new SchematicException("schematic " + schematicFile.getFileName() + " has truncated block palette data.");
                }
                int current = data[input++] & 0xFF;
                value |= (current & 0x7F) << shift;
                read++;
                if ((current & 0x80) == 0) {
                    decoded[output++] = value;
                    break;
                }
                shift += 7;
                // A fifth continuation byte would push the shift to 35 bits, beyond an int, so it
                // is rejected.
                if (read >= 5) {
                    throw new SchematicException("schematic " + schematicFile.getFileName() + " has invalid block palette varint data.");
                }
            }
        }
        // The outer loop also stops when the input runs out between values, leaving `output` short
        // of `expected`.
        if (output != expected) {
            throw new SchematicException("schematic " + schematicFile.getFileName() + " decoded " + output + " blocks but expected " + expected + ".");
        }
        return decoded;
    }

    /**
     * `Bukkit.createBlockData` throws `IllegalArgumentException` for a state string it cannot
     * parse. That error is rethrown with the schematic name and position.
     */
    private static BlockData blockData(Path schematicFile, BlockPos point, String value) throws SchematicException {
        try {
            return Bukkit.createBlockData(value);
        } catch (IllegalArgumentException ex) {
            throw new SchematicException("schematic " + schematicFile.getFileName() + " has unsupported block state \"" + value + "\" at " + point.compact() + ".", ex);
        }
    }

    /**
     * Non-sign blocks yield an empty array. The order of choice is: adapter text with a header,
     * NBT text with a header, adapter text with any non-blank line, and finally NBT text.
     */
    private static String[] signLines(BaseBlock block, MarkerParser parser) {
        if (!isSign(block)) {
            return new String[0];
        }
        String[] adapterLines = new String[0];
        if (block instanceof SignBlock signBlock) {
            adapterLines = normalizeLines(signBlock.getText());
        }
        String[] nbtLines = nbtSignLines(block);
        if (parser.hasMarkerHeader(adapterLines)) {
            return adapterLines;
        }
        if (parser.hasMarkerHeader(nbtLines)) {
            return nbtLines;
        }
        return hasAnyText(adapterLines) ? adapterLines : nbtLines;
    }

    /**
     * Sign text is read from the raw NBT independently of WorldEdit. Block entities are taken from
     * `Blocks`, or from the schematic level when that list is empty. Only signs with some text are
     * kept. Any `IOException` or runtime error yields an empty map, leaving callers with the
     * clipboard text alone.
     */
    private static Map<BlockPos, String[]> rawSignLines(Path schematicFile) {
        try (InputStream rawInput = Files.newInputStream(schematicFile); InputStream fileInput = new GZIPInputStream(rawInput); NBTInputStream nbt = new NBTInputStream(fileInput)) {
            Tag<?, ?> rootTag = nbt.readNamedTag().getTag();
            if (!(rootTag instanceof CompoundTag root)) {
                return Map.of();
            }
            CompoundTag schematic = child(root, "Schematic");
            if (schematic == null) {
                schematic = root;
            }
            CompoundTag blocks = child(schematic, "Blocks");
            List<CompoundTag> blockEntities = blocks == null ? List.of() : blocks.getList("BlockEntities", CompoundTag.class);
            if (blockEntities.isEmpty()) {
                blockEntities = schematic.getList("BlockEntities", CompoundTag.class);
            }
            Map<BlockPos, String[]> result = new HashMap<>();
            for (CompoundTag blockEntity : blockEntities) {
                CompoundTag data = child(blockEntity, "Data");
                CompoundTag signData = data == null ? blockEntity : data;
                // The entity id is taken from `Id` on the entity, or from lowercase `id` inside
                // its data when `Id` is blank.
                String id = blockEntity.getString("Id");
                if (id.isBlank()) {
                    id = signData.getString("id");
                }
                if (!(id.endsWith(":sign") || id.endsWith(":hanging_sign") || id.endsWith("_sign") || id.endsWith("_hanging_sign"))) {
                    continue;
                }
                // The `Pos` int array is preferred; when it is absent, the `x`, `y`, `z` ints of
                // the sign data are used.
                BlockPos point = position(blockEntity);
                if (point == null) {
                    point = new BlockPos(signData.getInt("x"), signData.getInt("y"), signData.getInt("z"));
                }
                String[] lines = signLinesFromJnbt(signData);
                if (hasAnyText(lines)) {
                    result.put(point, lines);
                }
            }
            return result;
        } catch (IOException | RuntimeException ignored) {
            return Map.of();
        }
    }

    /**
     * Returns null when the key is absent or holds a non-compound tag, so callers can test a
     * single value.
     */
    private static CompoundTag child(CompoundTag tag, String key) {
        Tag<?, ?> child = tag.getValue().get(key);
        return child instanceof CompoundTag compound ? compound : null;
    }

    /**
     * Fewer than three entries returns null, which sends the caller to the separate x, y, z
     * fields.
     */
    private static BlockPos position(CompoundTag tag) {
        int[] pos = tag.getIntArray("Pos");
        if (pos.length < 3) {
            return null;
        }
        return new BlockPos(pos[0], pos[1], pos[2]);
    }

    private static String[] signLinesFromJnbt(CompoundTag tag) {
        String[] legacy = new String[] {
                tag.getString("Text1"),
                tag.getString("Text2"),
                tag.getString("Text3"),
                tag.getString("Text4")
        };
        if (!legacy[0].isBlank() || !legacy[1].isBlank()) {
            return normalizeLines(legacy);
        }
        String[] front = textSideLinesJnbt(tag, "front_text");
        if (hasAnyText(front)) {
            return front;
        }
        String[] back = textSideLinesJnbt(tag, "back_text");
        if (hasAnyText(back)) {
            return back;
        }
        return new String[0];
    }

    /**
     * Copies at most four messages; missing slots stay null and become "" in `normalizeLines`.
     */
    private static String[] textSideLinesJnbt(CompoundTag tag, String key) {
        CompoundTag side = child(tag, key);
        if (side == null) {
            return new String[0];
        }
        List<? extends Tag<?, ?>> messages = side.getList("messages");
        String[] lines = new String[4];
        for (int i = 0; i < Math.min(4, messages.size()); i++) {
            Object value = messages.get(i).getValue();
            lines[i] = value == null ? "" : value.toString();
        }
        return normalizeLines(lines);
    }

    /**
     * Reads the block's own NBT, tries its top-level sign tags first, then a nested `Data`
     * compound.
     */
    private static String[] nbtSignLines(BaseBlock block) {
        LinCompoundTag tag = block.getNbtReference() == null ? null : block.getNbtReference().getValue();
        if (tag == null) {
            return new String[0];
        }
        String[] direct = signLinesFromTag(tag);
        if (hasAnyText(direct)) {
            return direct;
        }
        LinCompoundTag data = tag.findTag("Data", LinTagType.compoundTag());
        if (data != null) {
            String[] nested = signLinesFromTag(data);
            if (hasAnyText(nested)) {
                return nested;
            }
        }
        return new String[0];
    }

    private static String[] signLinesFromTag(LinCompoundTag tag) {
        String[] legacy = new String[] {
                stringTag(tag, "Text1"),
                stringTag(tag, "Text2"),
                stringTag(tag, "Text3"),
                stringTag(tag, "Text4")
        };
        if (!legacy[0].isBlank() || !legacy[1].isBlank()) {
            return normalizeLines(legacy);
        }
        String[] front = textSideLines(tag, "front_text");
        if (hasAnyText(front)) {
            return front;
        }
        String[] back = textSideLines(tag, "back_text");
        if (hasAnyText(back)) {
            return back;
        }
        return new String[0];
    }

    private static String[] textSideLines(LinCompoundTag tag, String key) {
        LinCompoundTag side = tag.findTag(key, LinTagType.compoundTag());
        if (side == null) {
            return new String[0];
        }
        // Absent when the key is missing or not a list of strings, giving an empty result.
        LinListTag<LinStringTag> messages = side.findListTag("messages", LinTagType.stringTag());
        if (messages == null) {
            return new String[0];
        }
        String[] lines = new String[4];
        for (int i = 0; i < Math.min(4, messages.value().size()); i++) {
            lines[i] = messages.get(i).value();
        }
        return normalizeLines(lines);
    }

    /**
     * Null, empty or all-blank input counts as no text.
     */
    private static boolean hasAnyText(String[] lines) {
        if (lines == null) {
            return false;
        }
        for (String line : lines) {
            if (line != null && !line.isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on the block type id suffix alone, so any standing, wall or hanging sign variant
     * qualifies.
     */
    private static boolean isSign(BaseBlock block) {
        String id = block.getBlockType().id();
        return id.endsWith("_sign")
                || id.endsWith("_wall_sign")
                || id.endsWith("_hanging_sign")
                || id.endsWith("_wall_hanging_sign");
    }

    /**
     * The facing comes from `Directional` or, failing that, `Rotatable`.
     * `CardinalDirection.fromBlockFace` decides whether that face maps to a cardinal direction.
     */
    private static Optional<CardinalDirection> signFacing(BaseBlock block) {
        BlockData data = BukkitAdapter.adapt(block);
        BlockFace face = null;
        if (data instanceof Directional directional) {
            face = directional.getFacing();
        } else if (data instanceof Rotatable rotatable) {
            face = rotatable.getRotation();
        }
        return face == null ? Optional.empty() : CardinalDirection.fromBlockFace(face);
    }

    private static String stringTag(LinCompoundTag tag, String key) {
        LinStringTag stringTag = tag.findTag(key, LinTagType.stringTag());
        return stringTag == null ? "" : stringTag.value();
    }

    /**
     * Always returns exactly four entries, each JSON-stripped and trimmed. Null or short input is
     * padded with "".
     */
    private static String[] normalizeLines(String[] raw) {
        String[] normalized = new String[4];
        for (int i = 0; i < normalized.length; i++) {
            String value = raw != null && raw.length > i && raw[i] != null ? raw[i] : "";
            normalized[i] = stripJsonText(value).trim();
        }
        return normalized;
    }

    /**
     * Example: "\"ORIGIN\"" gives ORIGIN, and {"text":"CONNECTOR"} gives CONNECTOR. Only the first
     * `text` field is taken, up to the next quote. An empty value such as {"text":""} has `end`
     * equal to `start`, so the whole string is returned unchanged.
     */
    private static String stripJsonText(String value) {
        String trimmed = value.trim();
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        String marker = "\"text\":\"";
        int index = trimmed.indexOf(marker);
        if (index >= 0) {
            int start = index + marker.length();
            int end = trimmed.indexOf('"', start);
            if (end > start) {
                return trimmed.substring(start, end);
            }
        }
        return trimmed;
    }

    private static BlockPos toBlockPos(BlockVector3 vector) {
        return new BlockPos(vector.getBlockX(), vector.getBlockY(), vector.getBlockZ());
    }

    /**
     * Used to rebuild clipboard coordinates by adding this relative offset to `min`.
     */
    private static BlockVector3 toVector(BlockPos pos) {
        return BlockVector3.at(pos.x(), pos.y(), pos.z());
    }
}
