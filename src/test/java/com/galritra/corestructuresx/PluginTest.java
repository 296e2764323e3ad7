package com.galritra.corestructuresx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritra.corestructuresx.model.ConnectorState;
import com.galritra.corestructuresx.model.JobStatus;
import com.galritra.corestructuresx.model.StructureInstance;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Enabling, reloading and restarting the plugin in the stand-in server, and who may use /csx.
 */
class PluginTest {
    /**
     * A fresh folder for each test, so every server starts with no config, packs or saved
     * instances left by an earlier test.
     */
    @TempDir
    Path root;

    @Test
    void enableLoadsPacksAndSavedInstancesAndDisableSavesThem() throws Exception {
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor"));
        // One valid corridor pack gives a pack count of 1 with 0 errors and 0 warnings.
        assertTrue(test.printed().contains("CoreStructuresX enabled. Packs loaded: 1, validation errors: 0, warnings: 0."), test.printed());
        // Enabling has written config.yml with this default, which later tests edit in place.
        assertTrue(Files.readString(test.dataFolder().resolve("config.yml")).contains("max-blocks-per-tick: 1500"));
        assertTrue(test.run("csx start corridor world 0 64 0 south").contains("Started instance"));
        Path saved = test.dataFolder().resolve("data/instances/" + test.instanceId() + ".json");
        // Deleting the saved file proves that the file read after stop was written by disable, not
        // left over from start.
        Files.delete(saved);

        test.server.stop();
        assertTrue(Files.readString(saved).contains("\"packId\": \"corridor\""), "disable saves every instance");
        // Restarting over the same folder reads the instance back; it is still CREATED because no
        // tick ran before the stop.
        test.start();
        assertTrue(test.run("csx instances list").contains(test.instanceId() + " state=CREATED pack=corridor"));
    }

    @Test
    void enableWithoutWorldEditOrWithABadConfigLeavesThePluginDisabled() throws Exception {
        TestServer test = new TestServer(root);
        // The TestServer constructor sets this property; clearing it before start makes enabling
        // fail with the SEVERE message checked below.
        System.clearProperty("corestructuresx.allowWorldEditApiOnly");
        test.start();
        assertTrue(test.printed().contains("[SEVERE] [CoreStructuresX] WorldEdit/FAWE API not found. CoreStructuresX cannot load schematics."));
        assertFalse(test.plugin().isEnabled());
        // The plugin stays disabled, so its command is unknown to the server.
        assertEquals("Unknown command: csx packs list", test.run("csx packs list"));

        // The property is set again so that only the config error can stop the second enable; a
        // max-blocks-per-tick of 0 breaks its minimum of 1.
        System.setProperty("corestructuresx.allowWorldEditApiOnly", "true");
        Path config = test.dataFolder().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("max-blocks-per-tick: 1500", "max-blocks-per-tick: 0"));
        test.start();
        assertTrue(test.printed().contains("[SEVERE] [CoreStructuresX] Failed to load CoreStructuresX runtime: Path: performance.paste.max-blocks-per-tick\nProblem: value must be at least 1."), test.printed());
        assertFalse(test.plugin().isEnabled());
    }

    @Test
    void csxAloneOrAnUnknownSubcommandShowsTheHelp() throws Exception {
        TestServer test = new TestServer(root).start();
        String help = test.run("csx");
        assertTrue(help.startsWith("[CSX] Commands ---"), help);
        assertTrue(help.contains("- /csx instance <info|pause|resume|stop> <instance-id> - manage an instance"), help);
        // An unknown subcommand prints exactly the same text as csx on its own.
        assertEquals(help, test.run("csx frobnicate"));
    }

    @Test
    void reloadLoadsNewPacksAndAFailedReloadKeepsThePreviousRuntimeRunning() throws Exception {
        // The server starts with no packs and the pack is written afterwards, so only reload can
        // pick it up.
        TestServer test = new TestServer(root).start();
        new CorridorPack("corridor").write(test.packs());
        assertEquals("[CSX] CoreStructuresX runtime loaded.", test.run("csx reload"));
        assertTrue(test.run("csx start corridor world 0 64 0 south").contains("Started instance"));

        Path config = test.dataFolder().resolve("config.yml");
        // Switching the storage type to SQL makes the next reload fail.
        Files.writeString(config, Files.readString(config).replace("type: JSON", "type: SQL"));
        assertEquals("[CSX] Failed to load CoreStructuresX runtime: Path: storage.type\nProblem: only JSON storage is supported in v1.", test.run("csx reload"));
        // After the failed reload the previous runtime still lists the pack it loaded, and its
        // instance keeps ticking until it is COMPLETED.
        assertTrue(test.run("csx packs list").contains("- corridor name=Corridor state=VALID schematics=3"));
        test.tick(300);
        assertTrue(test.run("csx instances list").contains("state=COMPLETED"), "the previous manager keeps generating");
    }

    @Test
    void restartFailsAJobCaughtMidPasteAndBlocksItsConnector() throws Exception {
        // Pasting one block per tick slows the jobs enough that the server can be stopped while
        // one is still pasting.
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor").structure("performance.paste.max-blocks-per-tick", 1));
        test.run("csx start corridor world 0 64 0 south");
        String id = test.instanceId();
        // Ticks until a second job exists, capped at 500 ticks so the loop ends even if none
        // appears; the three extra ticks after it start that job pasting.
        for (int tick = 0; tick < 500 && test.plugin().generationManager().instance(id).orElseThrow().jobs.size() < 2; tick++) {
            test.tick(1);
        }
        test.tick(3);
        test.server.stop();

        // On restart the job left mid-paste is loaded as FAILED and the first connector as
        // BLOCKED, while the blocks already pasted stay in the world.
        test.start();
        StructureInstance instance = test.plugin().generationManager().instance(id).orElseThrow();
        assertEquals(JobStatus.FAILED, instance.jobs.get(1).status);
        assertEquals(ConnectorState.BLOCKED, instance.connectors.get(0).state);
        String info = test.run("csx instance info " + id);
        assertTrue(info.contains("State: BLOCKED") && info.contains("blocked 1"), info);
        assertEquals("minecraft:stone", test.block(0, 63, 0), "the world keeps what was pasted");
    }

    @Test
    void aPlayerWithoutThePermissionIsRefused() throws Exception {
        TestServer test = new TestServer(root).start();
        test.run("player Steve world 0 64 0");
        assertEquals("[to Steve] [CSX] You do not have permission for this CoreStructuresX command.", test.run("as Steve csx packs list"));
        test.run("op Steve");
        assertEquals("[to Steve] [CSX] No CoreStructuresX packs are loaded.", test.run("as Steve csx packs list"));
    }

    @Test
    void tabCompletionOffersSubcommandsPacksFlagsAndInstances() throws Exception {
        TestServer test = TestServer.startWith(root, new CorridorPack("corridor"));
        test.run("csx start corridor world 0 64 0 south");
        // A trailing space asks for completions of the next word, while a partial word such as c
        // narrows the list to matches.
        assertEquals("Tab completions: reload, validate, packs, start, instances, instance", test.run("tab csx "));
        assertEquals("Tab completions: corridor", test.run("tab csx start c"));
        assertEquals("Tab completions: automatic, proximity, debug, verbose, actionbar", test.run("tab csx start corridor "));
        assertEquals("Tab completions: debug, verbose, actionbar", test.run("tab csx start corridor automatic "));
        // After proximity the only suggestion is 8.
        assertEquals("Tab completions: 8", test.run("tab csx start corridor proximity "));
        assertEquals("Tab completions: " + test.instanceId(), test.run("tab csx instance info "));
    }
}
