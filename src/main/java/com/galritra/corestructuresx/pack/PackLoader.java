/*
 * Reads every pack folder under the configured packs folder into StructurePack objects and
 * collects problems into ValidationReport instances rather than stopping at the first one. load
 * lists the subfolders in sorted order, builds each one through loadPack, leaves out any pack
 * whose id repeats an earlier folder's id, and merges each pack's own report into a combined
 * report. loadPack starts from fallback metadata and settings, then reads pack.yml, structure.yml,
 * groups.yml and commands.yml, checks references between groups and schematic files, and scans the
 * referenced schematics for marker signs. File-level problems surface as ConfigLoadException and
 * the caller turns them into report entries, while per-entry problems are added directly to the
 * report that is passed down.
 */
package com.galritra.corestructuresx.pack;

import com.galritra.corestructuresx.config.ConfigLoadException;
import com.galritra.corestructuresx.config.CoreConfig;
import com.galritra.corestructuresx.config.YamlFiles;
import com.galritra.corestructuresx.config.YamlMap;
import com.galritra.corestructuresx.geometry.CardinalDirection;
import com.galritra.corestructuresx.model.GenerationMode;
import com.galritra.corestructuresx.schematic.MarkerParser;
import com.galritra.corestructuresx.schematic.MarkerType;
import com.galritra.corestructuresx.schematic.ScannedSchematic;
import com.galritra.corestructuresx.schematic.SchematicException;
import com.galritra.corestructuresx.schematic.SchematicService;
import com.galritra.corestructuresx.validation.ValidationIssue;
import com.galritra.corestructuresx.validation.ValidationReport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.Material;

/**
 * Loads and validates all pack folders.
 */
public final class PackLoader {

    /**
     * Supplies the packs folder, the global max-blocks-per-tick default, the marker header
     * settings, the marker replacement materials and the origin validation flags.
     */
    private final CoreConfig config;
    /**
     * Used only while scanning referenced schematics for markers.
     */
    private final SchematicService schematicService;

    public PackLoader(CoreConfig config, SchematicService schematicService) {
        this.config = config;
        this.schematicService = schematicService;
    }

    /**
     * Loads all packs from disk without mutating runtime state.
     */
    public LoadedPacks load() {
        // Only direct subfolders of the packs folder are loaded, and plain files beside them are
        // ignored. The returned packs map holds the accepted packs, keyed by pack id in folder
        // order. The report holds every issue from every folder, including folders whose pack was
        // rejected.
        ValidationReport report = new ValidationReport();
        // A LinkedHashMap keeps packs in the sorted folder order, so iteration over the loaded
        // packs matches the on-disk listing.
        Map<String, StructurePack> packs = new LinkedHashMap<>();
        // Remembers which folder first claimed each id, so the duplicate message can name both
        // folders.
        Map<String, Path> seenIds = new HashMap<>();

        // A missing packs folder is reported as an error and yields an empty result instead of an
        // exception.
        if (!Files.isDirectory(config.packsFolder())) {
            report.add(ValidationIssue.error(
                    null,
                    config.packsFolder().toString(),
                    null,
                    "packs folder does not exist.",
                    "Create the folder or reload the plugin."
            ));
            return new LoadedPacks(packs, report);
        }

        // Sorting by Path makes duplicate resolution deterministic. For example, folders "a_pack"
        // and "b_pack" that both declare id "ruins" keep a_pack, and b_pack is the one rejected.
        try (Stream<Path> stream = Files.list(config.packsFolder())) {
            List<Path> folders = stream
                    .filter(Files::isDirectory)
                    .sorted()
                    .toList();

            // loadPack never throws a checked exception, so each folder always produces a
            // StructurePack, possibly built from fallback values.
            for (Path folder : folders) {
                StructurePack pack = loadPack(folder);
                String id = pack.metadata().id();

                // The id comes from pack.yml when that file parsed, otherwise from the folder
                // name. A broken pack can therefore still collide with a valid one that uses its
                // folder name as its id.
                if (seenIds.containsKey(id)) {
                    report.add(ValidationIssue.error(
                            id,
                            folder.toString(),
                            "pack.yml.id",
                            "duplicate pack id \"" + id + "\" found in folders \"" + seenIds.get(id).getFileName() + "\" and \"" + folder.getFileName() + "\".",
                            "Use a unique pack id."
                    ));
                    // The duplicate is also written into the rejected pack's own report, so the
                    // pack-local view shows why it was dropped.
                    pack.validationReport().add(ValidationIssue.error(
                            id,
                            "pack.yml",
                            "id",
                            "duplicate pack id.",
                            "Use a unique pack id."
                    ));
                } else {
                    seenIds.put(id, folder);
                    packs.put(id, pack);
                }
                // Runs for accepted and rejected packs alike, so issues found inside a dropped
                // duplicate still reach the combined report.
                report.addAll(pack.validationReport());
            }
        } catch (IOException exception) {
            // This catch is reached only when the folder listing itself fails. The folder list is
            // built before any pack loads, so the packs map is still empty at that point.
            report.add(ValidationIssue.error(
                    null,
                    config.packsFolder().toString(),
                    null,
                    "failed to list packs: " + exception.getMessage(),
                    "Check folder permissions."
            ));
        }

        return new LoadedPacks(packs, report);
    }

    /**
     * Every return path yields a complete StructurePack. The values start as fallbacks and are
     * replaced stage by stage as each file is read successfully, and all issues go to a report
     * owned by this pack. The order is pack.yml first, because its values name the other files,
     * then existence checks, then the structure, groups and commands files, then cross-reference
     * checks, and finally the schematic scan, which needs the parsed groups.
     */
    private StructurePack loadPack(Path folder) {
        ValidationReport report = new ValidationReport();
        PackMetadata metadata = fallbackMetadata(folder);
        StructureSettings settings = fallbackSettings(metadata.id());
        // Empty groups and command groups stand in until the real files are read. Later reference
        // checks then see no groups instead of null.
        GroupsConfig groups = new GroupsConfig(1, Map.of());
        CommandGroupsConfig commands = new CommandGroupsConfig(1, Map.of());
        // Default schematics location, which applies only if pack.yml cannot be read. It is
        // replaced once the metadata names its own folder.
        Path schematicsFolder = folder.resolve("schematics");
        // Filled by scanReferencedSchematics and keyed by the schematic name as written in the
        // group entries.
        Map<String, ScannedSchematic> scanned = new LinkedHashMap<>();

        Path packFile = folder.resolve("pack.yml");
        // Without pack.yml nothing else can be located, so the pack is returned at once, carrying
        // the folder name as its id and the fallback settings.
        if (!Files.exists(packFile)) {
            report.add(ValidationIssue.error(
                    folder.getFileName().toString(),
                    "pack.yml",
                    null,
                    "pack.yml is missing.",
                    "Create pack.yml in the pack folder."
            ));
            return new StructurePack(metadata, settings, groups, commands, schematicsFolder, scanned, report);
        }

        try {
            // If this throws, metadata keeps the folder-based fallback, so the issue and the
            // returned pack use the folder name as the id.
            metadata = readPackMetadata(folder, packFile);
        } catch (IOException | ConfigLoadException exception) {
            report.add(ValidationIssue.error(
                    folder.getFileName().toString(),
                    "pack.yml",
                    null,
                    exception.getMessage(),
                    "Fix pack.yml."
            ));
            return new StructurePack(metadata, settings, groups, commands, schematicsFolder, scanned, report);
        }

        // Only a warning is raised here: the pack id, not the folder name, is what load uses for
        // duplicate detection and keys.
        if (!folder.getFileName().toString().equals(metadata.id())) {
            report.add(ValidationIssue.warning(
                    metadata.id(),
                    "pack.yml",
                    "id",
                    "folder name differs from pack id.",
                    "This is allowed, but matching names make operations clearer."
            ));
        }

        // All configured file names resolve against the pack folder. The defaults come from
        // readPackMetadata, for example "structure.yml" and "schematics".
        Path structureFile = folder.resolve(metadata.structureFile());
        Path groupsFile = folder.resolve(metadata.groupsFile());
        Path commandsFile = folder.resolve(metadata.commandsFile());
        schematicsFolder = folder.resolve(metadata.schematicsFolder());

        // Missing structure and groups files and a missing schematics folder are errors, while no
        // such check exists for the commands file, so a pack without commands.yml keeps empty
        // command groups silently.
        if (!Files.exists(structureFile)) {
            report.add(ValidationIssue.error(metadata.id(), metadata.structureFile(), null, "structure.yml is missing.", "Create the structure file configured in pack.yml."));
        }
        if (!Files.exists(groupsFile)) {
            report.add(ValidationIssue.error(metadata.id(), metadata.groupsFile(), null, "groups.yml is missing.", "Create the groups file configured in pack.yml."));
        }
        if (!Files.isDirectory(schematicsFolder)) {
            report.add(ValidationIssue.error(metadata.id(), metadata.schematicsFolder(), null, "schematics folder is missing.", "Create the configured schematics folder."));
        }

        // When structure.yml is missing or fails to parse, settings stay at fallbackSettings,
        // which is marked disabled and uses start group "entrance".
        if (Files.exists(structureFile)) {
            try {
                settings = readStructureSettings(metadata.id(), structureFile, config.maxBlocksPerTick());
            } catch (IOException | ConfigLoadException exception) {
                report.add(ValidationIssue.error(metadata.id(), metadata.structureFile(), null, exception.getMessage(), "Fix structure.yml."));
            }
        }

        if (Files.exists(groupsFile)) {
            try {
                // A ConfigLoadException here discards everything read so far from groups.yml,
                // leaving the empty placeholder. Entry-level issues that were already added to the
                // report before the throw stay in it.
                groups = readGroups(metadata.id(), groupsFile, report);
            } catch (IOException | ConfigLoadException exception) {
                report.add(ValidationIssue.error(metadata.id(), metadata.groupsFile(), null, exception.getMessage(), "Fix groups.yml."));
            }
        }

        if (Files.exists(commandsFile)) {
            try {
                commands = readCommands(metadata.id(), commandsFile, report);
            } catch (IOException | ConfigLoadException exception) {
                report.add(ValidationIssue.error(metadata.id(), metadata.commandsFile(), null, exception.getMessage(), "Fix commands.yml."));
            }
        }

        // Runs even when earlier stages fell back, so a fallback start group or empty groups
        // produce further reference errors in the same report.
        validatePackReferences(metadata, settings, groups, schematicsFolder, report);

        // Both marker stages depend on the folder existing. Without it, scanned stays empty and no
        // marker or endpoint issues are produced.
        if (Files.isDirectory(schematicsFolder)) {
            scanReferencedSchematics(metadata, groups, schematicsFolder, scanned, report);
            validateScannedMarkers(metadata, groups, commands, scanned, report);
        }

        return new StructurePack(metadata, settings, groups, commands, schematicsFolder, scanned, report);
    }

    /**
     * Only pack-version 1 is accepted, and an absent key counts as 1. The id must pass validateId,
     * and the name defaults to the id. The remaining keys fall back to the defaults seen below,
     * which loadPack resolves against the pack folder.
     */
    private PackMetadata readPackMetadata(Path folder, Path file) throws IOException, ConfigLoadException {
        YamlMap root = YamlFiles.load(file);
        int version = root.integer("pack-version", 1);
        if (version != 1) {
            // Problem messages follow a "Path: ...\nProblem: ..." layout, which ends up as the
            // issue message in loadPack's report.
            throw new ConfigLoadException("Path: pack-version\nProblem: unsupported pack version " + version + ".");
        }
        String id = root.string("id");
        validateId(id, "pack.yml.id");
        return new PackMetadata(
                folder,
                version,
                id,
                root.string("name", id),
                root.string("version", "1.0.0"),
                root.string("author", "unknown"),
                root.string("structure", "structure.yml"),
                root.string("groups", "groups.yml"),
                root.string("commands", "commands.yml"),
                root.string("schematics-folder", "schematics")
        );
    }

    /**
     * The method throws at the first invalid value, so at most one structure.yml problem is
     * reported per load. Each optional section that is absent is replaced by an empty YamlMap
     * carrying the section's path, so every default below applies and error paths still name the
     * right key. globalMaxBlocksPerTick becomes the default for
     * performance.paste.max-blocks-per-tick.
     */
    private StructureSettings readStructureSettings(String packId, Path file, int globalMaxBlocksPerTick) throws IOException, ConfigLoadException {
        YamlMap root = YamlFiles.load(file);
        int version = root.integer("structure-version", 1);
        if (version != 1) {
            throw new ConfigLoadException("Path: structure-version\nProblem: unsupported structure version " + version + ".");
        }
        String id = root.string("id");
        // The structure id must equal the pack id exactly, for example id "crypt" in a pack whose
        // pack.yml id is "crypt".
        if (!packId.equals(id)) {
            throw new ConfigLoadException("Path: id\nProblem: structure id \"" + id + "\" must match pack id \"" + packId + "\".");
        }

        YamlMap start = root.child("start");
        // A missing start.mode counts as MANUAL, and the comparison ignores case, so "manual" is
        // accepted.
        if (!"MANUAL".equalsIgnoreCase(start.string("mode", "MANUAL"))) {
            throw new ConfigLoadException("Path: start.mode\nProblem: only MANUAL start mode is supported in v1.");
        }

        YamlMap generation = root.child("generation");
        // generation.mode is read without a default and mapped through enumValue, so an unknown
        // text becomes a ConfigLoadException naming generation.mode.
        GenerationMode mode = enumValue(GenerationMode.class, generation.string("mode"), "generation.mode");

        YamlMap placement = root.optionalChild("placement").orElse(new YamlMap(Map.of(), "placement"));
        String nativeFacingValue = placement.string("native-facing", "SOUTH");
        // native-facing defaults to SOUTH. Any text CardinalDirection.fromString cannot map ends
        // in the NORTH/EAST/SOUTH/WEST message.
        CardinalDirection nativeFacing = CardinalDirection.fromString(nativeFacingValue)
                .orElseThrow(() -> new ConfigLoadException("Path: placement.native-facing\nProblem: expected NORTH, EAST, SOUTH, or WEST."));
        YamlMap offset = placement.optionalChild("offset").orElse(new YamlMap(Map.of(), "placement.offset"));
        // forward defaults to 1 and left and right to 0. The vertical part comes from "up" or
        // "height", as verticalOffset decides.
        StructureSettings.OriginOffset originOffset = new StructureSettings.OriginOffset(
                offset.integer("forward", 1),
                offset.integer("left", 0),
                offset.integer("right", 0),
                verticalOffset(offset)
        );
        // Only the three horizontal counts must be non-negative. The vertical value is not
        // range-checked here, so up: -2 passes.
        if (originOffset.forward() < 0 || originOffset.left() < 0 || originOffset.right() < 0) {
            throw new ConfigLoadException("Path: placement.offset\nProblem: forward, left and right must be zero or positive block counts.");
        }

        YamlMap automatic = generation.optionalChild("automatic").orElse(new YamlMap(Map.of(), "generation.automatic"));
        YamlMap order = automatic.optionalChild("connector-order").orElse(new YamlMap(Map.of(), "generation.automatic.connector-order"));
        // The connector order texts default to the only supported values, and job-delay defaults
        // to 40 and must be zero or more.
        StructureSettings.AutomaticSettings automaticSettings = new StructureSettings.AutomaticSettings(
                order.string("primary", "NEAREST_TO_ORIGIN"),
                order.string("secondary", "FIFO"),
                automatic.integer("job-delay", 40)
        );
        if (automaticSettings.jobDelayTicks() < 0) {
            throw new ConfigLoadException("Path: generation.automatic.job-delay\nProblem: value must not be negative.");
        }
        // Both order checks ignore case, so "fifo" passes, and the text is stored as written.
        if (!"NEAREST_TO_ORIGIN".equalsIgnoreCase(automaticSettings.primaryOrder())) {
            throw new ConfigLoadException("Path: generation.automatic.connector-order.primary\nProblem: only NEAREST_TO_ORIGIN is supported in v1.");
        }
        if (!"FIFO".equalsIgnoreCase(automaticSettings.secondaryOrder())) {
            throw new ConfigLoadException("Path: generation.automatic.connector-order.secondary\nProblem: only FIFO is supported in v1.");
        }

        YamlMap lookahead = generation.optionalChild("lookahead").orElse(new YamlMap(Map.of(), "generation.lookahead"));
        StructureSettings.LookaheadSettings lookaheadSettings = new StructureSettings.LookaheadSettings(
                lookahead.bool("enabled", false),
                lookahead.integer("depth", 0),
                lookahead.string("connector-policy", "ALL_CONNECTORS")
        );
        // Taken together these checks allow depth 0 only when lookahead is disabled and 1 to 10
        // when it is enabled. For example, enabled with depth 0 fails, disabled with depth 0
        // passes, and depth 11 fails either way.
        if (lookaheadSettings.depth() < 0) {
            throw new ConfigLoadException("Path: generation.lookahead.depth\nProblem: value must not be negative.");
        }
        if (lookaheadSettings.enabled() && lookaheadSettings.depth() < 1) {
            throw new ConfigLoadException("Path: generation.lookahead.depth\nProblem: enabled lookahead requires depth at least 1.");
        }
        if (lookaheadSettings.depth() > 10) {
            throw new ConfigLoadException("Path: generation.lookahead.depth\nProblem: maximum supported lookahead depth is 10.");
        }
        // The policy is compared in normalized form, and that normalized text is what gets stored
        // through the rebuilt record below.
        String policy = YamlMap.normalizeEnum(lookaheadSettings.connectorPolicy());
        if (!"ALL_CONNECTORS".equals(policy) && !"ANY_CONNECTOR".equals(policy)) {
            throw new ConfigLoadException("Path: generation.lookahead.connector-policy\nProblem: expected ALL_CONNECTORS or ANY_CONNECTOR.");
        }
        lookaheadSettings = new StructureSettings.LookaheadSettings(
                lookaheadSettings.enabled(),
                lookaheadSettings.depth(),
                policy
        );

        YamlMap recovery = generation.optionalChild("recovery").orElse(new YamlMap(Map.of(), "generation.recovery"));
        StructureSettings.Recovery recoverySettings = new StructureSettings.Recovery(recovery.bool("backtrack-on-blocked", false));

        YamlMap proximity = generation.optionalChild("player-proximity").orElse(new YamlMap(Map.of(), "generation.player-proximity"));
        // check-interval goes through parseTicks, so "20t" and "20" both give 20. default-radius
        // defaults to 0 and must not be negative.
        StructureSettings.ProximitySettings proximitySettings = new StructureSettings.ProximitySettings(
                parseTicks(proximity.string("check-interval", "20t"), "generation.player-proximity.check-interval"),
                proximity.integer("default-radius", 0)
        );
        if (proximitySettings.defaultRadius() < 0) {
            throw new ConfigLoadException("Path: generation.player-proximity.default-radius\nProblem: value must not be negative.");
        }

        YamlMap limits = generation.optionalChild("limits").orElse(new YamlMap(Map.of(), "generation.limits"));
        // Defaults are 150 modules, radius 300 and 40 open connectors. Each must be at least 1, so
        // max-modules: 0 is rejected.
        StructureSettings.Limits limitSettings = new StructureSettings.Limits(
                limits.integer("max-modules", 150),
                limits.integer("max-radius", 300),
                limits.integer("max-open-connectors", 40)
        );
        if (limitSettings.maxModules() < 1 || limitSettings.maxRadius() < 1 || limitSettings.maxOpenConnectors() < 1) {
            throw new ConfigLoadException("Path: generation.limits\nProblem: all limits must be at least 1.");
        }

        YamlMap completion = generation.optionalChild("completion").orElse(new YamlMap(Map.of(), "generation.completion"));
        StructureSettings.Completion completionSettings = new StructureSettings.Completion(
                completion.bool("require-all-connectors-resolved", true),
                completion.bool("enter-closing-when-limits-reached", true)
        );
        // Setting require-all-connectors-resolved to false is always rejected, so a loaded pack
        // only ever carries true here.
        if (!completionSettings.requireAllConnectorsResolved()) {
            throw new ConfigLoadException("Path: generation.completion.require-all-connectors-resolved\nProblem: CoreStructuresX v1 requires all connectors to be resolved before completion.");
        }

        YamlMap spaceCheck = root.optionalChild("space-check").orElse(new YamlMap(Map.of(), "space-check"));
        YamlMap overlap = spaceCheck.optionalChild("overlap").orElse(new YamlMap(Map.of(), "space-check.overlap"));
        // Only the SCHEMATIC_BOUNDING_BOX mode, compared ignoring case, and a padding of zero or
        // more are accepted.
        StructureSettings.Overlap overlapSettings = new StructureSettings.Overlap(
                overlap.string("mode", "SCHEMATIC_BOUNDING_BOX"),
                overlap.integer("padding", 0),
                overlap.bool("double-pass-block-check", false)
        );
        if (!"SCHEMATIC_BOUNDING_BOX".equalsIgnoreCase(overlapSettings.mode())) {
            throw new ConfigLoadException("Path: space-check.overlap.mode\nProblem: only SCHEMATIC_BOUNDING_BOX is supported in v1.");
        }
        if (overlapSettings.padding() < 0) {
            throw new ConfigLoadException("Path: space-check.overlap.padding\nProblem: padding must not be negative.");
        }

        YamlMap blockCheck = spaceCheck.optionalChild("block-check").orElse(new YamlMap(Map.of(), "space-check.block-check"));
        // Replaceable materials are parsed before the enabled flag is consulted, so an invalid
        // material name fails the file even when block-check is disabled.
        Set<Material> replaceable = readMaterials(blockCheck, "replaceable");
        StructureSettings.BlockCheck blockCheckSettings = new StructureSettings.BlockCheck(
                blockCheck.bool("enabled", false),
                blockCheck.string("mode", "WHITELIST"),
                replaceable
        );
        // The mode is checked only when block-check is enabled, so a disabled section may carry
        // any mode text.
        if (blockCheckSettings.enabled() && !"WHITELIST".equalsIgnoreCase(blockCheckSettings.mode())) {
            throw new ConfigLoadException("Path: space-check.block-check.mode\nProblem: only WHITELIST is supported in v1.");
        }
        // A double pass needs the block check it repeats, so enabling it without
        // block-check.enabled fails the file.
        if (overlapSettings.doublePassBlockCheck() && !blockCheckSettings.enabled()) {
            throw new ConfigLoadException("Path: space-check.overlap.double-pass-block-check\nProblem: double pass requires space-check.block-check.enabled: true.");
        }

        // Both sides of each post-paste pair must be block materials, as readMaterialMap enforces.
        Map<Material, Material> postPasteReplacements = readMaterialMap(spaceCheck, "post-paste-replacements");

        YamlMap performance = root.optionalChild("performance").orElse(new YamlMap(Map.of(), "performance"));
        YamlMap paste = performance.optionalChild("paste").orElse(new YamlMap(Map.of(), "performance.paste"));
        // max-blocks-per-tick falls back to the global config value, so a pack without its own
        // setting follows the server-wide limit. The mode must be CHUNKED, and the per-tick count
        // and active-job count must each be at least 1.
        StructureSettings.PastePerformance pastePerformance = new StructureSettings.PastePerformance(
                paste.string("mode", "CHUNKED"),
                paste.integer("max-blocks-per-tick", globalMaxBlocksPerTick),
                paste.bool("paste-air", true),
                paste.integer("max-active-jobs-per-instance", 1)
        );
        if (!"CHUNKED".equalsIgnoreCase(pastePerformance.mode())) {
            throw new ConfigLoadException("Path: performance.paste.mode\nProblem: only CHUNKED is supported in v1.");
        }
        if (pastePerformance.maxBlocksPerTick() < 1) {
            throw new ConfigLoadException("Path: performance.paste.max-blocks-per-tick\nProblem: value must be at least 1.");
        }
        if (pastePerformance.maxActiveJobsPerInstance() < 1) {
            throw new ConfigLoadException("Path: performance.paste.max-active-jobs-per-instance\nProblem: value must be at least 1.");
        }

        // enabled defaults to true, and the start group is read here without a default.
        // validatePackReferences later checks that the group exists in groups.yml.
        return new StructureSettings(
                version,
                id,
                root.bool("enabled", true),
                start.string("group"),
                mode,
                nativeFacing,
                originOffset,
                automaticSettings,
                lookaheadSettings,
                recoverySettings,
                proximitySettings,
                limitSettings,
                completionSettings,
                new StructureSettings.SpaceCheck(overlapSettings, blockCheckSettings, postPasteReplacements),
                pastePerformance
        );
    }

    /**
     * Produces groups in file order. Structural problems of a whole group or entry are added to
     * the report and skipped, while an invalid group id or a malformed list or override throws,
     * which aborts the whole file.
     */
    private GroupsConfig readGroups(String packId, Path file, ValidationReport report) throws IOException, ConfigLoadException {
        YamlMap root = YamlFiles.load(file);
        int version = root.integer("groups-version", 1);
        if (version != 1) {
            throw new ConfigLoadException("Path: groups-version\nProblem: unsupported groups version " + version + ".");
        }
        YamlMap groupsRoot = root.child("groups");
        Map<String, GroupDefinition> groups = new LinkedHashMap<>();
        for (Map.Entry<String, Object> groupEntry : groupsRoot.values().entrySet()) {
            String groupId = groupEntry.getKey();
            // The id check runs before the type check, so a badly named group aborts the file even
            // if its body would also be rejected.
            validateId(groupId, "groups." + groupId);
            // A non-section group is reported and left out of the result, so references to it
            // later fail as non-existent groups.
            if (!(groupEntry.getValue() instanceof Map<?, ?> map)) {
                report.add(ValidationIssue.error(packId, "groups.yml", "groups." + groupId, "group must be a YAML section.", "Define entries for this group."));
                continue;
            }
            YamlMap groupMap = new YamlMap(YamlMap.castMap(map), "groups." + groupId);
            List<GroupEntry> entries = readGroupEntries(packId, groupMap, groupId, report);
            // fallback-groups and closing-groups are optional. Their names are not resolved here,
            // because validatePackReferences checks them against the finished map.
            List<String> fallbackGroups = readStringList(groupMap, "fallback-groups");
            List<String> closingGroups = readStringList(groupMap, "closing-groups");
            // A group whose entries all failed is still stored, with an empty entry list, after
            // readGroupEntries has reported it.
            groups.put(groupId, new GroupDefinition(groupId, entries, fallbackGroups, closingGroups));
        }
        return new GroupsConfig(version, groups);
    }

    /**
     * Same shape as readGroups, but each group holds weighted command entries and problems are
     * reported against commands.yml.
     */
    private CommandGroupsConfig readCommands(String packId, Path file, ValidationReport report) throws IOException, ConfigLoadException {
        YamlMap root = YamlFiles.load(file);
        int version = root.integer("commands-version", 1);
        if (version != 1) {
            throw new ConfigLoadException("Path: commands-version\nProblem: unsupported commands version " + version + ".");
        }
        YamlMap groupsRoot = root.child("groups");
        Map<String, CommandGroupDefinition> groups = new LinkedHashMap<>();
        for (Map.Entry<String, Object> groupEntry : groupsRoot.values().entrySet()) {
            String groupId = groupEntry.getKey();
            validateId(groupId, "groups." + groupId);
            if (!(groupEntry.getValue() instanceof Map<?, ?> map)) {
                report.add(ValidationIssue.error(packId, "commands.yml", "groups." + groupId, "command group must be a YAML section.", "Define entries for this command group."));
                continue;
            }
            YamlMap groupMap = new YamlMap(YamlMap.castMap(map), "groups." + groupId);
            List<CommandEntry> entries = readCommandEntries(packId, groupMap, groupId, report);
            groups.put(groupId, new CommandGroupDefinition(groupId, entries));
        }
        return new CommandGroupsConfig(version, groups);
    }

    /**
     * Each list item must be a section with a schematic name and a positive weight. The optional
     * offset, replacements and overlap flag are read before the weight check, so a malformed
     * override throws and aborts the file even for an entry whose weight would later be rejected.
     */
    private List<GroupEntry> readGroupEntries(String packId, YamlMap groupMap, String groupId, ValidationReport report) throws ConfigLoadException {
        List<GroupEntry> entries = new ArrayList<>();
        List<?> rawEntries = groupMap.list("entries");
        for (int i = 0; i < rawEntries.size(); i++) {
            Object raw = rawEntries.get(i);
            // The path names the list index, so an issue reads like "groups.hall.entries[2]".
            String path = "groups." + groupId + ".entries[" + i + "]";
            if (!(raw instanceof Map<?, ?> map)) {
                report.add(ValidationIssue.error(packId, "groups.yml", path, "entry must be a YAML section.", "Use schematic and weight keys."));
                continue;
            }
            YamlMap entryMap = new YamlMap(YamlMap.castMap(map), path);
            String schematic = entryMap.string("schematic");
            int weight = entryMap.integer("weight");
            StructureSettings.OriginOffset offsetOverride = readOffsetOverride(entryMap);
            Map<MarkerType, Material> replacementOverrides = readReplacementOverrides(entryMap);
            boolean allowOverlapWithParent = readAllowOverlapWithParent(entryMap);
            // Zero or negative weights are reported and the entry is dropped, so only positive
            // weights reach the GroupEntry list.
            if (weight <= 0) {
                report.add(ValidationIssue.error(packId, "groups.yml", path + ".weight", "weight must be positive.", "Use a value greater than 0."));
                continue;
            }
            entries.add(new GroupEntry(schematic, weight, offsetOverride, replacementOverrides, allowOverlapWithParent));
        }
        // An empty result is reported, but the caller still stores the group with no entries.
        if (entries.isEmpty()) {
            report.add(ValidationIssue.error(packId, "groups.yml", "groups." + groupId + ".entries", "group has no valid entries.", "Add at least one weighted schematic entry."));
        }
        return entries;
    }

    /**
     * An entry is kept only if its weight is positive and it has at least one command. The weight
     * is checked first, so an entry failing both checks reports only the weight problem.
     */
    private List<CommandEntry> readCommandEntries(String packId, YamlMap groupMap, String groupId, ValidationReport report) throws ConfigLoadException {
        List<CommandEntry> entries = new ArrayList<>();
        List<?> rawEntries = groupMap.list("entries");
        for (int i = 0; i < rawEntries.size(); i++) {
            Object raw = rawEntries.get(i);
            String path = "groups." + groupId + ".entries[" + i + "]";
            if (!(raw instanceof Map<?, ?> map)) {
                report.add(ValidationIssue.error(packId, "commands.yml", path, "entry must be a YAML section.", "Use commands and weight keys."));
                continue;
            }
            YamlMap entryMap = new YamlMap(YamlMap.castMap(map), path);
            int weight = entryMap.integer("weight");
            List<String> commands = readCommandList(entryMap, "commands");
            if (weight <= 0) {
                report.add(ValidationIssue.error(packId, "commands.yml", path + ".weight", "weight must be positive.", "Use a value greater than 0."));
                continue;
            }
            if (commands.isEmpty()) {
                report.add(ValidationIssue.error(packId, "commands.yml", path + ".commands", "entry has no commands.", "Add at least one command string."));
                continue;
            }
            entries.add(new CommandEntry(commands, weight));
        }
        if (entries.isEmpty()) {
            report.add(ValidationIssue.error(packId, "commands.yml", "groups." + groupId + ".entries", "command group has no valid entries.", "Add at least one weighted command entry."));
        }
        return entries;
    }

    /**
     * Accepts three shapes: a single string, where a blank string yields an empty list that the
     * caller reports, a list of non-blank strings, or a map whose non-blank string values are
     * taken in the map's iteration order. Any other value throws, which aborts the whole commands
     * file rather than just this entry.
     */
    private static List<String> readCommandList(YamlMap entryMap, String key) throws ConfigLoadException {
        Object raw = entryMap.raw(key);
        String path = entryMap.join(key);
        if (raw instanceof String command) {
            return command.isBlank() ? List.of() : List.of(command);
        }
        if (raw instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object value : list) {
                if (value instanceof String command && !command.isBlank()) {
                    result.add(command);
                } else {
                    throw new ConfigLoadException("Path: " + path + "\nProblem: expected commands to be non-empty strings.");
                }
            }
            return List.copyOf(result);
        }
        if (raw instanceof Map<?, ?> map) {
            List<String> result = new ArrayList<>();
            for (Object value : YamlMap.castMap(map).values()) {
                if (value instanceof String command && !command.isBlank()) {
                    result.add(command);
                } else {
                    throw new ConfigLoadException("Path: " + path + "\nProblem: expected command map values to be non-empty strings.");
                }
            }
            return List.copyOf(result);
        }
        throw new ConfigLoadException("Path: " + path + "\nProblem: expected a command string, list, or map.");
    }

    /**
     * Returns null when the entry has no offset key or an explicit null, which means no per-entry
     * override. Otherwise it uses the same defaults and non-negative rule as placement.offset.
     */
    private static StructureSettings.OriginOffset readOffsetOverride(YamlMap entryMap) throws ConfigLoadException {
        if (!entryMap.contains("offset") || entryMap.raw("offset") == null) {
            return null;
        }
        YamlMap offset = entryMap.child("offset");
        StructureSettings.OriginOffset result = new StructureSettings.OriginOffset(
                offset.integer("forward", 1),
                offset.integer("left", 0),
                offset.integer("right", 0),
                verticalOffset(offset)
        );
        if (result.forward() < 0 || result.left() < 0 || result.right() < 0) {
            throw new ConfigLoadException("Path: " + entryMap.join("offset") + "\nProblem: forward, left and right must be zero or positive block counts.");
        }
        return result;
    }

    /**
     * "up" takes precedence and has no default once present, and "height" is read only when "up"
     * is absent. For example, a section with up: 3 and height: 5 gives 3.
     */
    private static int verticalOffset(YamlMap offset) throws ConfigLoadException {
        return offset.contains("up") ? offset.integer("up") : offset.integer("height", 0);
    }

    /**
     * Keys name MarkerType constants through enumValue, and values are block material names
     * matched after upper-casing. An absent or null section yields an empty map, meaning no
     * overrides.
     */
    private static Map<MarkerType, Material> readReplacementOverrides(YamlMap entryMap) throws ConfigLoadException {
        if (!entryMap.contains("replacements") || entryMap.raw("replacements") == null) {
            return Map.of();
        }
        YamlMap replacements = entryMap.child("replacements");
        EnumMap<MarkerType, Material> result = new EnumMap<>(MarkerType.class);
        for (Map.Entry<String, Object> entry : replacements.values().entrySet()) {
            MarkerType type = enumValue(MarkerType.class, entry.getKey(), replacements.join(entry.getKey()));
            if (!(entry.getValue() instanceof String materialName) || materialName.isBlank()) {
                throw new ConfigLoadException("Path: " + replacements.join(entry.getKey()) + "\nProblem: expected a Bukkit block material name.");
            }
            Material material = Material.matchMaterial(materialName.toUpperCase(Locale.ROOT));
            if (material == null || !isBlockMaterial(material)) {
                throw new ConfigLoadException("Path: " + replacements.join(entry.getKey()) + "\nProblem: unknown or non-block Bukkit material \"" + materialName + "\".");
            }
            result.put(type, material);
        }
        return Map.copyOf(result);
    }

    /**
     * allow-overlap-with-parent wins whenever the key is present, even if set to false.
     * overlap-on-parent is read only in its absence, and both default to false.
     */
    private static boolean readAllowOverlapWithParent(YamlMap entryMap) throws ConfigLoadException {
        if (entryMap.contains("allow-overlap-with-parent")) {
            return entryMap.bool("allow-overlap-with-parent", false);
        }
        return entryMap.bool("overlap-on-parent", false);
    }

    /**
     * Adds errors to the report and never throws. It checks the start group, that each entry's
     * schematic file exists, and that every fallback and closing group name is defined. A
     * schematic name used by several entries in one group is reported once per entry.
     */
    private void validatePackReferences(PackMetadata metadata, StructureSettings settings, GroupsConfig groups, Path schematicsFolder, ValidationReport report) {
        if (!groups.groups().containsKey(settings.startGroup())) {
            report.add(ValidationIssue.error(metadata.id(), "structure.yml", "start.group", "start group \"" + settings.startGroup() + "\" does not exist.", "Define it in groups.yml."));
        }

        for (GroupDefinition group : groups.groups().values()) {
            for (GroupEntry entry : group.entries()) {
                Path schematic = schematicsFolder.resolve(entry.schematic());
                if (!Files.exists(schematic)) {
                    report.add(ValidationIssue.error(metadata.id(), "groups.yml", "groups." + group.id() + ".entries", "schematic \"" + entry.schematic() + "\" does not exist in schematics folder.", "Add the .schem file or correct the entry."));
                }
            }
            for (String fallback : group.fallbackGroups()) {
                if (!groups.groups().containsKey(fallback)) {
                    report.add(ValidationIssue.error(metadata.id(), "groups.yml", "groups." + group.id() + ".fallback-groups", "fallback group \"" + fallback + "\" does not exist.", "Define the group or remove the reference."));
                }
            }
            for (String closing : group.closingGroups()) {
                if (!groups.groups().containsKey(closing)) {
                    report.add(ValidationIssue.error(metadata.id(), "groups.yml", "groups." + group.id() + ".closing-groups", "closing group \"" + closing + "\" does not exist.", "Define the group or remove the reference."));
                }
            }
        }
    }

    /**
     * Each distinct schematic name is scanned once, because HashSet.add returns false for a name
     * already seen. Files that do not exist are skipped here since validatePackReferences already
     * reported them, and scan failures become schematic errors with no entry left in scanned.
     */
    private void scanReferencedSchematics(PackMetadata metadata, GroupsConfig groups, Path schematicsFolder, Map<String, ScannedSchematic> scanned, ValidationReport report) {
        MarkerParser parser = new MarkerParser(config.markerHeader(), config.caseInsensitiveHeader());
        // Built from the global config only. Per-entry replacement overrides are not applied
        // during this scan.
        Map<MarkerType, Material> replacements = Map.of(
                MarkerType.ORIGIN, config.replacementFor(CoreConfig.MarkerReplacement.ORIGIN),
                MarkerType.CONNECTOR, config.replacementFor(CoreConfig.MarkerReplacement.CONNECTOR),
                MarkerType.COMMAND, config.replacementFor(CoreConfig.MarkerReplacement.COMMAND)
        );
        Set<String> referenced = new HashSet<>();
        for (GroupDefinition group : groups.groups().values()) {
            for (GroupEntry entry : group.entries()) {
                if (!referenced.add(entry.schematic())) {
                    continue;
                }
                Path schematicFile = schematicsFolder.resolve(entry.schematic());
                if (!Files.exists(schematicFile)) {
                    continue;
                }
                try {
                    scanned.put(entry.schematic(), schematicService.scan(schematicFile, parser, replacements));
                } catch (SchematicException exception) {
                    report.add(ValidationIssue.schematicError(metadata.id(), entry.schematic(), null, exception.getMessage(), "Fix the schematic marker layout."));
                }
            }
        }
    }

    /**
     * The missing-origin rule has three outcomes: an error when require-origin is set, otherwise a
     * warning when strict validation is set, otherwise nothing. Connector and command groups found
     * in schematics must exist in groups.yml and commands.yml respectively.
     */
    private void validateScannedMarkers(PackMetadata metadata, GroupsConfig groups, CommandGroupsConfig commands, Map<String, ScannedSchematic> scanned, ValidationReport report) {
        for (ScannedSchematic schematic : scanned.values()) {
            if (!schematic.explicitOriginMarker()) {
                if (config.requireOrigin()) {
                    report.add(ValidationIssue.schematicError(
                            metadata.id(),
                            schematic.fileName(),
                            null,
                            "schematic has no [CSX] ORIGIN marker and validation.require-origin is enabled.",
                            "Add an ORIGIN marker sign or set validation.require-origin to false to use the clipboard origin fallback."
                    ));
                } else if (config.strictValidation()) {
                    report.add(ValidationIssue.warning(
                            metadata.id(),
                            schematic.fileName(),
                            null,
                            "schematic has no [CSX] ORIGIN marker; using the schematic clipboard origin as fallback.",
                            "Add an ORIGIN marker sign or save the schematic with the intended origin position."
                    ));
                }
            }
            schematic.connectors().forEach(connector -> {
                if (!groups.groups().containsKey(connector.groupId())) {
                    report.add(ValidationIssue.schematicError(metadata.id(), schematic.fileName(), connector.localPosition().compact(), "connector group \"" + connector.groupId() + "\" does not exist.", "Define the group in groups.yml."));
                }
            });
            schematic.commands().forEach(command -> {
                if (!commands.groups().containsKey(command.groupId())) {
                    report.add(ValidationIssue.schematicError(metadata.id(), schematic.fileName(), command.localPosition().compact(), "command group \"" + command.groupId() + "\" does not exist.", "Define the group in commands.yml."));
                }
            });
        }

        // For each closing group, at least one of its entries should resolve to a scanned endpoint
        // schematic. Entries that were missing or failed to scan count as non-endpoints, so a
        // closing group whose only schematic failed to scan also draws this warning.
        for (GroupDefinition group : groups.groups().values()) {
            for (String closingGroupId : group.closingGroups()) {
                GroupDefinition closing = groups.groups().get(closingGroupId);
                // Undefined closing groups are skipped here because validatePackReferences has
                // already reported them.
                if (closing == null) {
                    continue;
                }
                boolean hasEndpoint = closing.entries().stream()
                        .map(entry -> scanned.get(entry.schematic()))
                        .anyMatch(scannedSchematic -> scannedSchematic != null && scannedSchematic.endpoint());
                if (!hasEndpoint) {
                    report.add(ValidationIssue.warning(
                            metadata.id(),
                            "groups.yml",
                            "groups." + group.id() + ".closing-groups",
                            "closing group \"" + closingGroupId + "\" has no scanned endpoint candidate.",
                            "Use a schematic with zero CONNECTOR signs and either an ORIGIN marker or the intended clipboard origin."
                    ));
                }
            }
        }
    }

    /**
     * Path.getFileName returns null for a root path, so the id becomes "unknown" in that case.
     * Otherwise the folder name serves as the id and the name, with the default file names.
     */
    private static PackMetadata fallbackMetadata(Path folder) {
        String id = folder.getFileName() == null ? "unknown" : folder.getFileName().toString();
        return new PackMetadata(folder, 1, id, id, "unknown", "unknown", "structure.yml", "groups.yml", "commands.yml", "schematics");
    }

    /**
     * Mirrors the readStructureSettings defaults, except that enabled is false and the start group
     * is "entrance". A pack whose structure.yml is missing or broken therefore carries disabled
     * settings.
     */
    private static StructureSettings fallbackSettings(String id) {
        return new StructureSettings(
                1,
                id,
                false,
                "entrance",
                GenerationMode.AUTOMATIC,
                CardinalDirection.SOUTH,
                new StructureSettings.OriginOffset(1, 0, 0),
                new StructureSettings.AutomaticSettings("NEAREST_TO_ORIGIN", "FIFO", 40),
                new StructureSettings.LookaheadSettings(false, 0, "ALL_CONNECTORS"),
                new StructureSettings.Recovery(false),
                new StructureSettings.ProximitySettings(20, 0),
                new StructureSettings.Limits(150, 300, 40),
                new StructureSettings.Completion(true, true),
                new StructureSettings.SpaceCheck(
                        new StructureSettings.Overlap("SCHEMATIC_BOUNDING_BOX", 0, false),
                        new StructureSettings.BlockCheck(false, "WHITELIST", Set.of()),
                        Map.of()
                ),
                new StructureSettings.PastePerformance("CHUNKED", 1500, true, 1)
        );
    }

    /**
     * An absent key or explicit null gives an empty list. Otherwise every item must be a non-blank
     * string, and one bad item throws for the whole list.
     */
    private static List<String> readStringList(YamlMap map, String key) throws ConfigLoadException {
        if (!map.contains(key) || map.raw(key) == null) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (Object value : map.list(key)) {
            if (!(value instanceof String text) || text.isBlank()) {
                throw new ConfigLoadException("Path: " + map.join(key) + "\nProblem: expected a list of non-empty strings.");
            }
            result.add(text);
        }
        return List.copyOf(result);
    }

    /**
     * An absent key or null gives an empty set. Names are matched after upper-casing, duplicates
     * collapse, and the first unknown or non-block name throws.
     */
    private static Set<Material> readMaterials(YamlMap map, String key) throws ConfigLoadException {
        if (!map.contains(key) || map.raw(key) == null) {
            return Set.of();
        }
        Set<Material> result = new HashSet<>();
        for (Object raw : map.list(key)) {
            if (!(raw instanceof String name)) {
                throw new ConfigLoadException("Path: " + map.join(key) + "\nProblem: replaceable materials must be strings.");
            }
            Material material = Material.matchMaterial(name.toUpperCase(Locale.ROOT));
            if (material == null || !isBlockMaterial(material)) {
                throw new ConfigLoadException("Path: " + map.join(key) + "\nProblem: unknown or non-block Bukkit material \"" + name + "\".");
            }
            result.add(material);
        }
        return Set.copyOf(result);
    }

    /**
     * Each key and value is resolved as a block material, and an error for either names the key's
     * path. If two keys resolve to the same material, for example "stone" and "STONE", the later
     * one overwrites the earlier.
     */
    private static Map<Material, Material> readMaterialMap(YamlMap map, String key) throws ConfigLoadException {
        if (!map.contains(key) || map.raw(key) == null) {
            return Map.of();
        }
        YamlMap materialMap = map.child(key);
        Map<Material, Material> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : materialMap.values().entrySet()) {
            if (!(entry.getValue() instanceof String value) || value.isBlank()) {
                throw new ConfigLoadException("Path: " + materialMap.join(entry.getKey()) + "\nProblem: expected a Bukkit block material name.");
            }
            Material from = material(entry.getKey(), materialMap.join(entry.getKey()));
            Material to = material(value, materialMap.join(entry.getKey()));
            result.put(from, to);
        }
        return Map.copyOf(result);
    }

    /**
     * Upper-cases with Locale.ROOT before matching, so a locale-specific case mapping cannot
     * change the name, and rejects unknown and non-block materials alike.
     */
    private static Material material(String name, String path) throws ConfigLoadException {
        Material material = Material.matchMaterial(name.toUpperCase(Locale.ROOT));
        if (material == null || !isBlockMaterial(material)) {
            throw new ConfigLoadException("Path: " + path + "\nProblem: unknown or non-block Bukkit material \"" + name + "\".");
        }
        return material;
    }

    /**
     * When Material.isBlock throws IllegalStateException or a LinkageError, the material is
     * accepted as a block rather than rejected.
     */
    private static boolean isBlockMaterial(Material material) {
        try {
            return material.isBlock();
        } catch (IllegalStateException | LinkageError exception) {
            return true;
        }
    }

    /**
     * The text goes through YamlMap.normalizeEnum before Enum.valueOf. A text with no matching
     * constant becomes a ConfigLoadException that quotes the value as written.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, String path) throws ConfigLoadException {
        try {
            return Enum.valueOf(type, YamlMap.normalizeEnum(value));
        } catch (IllegalArgumentException exception) {
            throw new ConfigLoadException("Path: " + path + "\nProblem: unsupported value \"" + value + "\".");
        }
    }

    /**
     * Trims, lower-cases and strips one trailing "t", so "20t", " 20T " and "20" all give 20. The
     * ConfigLoadException for values below 1 is not caught by the NumberFormatException handler,
     * so "0t" reports the minimum rule and "abc" reports the format rule.
     */
    private static int parseTicks(String text, String path) throws ConfigLoadException {
        String normalized = text.trim().toLowerCase(Locale.ROOT);
        if (normalized.endsWith("t")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        try {
            int ticks = Integer.parseInt(normalized);
            if (ticks < 1) {
                throw new ConfigLoadException("Path: " + path + "\nProblem: tick value must be at least 1.");
            }
            return ticks;
        } catch (NumberFormatException exception) {
            throw new ConfigLoadException("Path: " + path + "\nProblem: expected a tick value like 20t.");
        }
    }

    /**
     * The whole id must consist of lowercase letters, digits, underscores or hyphens, with at
     * least one character. For example, "my_pack-2" passes while "My Pack" fails.
     */
    private static void validateId(String id, String path) throws ConfigLoadException {
        if (!id.matches("[a-z0-9_\\-]+")) {
            throw new ConfigLoadException("Path: " + path + "\nProblem: id must be lowercase-friendly and filesystem-safe.");
        }
    }
}
