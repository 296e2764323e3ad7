/*
 * Turns config.yml in the data folder into a CoreConfig and fails fast with a ConfigLoadException
 * whose message names the offending YAML path. load reads the tree through YamlFiles and YamlMap
 * and requires every section it touches. It refuses any storage or paste option other than the
 * single supported one and validates the stability thresholds. It then resolves the marker
 * replacement materials and creates the packs and instances folders before building the record.
 * Each call rereads the file.
 */
package com.galritra.corestructuresx.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;

import org.bukkit.Material;

public final class ConfigLoader {
    private final Path dataFolder;

    public ConfigLoader(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public CoreConfig load() throws IOException, ConfigLoadException {
        Path configFile = dataFolder.resolve("config.yml");
        YamlMap root = YamlFiles.load(configFile);
        int version = root.integer("config-version", 1);
        if (version != 1) {
            throw new ConfigLoadException("Path: config-version\nProblem: unsupported config version " + version + ".");
        }

        // child throws on a missing or non-map section, so all nine sections named here must exist
        // even when every key inside them is left to its default. An empty file therefore fails at
        // settings, after the version check.
        YamlMap settings = root.child("settings");
        YamlMap packs = root.child("packs");
        YamlMap markers = root.child("markers");
        YamlMap replacements = markers.child("replacements");
        YamlMap storage = root.child("storage");
        YamlMap validation = root.child("validation");
        YamlMap performance = root.child("performance");
        YamlMap paste = performance.child("paste");
        YamlMap stability = performance.child("stability");

        // The comparison ignores case, so json passes, and an absent key defaults to JSON.
        String storageType = storage.string("type", "JSON");
        if (!"JSON".equalsIgnoreCase(storageType)) {
            throw new ConfigLoadException("Path: storage.type\nProblem: only JSON storage is supported in v1.");
        }
        // The save flags accept only true or an absent key; false is refused.
        if (!storage.bool("save-connectors", true)) {
            throw new ConfigLoadException("Path: storage.save-connectors\nProblem: connectors must be saved in CoreStructuresX v1.");
        }
        if (!storage.bool("save-triggers", true)) {
            throw new ConfigLoadException("Path: storage.save-triggers\nProblem: triggers must be saved in CoreStructuresX v1.");
        }

        String pasteMode = paste.string("mode", "CHUNKED");
        if (!"CHUNKED".equalsIgnoreCase(pasteMode)) {
            throw new ConfigLoadException("Path: performance.paste.mode\nProblem: only CHUNKED paste mode is supported in v1.");
        }

        // YamlMap.integer truncates, so 1500.9 becomes 1500; zero or negative values are refused.
        int maxBlocksPerTick = paste.integer("max-blocks-per-tick", 1500);
        if (maxBlocksPerTick < 1) {
            throw new ConfigLoadException("Path: performance.paste.max-blocks-per-tick\nProblem: value must be at least 1.");
        }

        CoreConfig.StabilityConfig stabilityConfig = new CoreConfig.StabilityConfig(
                stability.decimal("pause-when-tps-below", 18.5),
                stability.decimal("resume-when-tps-above", 19.5),
                stability.decimal("pause-when-mspt-above", 45.0),
                stability.decimal("resume-when-mspt-below", 35.0),
                stability.integer("stable-samples-required", 5),
                stability.integer("sample-interval-ticks", 20)
        );
        // Thresholds are checked before materials are resolved or folders are created, so bad
        // values leave the disk untouched.
        validateStability(stabilityConfig);

        EnumMap<CoreConfig.MarkerReplacement, Material> markerReplacements = new EnumMap<>(CoreConfig.MarkerReplacement.class);
        // Every enum constant gets exactly one material. A present non-null key is read directly;
        // otherwise defaultReplacement decides, and only COMMAND has a fallback there.
        for (CoreConfig.MarkerReplacement key : CoreConfig.MarkerReplacement.values()) {
            String materialName = replacements.contains(key.name()) && replacements.raw(key.name()) != null
                    ? replacements.string(key.name())
                    : defaultReplacement(key, replacements);
            Material material = material(materialName, replacements.join(key.name()));
            markerReplacements.put(key, material);
        }

        // Relative names resolve against the data folder and normalize collapses segments such as
        // ..; an absolute value replaces the data folder, per Path.resolve.
        Path packsFolder = dataFolder.resolve(packs.string("folder", "packs")).normalize();
        Path instancesFolder = dataFolder.resolve(storage.string("folder", "data/instances")).normalize();
        // createDirectories also creates missing parents and accepts folders that already exist.
        Files.createDirectories(packsFolder);
        Files.createDirectories(instancesFolder);

        return new CoreConfig(
                settings.bool("debug", false),
                packsFolder,
                markers.string("header", "[CSX]"),
                markers.bool("case-insensitive-header", true),
                markerReplacements,
                instancesFolder,
                validation.bool("strict", true),
                validation.bool("require-origin", false),
                validation.bool("require-all-connectors-resolvable", true),
                maxBlocksPerTick,
                stabilityConfig
        );
    }

    /**
     * COMMAND falls back to AIR. ORIGIN and CONNECTOR reread the same key, so a missing entry
     * throws the non-empty string error at markers.replacements.ORIGIN or
     * markers.replacements.CONNECTOR.
     */
    private static String defaultReplacement(CoreConfig.MarkerReplacement replacement, YamlMap replacements) throws ConfigLoadException {
        if (replacement == CoreConfig.MarkerReplacement.COMMAND) {
            return "AIR";
        }
        return replacements.string(replacement.name());
    }

    /**
     * Trimming and upper-casing let " stone " resolve to STONE. Non-block materials are refused
     * like unknown names, and the message quotes the value as written.
     */
    private static Material material(String value, String path) throws ConfigLoadException {
        Material material = Material.matchMaterial(value.trim().toUpperCase(Locale.ROOT));
        if (material == null || !material.isBlock()) {
            throw new ConfigLoadException("Path: " + path + "\nProblem: unknown or non-block Bukkit material \"" + value + "\".");
        }
        return material;
    }

    /**
     * Each resume threshold must be no stricter than its pause threshold: with the defaults, TPS
     * pause 18.5 ≤ resume 19.5 and MSPT resume 35.0 ≤ pause 45.0. Equal values pass, and TPS pause
     * may be 0 while both MSPT values must exceed 0.
     */
    private static void validateStability(CoreConfig.StabilityConfig stability) throws ConfigLoadException {
        if (stability.pauseWhenTpsBelow() < 0 || stability.resumeWhenTpsAbove() <= 0) {
            throw new ConfigLoadException("Path: performance.stability\nProblem: TPS thresholds must be positive.");
        }
        if (stability.resumeWhenTpsAbove() < stability.pauseWhenTpsBelow()) {
            throw new ConfigLoadException("Path: performance.stability.resume-when-tps-above\nProblem: resume TPS must be greater than or equal to pause TPS.");
        }
        if (stability.pauseWhenMsptAbove() <= 0 || stability.resumeWhenMsptBelow() <= 0) {
            throw new ConfigLoadException("Path: performance.stability\nProblem: MSPT thresholds must be positive.");
        }
        if (stability.resumeWhenMsptBelow() > stability.pauseWhenMsptAbove()) {
            throw new ConfigLoadException("Path: performance.stability.resume-when-mspt-below\nProblem: resume MSPT must be less than or equal to pause MSPT.");
        }
        if (stability.stableSamplesRequired() < 1) {
            throw new ConfigLoadException("Path: performance.stability.stable-samples-required\nProblem: value must be at least 1.");
        }
        if (stability.sampleIntervalTicks() < 1) {
            throw new ConfigLoadException("Path: performance.stability.sample-interval-ticks\nProblem: value must be at least 1.");
        }
    }
}
