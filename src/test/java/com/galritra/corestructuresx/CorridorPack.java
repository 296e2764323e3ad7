package com.galritra.corestructuresx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A pack of 3x2x3 modules that grows toward its native facing, SOUTH. Each of "start" and "hall"
 * has a stone or cobblestone floor, an ORIGIN sign in the middle of its north edge and a CONNECTOR
 * to group "hall" in the middle of its south edge; "start" also has a COMMAND marker of group
 * "greet" and a south-facing stair. "end" (3x2x1, stone bricks) has no connector. A start at
 * (0,64,0) facing SOUTH lays floors at y 63: start z 0..2, then halls at z 3..5, 6..8, and so on.
 * start.schem and end.schem are version 3, hall.schem version 2.
 */
final class CorridorPack {
    static final String CONNECTOR_SIGN = "minecraft:oak_wall_sign[facing=north]";

    final String id;
    final Map<String, Object> structure = new LinkedHashMap<>();
    final Map<String, Object> groups = new LinkedHashMap<>();
    final Map<String, Object> commands = new LinkedHashMap<>();

    CorridorPack(String id) {
        this.id = id;
        set(structure, "id", id);
        set(structure, "start.group", "start");
        set(structure, "generation.mode", "AUTOMATIC");
        set(structure, "generation.automatic.job-delay", 0);
        set(structure, "generation.limits.max-modules", 3);
        set(structure, "performance.paste.max-blocks-per-tick", 6);
        set(groups, "groups.start.entries", List.of(entry("start.schem")));
        set(groups, "groups.hall.entries", List.of(entry("hall.schem")));
        set(groups, "groups.hall.closing-groups", List.of("end"));
        set(groups, "groups.end.entries", List.of(entry("end.schem")));
        set(commands, "groups.greet.entries", List.of(Map.of("weight", 1, "commands", List.of("say {instance} greets {world} at {x+3},{y},{z}"))));
    }

    static Map<String, Object> entry(String schematic) {
        return new LinkedHashMap<>(Map.of("schematic", schematic, "weight", 1));
    }

    /**
     * Sets a dotted path, creating the sections on the way.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> set(Map<String, Object> root, String path, Object value) {
        Map<String, Object> section = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
        }
        section.put(keys[keys.length - 1], value);
        return root;
    }

    CorridorPack structure(String path, Object value) {
        set(structure, path, value);
        return this;
    }

    Path write(Path packs) throws IOException {
        Path folder = packs.resolve(id);
        Files.createDirectories(folder);
        Yaml yaml = new Yaml();
        Files.writeString(folder.resolve("pack.yml"), "id: " + id + "\nname: Corridor\n");
        Files.writeString(folder.resolve("structure.yml"), yaml.dump(structure));
        Files.writeString(folder.resolve("groups.yml"), yaml.dump(groups));
        Files.writeString(folder.resolve("commands.yml"), yaml.dump(commands));
        Path schematics = folder.resolve("schematics");
        module("minecraft:stone")
                .sign(0, 1, 1, "minecraft:oak_wall_sign[facing=east]", "[CSX]", "COMMAND", "greet")
                .set(2, 1, 1, "minecraft:oak_stairs[facing=south]")
                .write(schematics.resolve("start.schem"), 3);
        module("minecraft:cobblestone").write(schematics.resolve("hall.schem"), 2);
        new Schem(3, 2, 1, "minecraft:air")
                .set(0, 0, 0, "minecraft:stone_bricks").set(1, 0, 0, "minecraft:stone_bricks").set(2, 0, 0, "minecraft:stone_bricks")
                .sign(1, 1, 0, "minecraft:oak_wall_sign[facing=south]", "[CSX]", "ORIGIN")
                .write(schematics.resolve("end.schem"), 3);
        return folder;
    }

    private static Schem module(String floor) {
        Schem schem = new Schem(3, 2, 3, "minecraft:air");
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                schem.set(x, 0, z, floor);
            }
        }
        return schem.sign(1, 1, 0, "minecraft:oak_wall_sign[facing=south]", "[CSX]", "ORIGIN")
                .sign(1, 1, 2, CONNECTOR_SIGN, "[CSX]", "CONNECTOR", "hall");
    }
}
