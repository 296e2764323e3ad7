/*
 * Reads the config.yml bundled on the test classpath, writes a copy edited by one text replacement
 * into a temporary data folder, and loads it with ConfigLoader. Each case depends on its search
 * text appearing verbatim in the bundled file: if it does not, replace changes nothing, the load
 * succeeds and the case fails.
 */
package com.galritra.corestructuresx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritra.corestructuresx.config.ConfigLoadException;
import com.galritra.corestructuresx.config.ConfigLoader;
import com.galritra.corestructuresx.config.CoreConfig;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConfigLoader against the config.yml that the plugin ships.
 */
class ConfigLoaderTest {
    @TempDir
    Path dataFolder;

    private String bundled() throws Exception {
        // getResourceAsStream gives null when the resource is absent, so a missing bundled file
        // fails here with a NullPointerException rather than at an assertion.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            return new String(in.readAllBytes());
        }
    }

    private CoreConfig load(String text) throws Exception {
        // Each call overwrites config.yml, so one case's edit does not leak into the next load.
        Files.writeString(dataFolder.resolve("config.yml"), text);
        return new ConfigLoader(dataFolder).load();
    }

    @Test
    void theBundledConfigHoldsTheLoadersDefaults() throws Exception {
        // The padded lowercase ' stone ' still resolves to Material.STONE, so material names are
        // trimmed and matched regardless of case, while untouched keys keep their bundled values.
        CoreConfig config = load(bundled().replace("ORIGIN: AIR", "ORIGIN: ' stone '"));
        assertEquals("[CSX]", config.markerHeader());
        assertEquals(1500, config.maxBlocksPerTick());
        assertEquals(new CoreConfig.StabilityConfig(18.5, 19.5, 45.0, 35.0, 5, 20), config.stability());
        assertEquals(Material.STONE, config.replacementFor(CoreConfig.MarkerReplacement.ORIGIN));
        assertEquals(Material.AIR, config.replacementFor(CoreConfig.MarkerReplacement.COMMAND));
        // Loading also creates the packs and data/instances folders.
        assertTrue(Files.isDirectory(dataFolder.resolve("packs")) && Files.isDirectory(dataFolder.resolve("data/instances")));
    }

    @Test
    void eachInvalidValueIsRefusedWithItsPath() throws Exception {
        // Each row holds the bundled text to find, its replacement, and the message expected after
        // "Path: ": the key path, a newline, then the problem.
        String[][] cases = {
                {"config-version: 1", "config-version: 2", "config-version\nProblem: unsupported config version 2."},
                {"validation:", "validations:", "validation\nProblem: expected a YAML section."},
                {"save-connectors: true", "save-connectors: false", "storage.save-connectors\nProblem: connectors must be saved in CoreStructuresX v1."},
                {"mode: CHUNKED", "mode: FULL", "performance.paste.mode\nProblem: only CHUNKED paste mode is supported in v1."},
                {"resume-when-tps-above: 19.5", "resume-when-tps-above: 17", "performance.stability.resume-when-tps-above\nProblem: resume TPS must be greater than or equal to pause TPS."},
                {"resume-when-mspt-below: 35", "resume-when-mspt-below: 50", "performance.stability.resume-when-mspt-below\nProblem: resume MSPT must be less than or equal to pause MSPT."},
                {"stable-samples-required: 5", "stable-samples-required: 0", "performance.stability.stable-samples-required\nProblem: value must be at least 1."},
                {"CONNECTOR: AIR", "CONNECTOR: DIAMOND", "markers.replacements.CONNECTOR\nProblem: unknown or non-block Bukkit material \"DIAMOND\"."},
                {"debug: false", "debug: 'no'", "settings.debug\nProblem: expected true or false."}};
        for (String[] item : cases) {
            String text = bundled().replace(item[0], item[1]);
            // The replacement text labels a failing row.
            ConfigLoadException error = assertThrows(ConfigLoadException.class, () -> load(text), item[1]);
            assertEquals("Path: " + item[2], error.getMessage());
        }
    }
}
