/*
 * Starts CorridorPack instances, advances the server by ticks, and checks the blocks placed in the
 * world, the command replies, printed lines and the instance JSON saved under data/instances. A
 * south start at (0,64,0) fills x -1..1, z 0..2 at floor y 63, and each hall adds three more z,
 * which is where the checked positions come from.
 */
package com.galritra.corestructuresx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Structures growing in the stand-in server's world, tick by tick.
 */
class GenerationTest {
    @TempDir
    Path root;

    /**
     * Reads the saved JSON of the instance that instanceId() names when called.
     */
    private String saved(TestServer test) throws Exception {
        return Files.readString(test.dataFolder().resolve("data/instances/" + test.instanceId() + ".json"));
    }

    @Test
    void automaticGenerationPastesAFewBlocksATickThroughTheConnectorsAndClosesAtTheLimit() throws Exception {
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor"));
        test.run("csx start corridor world 0 64 0 south");
        // At six blocks per tick, one tick pastes only part of the start floor: (1,63,1) is done
        // but (-1,63,2) is not.
        test.tick(1);
        assertEquals("minecraft:stone", test.block(1, 63, 1), "the first six blocks");
        assertEquals("minecraft:air", test.block(-1, 63, 2), "not yet pasted");

        test.tick(300);
        assertEquals("minecraft:stone", test.block(-1, 63, 2));
        assertEquals("minecraft:cobblestone", test.block(0, 63, 3));
        assertEquals("minecraft:cobblestone", test.block(0, 63, 8));
        assertEquals("minecraft:stone_bricks", test.block(0, 63, 9), "the closing group once max-modules (3) is reached");
        assertEquals("minecraft:air", test.block(0, 63, 10));
        assertEquals("minecraft:air", test.block(0, 64, 2), "the CONNECTOR sign became its replacement");
        // The closing module is counted on top of the limit, giving 4 of 3 and progress shown as
        // 100%+.
        assertTrue(test.run("csx instances list").contains("state=COMPLETED pack=corridor progress=100%+ (4/3 modules)"));
        assertTrue(saved(test).contains("\"state\": \"COMPLETED\""));
    }

    @Test
    void aConnectorWithNoFittingCandidateBlocksTheInstanceWithTheReason() throws Exception {
        // A radius of 6 lets the start and the first hall in, but the next hall fails the radius
        // check, so the first hall's connector at z 5 blocks.
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor").structure("generation.limits.max-radius", 6));
        test.run("csx start corridor world 0 64 0 south");
        test.tick(300);
        String info = test.run("csx instance info " + test.instanceId());
        assertTrue(info.contains("State: BLOCKED") && info.contains("Connectors: 2 | open 0 | closed 0 | blocked 1"), info);
        assertTrue(info.contains("- connector_0002 module=module_0002 group=hall pos=0 64 5 target=SOUTH"), info);
        // The blocked reason is persisted in the saved JSON, not only shown by info.
        assertTrue(saved(test).contains("1 connector(s) blocked: connector_0002 group=hall target=SOUTH: hall.schem: candidate exceeds max-radius."));
    }

    @Test
    void aBlockedLeafModuleIsRolledBackAndItsParentConnectorRetriesAnotherCandidate() throws Exception {
        // Same radius limit, now with backtracking and end as hall's fallback group.
        CorridorPack pack = new CorridorPack("corridor").structure("generation.limits.max-radius", 6)
                .structure("generation.recovery.backtrack-on-blocked", true);
        CorridorPack.set(pack.groups, "groups.hall.fallback-groups", List.of("end"));
        TestServer test = TestServer.startWith(root, pack);
        test.run("csx start corridor world 0 64 0 south");
        test.tick(400);
        assertTrue(test.run("csx instances list").contains("state=COMPLETED pack=corridor progress=66.7% (2/3 modules)"));
        // The blocked hall at z 3..5 is removed and the start's connector places end there, so two
        // of three modules remain.
        assertEquals("minecraft:stone_bricks", test.block(0, 63, 3), "the fallback took the place of the hall");
        assertEquals("minecraft:air", test.block(0, 63, 4), "the hall's blocks were removed");
        // The saved JSON keeps the hall candidate under its group::schematic key.
        assertTrue(saved(test).contains("\"hall::hall.schem\""));

        test.run("csx start corridor world 100 64 0 south proximity 3");
        // Steve stands two blocks from this instance's start connector at (100,64,2), inside
        // radius 3.
        test.run("player Steve world 100 64 4");
        test.tick(400);
        assertEquals("minecraft:stone_bricks", test.block(100, 63, 3), "the same rollback, reached from a player's trigger");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of completed 66.7% instances: both.
        assertEquals(2, test.run("csx instances list").split("state=COMPLETED pack=corridor progress=66.7%", -1).length - 1);
        assertFalse(test.printed().contains("generated an exception"), test.printed());
    }

    @Test
    void playerProximityGenerationWaitsForAPlayerNearAConnector() throws Exception {
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor"));
        test.run("csx start corridor world 0 64 0 south proximity 3");
        // Steve starts 12 blocks north of the connector, outside radius 3, so only the start
        // module is placed.
        test.run("player Steve world 0 64 -10");
        test.tick(200);
        assertEquals("minecraft:stone", test.block(0, 63, 2));
        assertEquals("minecraft:air", test.block(0, 63, 3), "no player within 3 blocks of the connector at 0,64,2");

        // At z 4 he is 2 blocks from the connector, which lets the first hall paste.
        test.run("player Steve world 0 64 4");
        test.tick(40);
        assertEquals("minecraft:cobblestone", test.block(0, 63, 3));
    }

    @Test
    void aCommandMarkerDispatchesOneWeightedEntryOnceAndInProximityModeOnlyWhenAPlayerIsNear() throws Exception {
        CorridorPack pack = new CorridorPack("corridor");
        // Two entries of equal weight: exactly one of A or B must run, once, and A's leading slash
        // is dropped before dispatch.
        CorridorPack.set(pack.commands, "groups.greet.entries", List.of(
                Map.of("weight", 1, "commands", List.of("/say A {instance} {world} {x+3},{y},{z-1} {module} {schematic} {group} {source_group} {origin_x}")),
                Map.of("weight", 1, "commands", List.of("say B {instance} {world} {x+3},{y},{z-1} {module} {schematic} {group} {source_group} {origin_x}"))));
        TestServer test = TestServer.startWith(root, pack);
        test.run("csx start corridor world 0 64 0 south");
        test.tick(300);
        String id = test.instanceId();
        // Each dispatched say comes back as an Unknown command line, which shows the command after
        // its placeholders were filled.
        List<String> dispatched = test.output.stream().filter(line -> line.startsWith("Unknown command: say ")).toList();
        assertEquals(1, dispatched.size(), test.printed());
        // The greet marker sits at local (0,1,1) of start, world (-1,64,1): {x+3} gives 2 and
        // {z-1} gives 0.
        assertTrue(dispatched.get(0).matches("Unknown command: say [AB] " + id + " world 2,64,0 module_0001 start.schem greet start 0"), dispatched.get(0));

        test.run("csx start corridor world 100 64 0 south proximity 2");
        test.tick(100);
        // This instance's marker is at (99,64,1); with no player near it, nothing more is
        // dispatched.
        assertEquals(1, test.output.stream().filter(line -> line.startsWith("Unknown command: say ")).count(), "no player near the marker at 99,64,1");
        test.run("player Steve world 99 64 3");
        test.tick(100);
        // {x+3} at x 99 is 102, so exactly one line belongs to the second instance.
        assertEquals(1, test.output.stream().filter(line -> line.matches("Unknown command: say [AB] corridor_\\d+ world 102,64,0 .*")).count());
    }

    @Test
    void debugLinesAndTheActionBarReachThePlayerWhoStarted() throws Exception {
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor"));
        test.run("player Steve world 0 64 0");
        test.run("op Steve");
        // No coordinates, so the start takes Steve's position, and debug and actionbar route
        // status lines to him.
        test.run("as Steve csx start corridor debug actionbar");
        test.tick(20);
        String id = test.instanceId();
        // The start module holds 3x2x3 = 18 blocks, and its box runs from (-1,63,0) to (1,64,2).
        assertTrue(test.output.stream().anyMatch(line -> line.matches("\\[to Steve] \\[CSX debug] " + id
                + " \\| time 0s \\| done 0\\.0% \\| TPS 20\\.0 \\| MSPT [0-9.]+ \\| governor .* \\| Queued job_0001 module_0001 schematic=start\\.schem group=start connector=START rotation=NONE blocks=18 box=-1,63,0 -> 1,64,2")), test.printed());
        assertTrue(test.output.stream().anyMatch(line -> line.matches("\\[action bar to Steve] \\[CSX] Done 33\\.3% \\| TPS 20\\.0 \\| MSPT [0-9.]+ \\| Time 0s")), test.printed());
        assertTrue(test.output.stream().noneMatch(line -> line.startsWith("[CSX debug]")), "nothing went to the console");
    }
}
