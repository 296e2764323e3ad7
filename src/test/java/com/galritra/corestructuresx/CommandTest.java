/*
 * Drives the /csx subcommands through TestServer.run, which returns the reply text the sender
 * sees, and compares it with the exact expected wording. Each test writes CorridorPack folders
 * under test.packs(), starts the server, then alternates commands with tick calls so generation
 * can advance before the next check. Packs written after start are seen only after csx reload, and
 * instanceId() supplies the id for the per-instance commands.
 */
package com.galritra.corestructuresx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The /csx subcommands as an admin types them, and what comes back.
 */
class CommandTest {
    @TempDir
    Path root;

    @Test
    void validateCountsAllIssuesListsTwentyAndValidatePackListsOnePack() throws Exception {
        // Built without starting, so both packs are on disk before the first load and validate
        // sees them.
        TestServer test = new TestServer(root);
        CorridorPack broken = new CorridorPack("broken");
        List<Object> entries = new ArrayList<>();
        // Twenty-one entries, each naming a schematic that is never written, give 21 errors: one
        // more than the full report lists, so its cut-off line shows.
        for (int i = 0; i < 21; i++) {
            entries.add(CorridorPack.entry("missing" + i + ".schem"));
        }
        CorridorPack.set(broken.groups, "groups.hall.entries", entries);
        broken.write(test.packs());
        // A valid second pack adds no issues, so the full report's totals come from broken alone.
        new CorridorPack("corridor").write(test.packs());
        test.start();

        String all = test.run("csx validate");
        assertTrue(all.startsWith("[CSX] Validation ---"), all);
        assertTrue(all.contains("Errors: 21 | Warnings: 0"), all);
        assertEquals(20, all.lines().filter(line -> line.startsWith("- ERROR | pack=broken | file=groups.yml | path=groups.hall.entries")).count());
        assertTrue(all.endsWith("[CSX] Showing first 20 issues."), all);

        // Scoped to one pack, the report lists all 21, so the 20-line cap applies only to the full
        // report.
        assertEquals(21, test.run("csx validate pack broken").lines().filter(line -> line.startsWith("- ERROR")).count());
        assertTrue(test.run("csx validate pack corridor").contains("Errors: 0 | Warnings: 0"));
        assertEquals("[CSX] Unknown pack \"nope\".", test.run("csx validate pack nope"));
        // With the pack keyword but no id, the reply is the usage line, not an unknown-pack error.
        assertEquals("[CSX] Usage: /csx validate [pack <pack-id>]", test.run("csx validate pack"));
    }

    @Test
    void packsListShowsEachPackWithItsState() throws Exception {
        TestServer test = new TestServer(root).start();
        assertEquals("[CSX] No CoreStructuresX packs are loaded.", test.run("csx packs list"));
        new CorridorPack("corridor").write(test.packs());
        // Removing end.schem leaves start and hall, which is why gone reports schematics=2 and
        // INVALID while corridor has all 3.
        Files.delete(new CorridorPack("gone").write(test.packs()).resolve("schematics/end.schem"));
        // These packs were written after start; the list shows them only once reload has loaded
        // them.
        test.run("csx reload");
        assertEquals("[CSX] Packs ------------------------------\n"
                + "- corridor name=Corridor state=VALID schematics=3\n"
                + "- gone name=Corridor state=INVALID schematics=2", test.run("csx packs list"));
    }

    @Test
    void startFromTheConsoleOrAsAPlayerAndTheAnswersToBadInput() throws Exception {
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor"));
        // The (?s) prefix lets the pattern skip any lines printed before the start message.
        assertTrue(test.run("csx start corridor hall world 0 64 0 north automatic debug").matches(
                "(?s).*\\[CSX] Started instance corridor_\\d+ from pack corridor in AUTOMATIC mode with debug chat logging\\."), "a group, the mode and debug");
        test.run("player Steve world 50.5 70 20.5 90");
        test.run("op Steve");
        // With no world or coordinates, the player's position and yaw give the start point and
        // facing; proximity needs its radius right after the keyword.
        assertTrue(test.run("as Steve csx start corridor proximity 6 actionbar").matches(
                "\\[to Steve] \\[CSX] Started instance corridor_\\d+ from pack corridor in PLAYER_PROXIMITY mode with default radius 6 with actionbar status\\."));
        test.tick(20);
        // Yaw 90 looks west, so the start module turns to grow west from the player's block.
        assertEquals("minecraft:stone", test.block(50, 69, 20));
        // Both blocks sit at y 69, one below the player's y 70, just as a start at y 64 lays its
        // floor at 63.
        assertEquals("minecraft:stone", test.block(48, 69, 20));

        // Each console line maps to its exact reply; Map.of has no set order, so no case may rely
        // on another having run first.
        Map<String, String> answers = Map.of(
                "csx start corridor", "[CSX] Console start requires world, x, y, z and facing.",
                "csx start corridor world 0 64 0 up", "[CSX] Facing must be NORTH, EAST, SOUTH, or WEST.",
                "csx start corridor world 0 x 0 north", "[CSX] Coordinates must be integers.",
                "csx start corridor nether 0 64 0 north", "[CSX] Unknown world \"nether\".",
                "csx start corridor proximity", "[CSX] Proximity start override requires a default radius.\n[CSX] Usage: /csx start corridor proximity 8",
                "csx start corridor proximity 0", "[CSX] Proximity default radius must be at least 1.",
                "csx start corridor world 0 64 0 north actionbar", "[CSX] Actionbar start flag requires a player sender.",
                "csx start nope world 0 64 0 north", "[CSX] Unknown pack \"nope\". Use /csx packs list.",
                "csx start corridor cellar world 0 64 0 north", "[CSX] Unknown group \"cellar\" for pack \"corridor\".",
                "csx start corridor world 0 64", "[CSX] Usage: /csx start <pack-id> [group-id] [world x y z facing] [automatic|proximity <default-radius>] [debug|verbose] [actionbar]");
        answers.forEach((line, answer) -> assertEquals(answer, test.run(line), line));
    }

    @Test
    void instancesListAndInstanceInfoDescribeTheInstances() throws Exception {
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor"));
        assertEquals("[CSX] No CoreStructuresX instances are loaded.", test.run("csx instances list"));
        // Proximity mode with no player anywhere, so the start's one connector stays open and only
        // the start module is placed.
        test.run("csx start corridor world 0 64 0 south proximity 3 debug");
        test.tick(10);
        String id = test.instanceId();

        // One module out of max-modules 3 reads as 33.3%, and elapsed is still 0s after 10 ticks.
        assertEquals("[CSX] Instances ------------------------------\n- " + id
                + " state=EXPANDING pack=corridor progress=33.3% (1/3 modules) elapsed=0s modules=1 open=1", test.run("csx instances list"));
        assertEquals("[CSX] Instance " + id + " ------------------------------\n"
                + "State: EXPANDING | Mode: PLAYER_PROXIMITY | Pack: corridor\n"
                + "Elapsed: 0s | Progress: 33.3% (1/3 modules)\n"
                + "Proximity radius override: 3\n"
                + "Debug chat logging: enabled\n"
                + "Modules: 1 | Jobs: 0 | Triggers: 2\n"
                + "Connectors: 1 | open 1 | closed 0 | blocked 0", test.run("csx instance info " + id));
        assertEquals("[CSX] Unknown instance \"nope\".", test.run("csx instance info nope"));
    }

    @Test
    void pauseHoldsThePasteResumeFinishesItAndStopFailsItsJobs() throws Exception {
        // One block per tick makes the paste slow enough to pause part-way; the assertion messages
        // name which block of the start module each checked position is.
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor").structure("performance.paste.max-blocks-per-tick", 1));
        test.run("csx start corridor world 0 64 0 south");
        String id = test.instanceId();
        test.tick(2);
        assertEquals("[CSX] Instance " + id + " paused.", test.run("csx instance pause " + id));
        // Forty paused ticks change nothing, so pausing also holds the job that was mid-paste.
        test.tick(40);
        assertEquals("minecraft:air", test.block(0, 63, 1), "nothing is pasted while paused");

        assertEquals("[CSX] Instance " + id + " resumed.", test.run("csx instance resume " + id));
        test.tick(3);
        assertEquals("minecraft:stone", test.block(0, 63, 1), "the fifth block of the start module");

        // Stop leaves the placed blocks in the world and fails the open job instead.
        assertEquals("[CSX] Instance " + id + " stopped. Generated world content was not deleted.", test.run("csx instance stop " + id));
        test.tick(40);
        assertEquals("minecraft:air", test.block(1, 63, 1), "the sixth block is never pasted");
        // After a stop the info still reports PAUSED, and the job's failure reason records the
        // admin stop.
        assertTrue(test.run("csx instance info " + id).contains("State: PAUSED"));
        assertEquals("Stopped by admin.", test.plugin().generationManager().instance(id).orElseThrow().jobs.get(0).failureReason);
        assertEquals("[CSX] Unknown instance \"nope\".", test.run("csx instance pause nope"));
        assertEquals("[CSX] Usage: /csx instance <info|pause|resume|stop> <instance-id>", test.run("csx instance pause"));
    }
}
