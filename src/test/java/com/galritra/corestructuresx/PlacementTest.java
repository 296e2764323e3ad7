/*
 * Drives the plugin through a TestServer and a CorridorPack to check where a module is pasted and
 * why a candidate is refused. Most tests start an instance with a /csx start console line, advance
 * the server with tick, and then read world blocks or the instance's saved JSON, whose text
 * carries the refusal reasons. One test instead calls SpaceCheckService.findOverlap directly on a
 * StructureInstance built by hand. Each test gets a fresh temporary folder, so servers and saved
 * data do not carry over between tests.
 */
package com.galritra.corestructuresx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritra.corestructuresx.generation.SpaceCheckService;
import com.galritra.corestructuresx.geometry.BlockPos;
import com.galritra.corestructuresx.geometry.BoundingBox;
import com.galritra.corestructuresx.geometry.CardinalDirection;
import com.galritra.corestructuresx.model.BoxRecord;
import com.galritra.corestructuresx.model.GeneratedModuleRecord;
import com.galritra.corestructuresx.model.JobRecord;
import com.galritra.corestructuresx.model.JobStatus;
import com.galritra.corestructuresx.model.StructureInstance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Where modules land and what stops them: rotation, overlap, block checks, world height and
 * lookahead.
 */
class PlacementTest {
    /**
     * JUnit creates a new empty folder for each test, and it becomes the server root that holds
     * plugins/CoreStructuresX with its packs and saved instances.
     */
    @TempDir
    Path root;

    /**
     * Reads the whole saved JSON of the instance, where the refusal text checked below is written;
     * instanceId takes the first instance, so this is only meaningful when exactly one was
     * started.
     */
    private static String savedReason(TestServer test) throws Exception {
        return Files.readString(test.dataFolder().resolve("data/instances/" + test.instanceId() + ".json"));
    }

    /**
     * The four instances grow at the same time, so each must keep its own paste jobs.
     */
    @Test
    void aModuleTurnedToEachFacingLandsWhereItsConnectorPointsWithItsBlockDataTurned() throws Exception {
        // Instance i is started at x = i * 100 with the i-th facing, so the expected positions
        // below are found by repeating the same offsets from each origin.
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor"));
        CardinalDirection[] facings = CardinalDirection.values();
        for (int i = 0; i < facings.length; i++) {
            test.run("csx start corridor world " + (i * 100) + " 64 0 " + facings[i]);
        }
        // Gives all four instances time to place and paste their modules before any block is read.
        test.tick(400);
        for (int i = 0; i < facings.length; i++) {
            BlockPos origin = new BlockPos(i * 100, 64, 0);
            BlockPos forward = facings[i].unitOffset();
            // The hall floor is three blocks forward of the origin and one block below it; for the
            // SOUTH instance at 0,64,0 this is 0,63,3, the same spot the lookahead test reads.
            BlockPos hallFloor = origin.add(forward.multiply(3)).add(new BlockPos(0, -1, 0));
            // The stair is one block forward and one block to the facing's left, so its position
            // turns along with the facing.
            BlockPos stair = origin.add(forward).add(facings[i].left().unitOffset());
            // The message names the facing, so a failure shows which rotation went wrong.
            assertEquals("minecraft:cobblestone", test.block(hallFloor.x(), hallFloor.y(), hallFloor.z()), facings[i].name());
            // The stair's facing property must equal the instance's facing, which proves that
            // block data is turned along with positions; the properties appear in alphabetical
            // order because getAsString writes them that way.
            assertEquals("minecraft:oak_stairs[facing=" + facings[i].name().toLowerCase(Locale.ROOT) + ",half=bottom,shape=straight,waterlogged=false]",
                    test.block(stair.x(), stair.y(), stair.z()), facings[i].name());
        }
    }

    @Test
    void overlapIsMeasuredWithPaddingAgainstModulesAndPendingJobsOnly() {
        // An in-memory instance holds one placed module spanning 0..2 on every axis and one queued
        // job spanning z 10..12, so no server is needed.
        StructureInstance instance = new StructureInstance();
        instance.generatedModules.add(new GeneratedModuleRecord("module_0001", "start.schem", "start", null, null,
                BoxRecord.from(new BoundingBox(new BlockPos(0, 0, 0), new BlockPos(2, 2, 2)))));
        JobRecord job = new JobRecord();
        job.jobId = "job_0002";
        job.status = JobStatus.QUEUED;
        job.boundingBox = BoxRecord.from(new BoundingBox(new BlockPos(0, 0, 10), new BlockPos(2, 2, 12)));
        instance.jobs.add(job);
        SpaceCheckService service = new SpaceCheckService();

        // beside starts at x=3, just past the module's x=2 face, so with padding 0 the two boxes
        // share no block, while padding 1 makes them count as overlapping.
        BoundingBox beside = new BoundingBox(new BlockPos(3, 0, 0), new BlockPos(5, 2, 2));
        assertEquals(Optional.empty(), service.findOverlap(instance, beside, 0));
        assertEquals(Optional.of("bounding box overlaps module_0001"), service.findOverlap(instance, beside, 1));
        // besideJob starts at z=13, one past the job's z=12, so it overlaps only because of the
        // padding; the message names the pending job rather than a module.
        BoundingBox besideJob = new BoundingBox(new BlockPos(0, 0, 13), new BlockPos(2, 2, 15));
        assertEquals(Optional.of("bounding box overlaps pending job job_0002"), service.findOverlap(instance, besideJob, 1));
        // Once the job is COMPLETED it is no longer checked as pending, and since it was never
        // added to generatedModules, the same box now passes.
        job.status = JobStatus.COMPLETED;
        assertEquals(Optional.empty(), service.findOverlap(instance, besideJob, 1));
    }

    @Test
    void theBlockCheckWorldHeightAndTheDoublePassRefuseCandidates() throws Exception {
        // Only AIR and CAVE_AIR may be pasted over, and the double pass makes an overlap go on to
        // the block check, as the combined message below shows.
        CorridorPack pack = new CorridorPack("corridor")
                .structure("space-check.block-check.enabled", true)
                .structure("space-check.block-check.replaceable", List.of("AIR", "CAVE_AIR"))
                .structure("space-check.overlap.double-pass-block-check", true);
        // With a forward offset of 0, the hall overlaps the start's last row, so every hall
        // candidate goes through the double pass.
        CorridorPack.set(pack.groups, "groups.hall.entries", List.of(Map.of("schematic", "hall.schem", "weight", 1, "offset", Map.of("forward", 0))));
        TestServer test = TestServer.startWith(root, pack);
        // Stone at 50,63,1 sits where the start schematic would paste, so the first start is
        // refused.
        Bukkit.getWorld("world").getBlockAt(50, 63, 1).setBlockData(Material.STONE.createBlockData(), false);
        assertEquals("[CSX] No valid start schematic for group \"start\": start.schem: target block STONE at 50,63,1 is not replaceable.",
                test.run("csx start corridor world 50 64 0 south"));
        // A start at y=320 gives a Y range of 319..320, and 320 is above the top of the build
        // range, -64..319, so this start is refused as well.
        assertEquals("[CSX] No valid start schematic for group \"start\": start.schem: candidate Y range 319..320 is outside world build height -64..319.",
                test.run("csx start corridor world 0 320 0 south"));

        // This start succeeds, but the hall overlapping the start's last row meets stone at
        // -1,63,2, so the double pass refuses it and the reason is saved.
        test.run("csx start corridor world 0 64 0 south");
        test.tick(300);
        assertTrue(savedReason(test).contains("hall.schem: bounding box overlaps module_0001; double-pass block-check failed: target block STONE at -1,63,2 is not replaceable."), savedReason(test));
    }

    @Test
    void theDoublePassLetsAnOverlappingModuleInWhenItsBlocksAreReplaceable() throws Exception {
        // STONE joins AIR in the replaceable list, so stone where the hall overlaps no longer
        // stops the double pass, and the hall is pasted over the start's last row.
        CorridorPack pack = new CorridorPack("corridor")
                .structure("space-check.block-check.enabled", true)
                .structure("space-check.block-check.replaceable", List.of("AIR", "STONE"))
                .structure("space-check.overlap.double-pass-block-check", true)
                .structure("generation.limits.max-modules", 2);
        CorridorPack.set(pack.groups, "groups.hall.entries", List.of(Map.of("schematic", "hall.schem", "weight", 1, "offset", Map.of("forward", 0))));
        TestServer test = TestServer.startWith(root, pack);
        test.run("csx start corridor world 0 64 0 south");
        test.tick(300);
        assertEquals("minecraft:cobblestone", test.block(0, 63, 2), "the hall overlaps the start's last row");
        assertTrue(test.run("csx instances list").contains("modules=3"));
    }

    @Test
    void lookaheadRejectsACandidateWhoseConnectorsCannotBeResolved() throws Exception {
        // A max-radius of 6 leaves no room for whatever would attach to the hall's connector, so
        // lookahead at depth 1 finds that connector unresolvable and rejects the hall itself.
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor")
                .structure("generation.limits.max-radius", 6)
                .structure("generation.lookahead.enabled", true)
                .structure("generation.lookahead.depth", 1));
        test.run("csx start corridor world 0 64 0 south");
        test.tick(300);
        // 0,63,3 is where the hall floor lands for a SOUTH start at the origin, as in the rotation
        // test.
        assertEquals("minecraft:air", test.block(0, 63, 3), "the hall was never placed");
        assertTrue(savedReason(test).contains("hall.schem: lookahead rejected hall.schem: connector cannot be resolved at depth 1 (hall.schem: candidate exceeds max-radius.)"), savedReason(test));
    }
}
