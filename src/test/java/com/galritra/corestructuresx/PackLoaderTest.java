/*
 * Writes packs with chosen faults, starts the server and checks that csx validate lists each
 * expected issue line. Issues are matched as substrings of the whole report, so other issues may
 * appear alongside and each listed line need only contain the asserted text.
 */
package com.galritra.corestructuresx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The loader's errors and warnings, as /csx validate shows them.
 */
class PackLoaderTest {
    @TempDir
    Path root;

    /**
     * The failure text is built in a supplier, only when the check fails, and shows the whole
     * report.
     */
    private static void assertListed(String report, String issue) {
        assertTrue(report.contains(issue), () -> "missing: " + issue + "\nin:\n" + report);
    }

    @Test
    void packYmlIsRequiredWithAValidAndUniqueId() throws Exception {
        TestServer test = new TestServer(root);
        new CorridorPack("corridor").write(test.packs());
        // writeString replaces the pack.yml that write made, leaving only an id that repeats
        // corridor's.
        Files.writeString(new CorridorPack("other").write(test.packs()).resolve("pack.yml"), "id: corridor\n");
        // Spaces and capitals make the id fail the filesystem-safe check.
        Files.writeString(new CorridorPack("shouty").write(test.packs()).resolve("pack.yml"), "id: Shouty Pack\n");
        // With pack.yml deleted, the pack is reported under its folder name.
        Files.delete(new CorridorPack("bare").write(test.packs()).resolve("pack.yml"));
        test.start();
        String report = test.run("csx validate");
        assertListed(report, "- ERROR | pack=bare | file=pack.yml | problem=pack.yml is missing. | suggestion=Create pack.yml in the pack folder.");
        // The folder-name warning comes from folder other, whose pack.yml claims id corridor; the
        // packs list still shows corridor as VALID.
        assertListed(report, "- WARNING | pack=corridor | file=pack.yml | path=id | problem=folder name differs from pack id.");
        assertListed(report, "problem=duplicate pack id \"corridor\" found in folders \"corridor\" and \"other\".");
        assertListed(report, "- ERROR | pack=shouty | file=pack.yml | problem=Path: pack.yml.id\nProblem: id must be lowercase-friendly and filesystem-safe.");
        assertListed(test.run("csx packs list"), "- corridor name=Corridor state=VALID");
    }

    @Test
    void structureGroupsAndCommandsFilesAreChecked() throws Exception {
        TestServer test = new TestServer(root);
        // Only structure.yml's id differs from the folder and pack id.
        new CorridorPack("mismatch").structure("id", "other").write(test.packs());
        CorridorPack groups = new CorridorPack("groups").structure("start.group", "lobby");
        // A weight of 0 on the hall's only entry yields both a weight error and an empty-group
        // error.
        CorridorPack.set(groups.groups, "groups.hall.entries", List.of(Map.of("schematic", "hall.schem", "weight", 0)));
        CorridorPack.set(groups.groups, "groups.hall.fallback-groups", List.of("nowhere"));
        // End now offers hall.schem, which carries a connector, so hall's closing group has no
        // endpoint candidate and only a warning results.
        CorridorPack.set(groups.groups, "groups.end.entries", List.of(CorridorPack.entry("hall.schem")));
        // An empty string in place of a command list counts as an entry with no commands.
        CorridorPack.set(groups.commands, "groups.greet.entries", List.of(Map.of("weight", 1, "commands", "")));
        groups.write(test.packs());
        test.start();
        String report = test.run("csx validate");
        assertListed(report, "- ERROR | pack=mismatch | file=structure.yml | problem=Path: id\nProblem: structure id \"other\" must match pack id \"mismatch\".");
        assertListed(report, "- ERROR | pack=groups | file=groups.yml | path=groups.hall.entries[0].weight | problem=weight must be positive.");
        assertListed(report, "- ERROR | pack=groups | file=groups.yml | path=groups.hall.entries | problem=group has no valid entries.");
        assertListed(report, "- ERROR | pack=groups | file=structure.yml | path=start.group | problem=start group \"lobby\" does not exist.");
        assertListed(report, "path=groups.hall.fallback-groups | problem=fallback group \"nowhere\" does not exist.");
        assertListed(report, "- ERROR | pack=groups | file=commands.yml | path=groups.greet.entries[0].commands | problem=entry has no commands.");
        assertListed(report, "- WARNING | pack=groups | file=groups.yml | path=groups.hall.closing-groups | problem=closing group \"end\" has no scanned endpoint candidate.");
    }

    @Test
    void markerErrorsOfVersion2And3SchematicsNameTheirPositions() throws Exception {
        TestServer test = new TestServer(root);
        CorridorPack pack = new CorridorPack("markers");
        // Group odd holds the two files whose scans must each fail on their own.
        CorridorPack.set(pack.groups, "groups.odd.entries", List.of(CorridorPack.entry("standing.schem"), CorridorPack.entry("junk.schem")));
        Path schematics = pack.write(test.packs()).resolve("schematics");
        String sign = "minecraft:oak_wall_sign[facing=north]";
        // Overwrites the start.schem that write made; it has no ORIGIN marker, hence the fallback
        // warning.
        new Schem(3, 2, 3, "minecraft:stone")
                .sign(1, 1, 2, sign, "[CSX]", "CONNECTOR", "nowhere")
                .sign(0, 1, 1, sign, "[csx]", "COMMAND", "nocmd", "4")
                .write(schematics.resolve("start.schem"), 3);
        new Schem(3, 2, 3, "minecraft:stone").sign(0, 1, 1, sign, "[CSX]", "PORTAL").write(schematics.resolve("hall.schem"), 2);
        new Schem(3, 2, 1, "minecraft:stone").sign(0, 1, 0, sign, "[CSX]", "ORIGIN").sign(2, 1, 0, sign, "[CSX]", "ORIGIN")
                .write(schematics.resolve("end.schem"), 3);
        // A standing sign carries a rotation rather than a facing, and its marker is rejected as
        // not cardinal.
        new Schem(1, 1, 1, "minecraft:stone").sign(0, 0, 0, "minecraft:oak_sign[rotation=2]", "[CSX]", "CONNECTOR", "hall")
                .write(schematics.resolve("standing.schem"), 3);
        // Plain text, reported as an unsupported schematic format.
        Files.writeString(schematics.resolve("junk.schem"), "not a schematic");
        test.start();
        String report = test.run("csx validate pack markers");
        // Marker positions are schematic-local, in the x,y,z form of BlockPos.compact.
        assertListed(report, "- ERROR | pack=markers | schematic=start.schem | marker=1,1,2 | problem=connector group \"nowhere\" does not exist.");
        assertListed(report, "- ERROR | pack=markers | schematic=start.schem | marker=0,1,1 | problem=command group \"nocmd\" does not exist.");
        assertListed(report, "- WARNING | pack=markers | file=start.schem | problem=schematic has no [CSX] ORIGIN marker; using the schematic clipboard origin as fallback.");
        assertListed(report, "schematic=hall.schem | problem=Invalid marker(s): 0,1,1: unknown CSX marker TYPE \"PORTAL\". Valid values: ORIGIN, CONNECTOR, COMMAND.");
        assertListed(report, "schematic=end.schem | problem=multiple ORIGIN markers found.");
        assertListed(report, "schematic=standing.schem | problem=Schematic standing.schem marker at 0,0,0 is CONNECTOR but sign facing is not cardinal.");
        assertListed(report, "schematic=junk.schem | problem=unsupported schematic format for junk.schem.");
    }
}
