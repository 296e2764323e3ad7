/*
 * Parses one YAML file with SnakeYAML into a root YamlMap with an empty path. An empty document
 * becomes an empty map, so lookups with defaults return them. A scalar or list at the root is
 * refused, and castMap refuses non-string keys.
 */
package com.galritra.corestructuresx.config;

import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

public final class YamlFiles {
    private YamlFiles() {
    }

    public static YamlMap load(Path path) throws IOException, ConfigLoadException {
        try (Reader reader = Files.newBufferedReader(path)) {
            Object raw = new Yaml().load(reader);
            if (raw == null) {
                return new YamlMap(Collections.emptyMap(), "");
            }
            if (!(raw instanceof Map<?, ?> map)) {
                throw new ConfigLoadException("File: " + path.getFileName() + "\nProblem: expected a YAML object at document root.");
            }
            return new YamlMap(YamlMap.castMap(map), "");
        }
    }
}
