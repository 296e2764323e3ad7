package com.galritra.corestructuresx;

import com.galritra.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * The stand-in server in a temporary folder, with the plugin loaded from the test class path as
 * the server loads it from its jar. Everything printed is kept, so a test reads what a person
 * would see.
 */
final class TestServer {
    final Path root;
    final List<String> output = new ArrayList<>();
    StandInServer server;

    /**
     * Writes bStats' config with enabled: false first, so that no run reaches out to its server.
     */
    TestServer(Path root) throws IOException {
        this.root = root;
        Files.createDirectories(root.resolve("plugins/bStats"));
        Files.writeString(root.resolve("plugins/bStats/config.yml"), "enabled: false\n");
        System.setProperty("corestructuresx.allowWorldEditApiOnly", "true");
    }

    /**
     * Also a restart after stop(): worlds and saved instances are read back from the folder.
     */
    TestServer start() throws IOException, ReflectiveOperationException {
        server = new StandInServer(root, output::add);
        server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
        return this;
    }

    /**
     * A started server whose packs folder holds these packs.
     */
    static TestServer startWith(Path root, CorridorPack... packs) throws Exception {
        TestServer test = new TestServer(root);
        for (CorridorPack pack : packs) {
            pack.write(test.packs());
        }
        return test.start();
    }

    Path dataFolder() {
        return root.resolve("plugins/CoreStructuresX");
    }

    Path packs() {
        return dataFolder().resolve("packs");
    }

    CoreStructuresXPlugin plugin() {
        return (CoreStructuresXPlugin) Bukkit.getPluginManager().getPlugin("CoreStructuresX");
    }

    /**
     * Runs a console line and returns what it printed, the echoed line left out.
     */
    String run(String line) {
        int from = output.size() + 1;
        server.runConsoleLine(line);
        return String.join("\n", output.subList(from, output.size()));
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    String block(int x, int y, int z) {
        return server.blockState("world", x, y, z);
    }

    String printed() {
        return String.join("\n", output);
    }

    /**
     * The one instance id that /csx instances list shows.
     */
    String instanceId() {
        return plugin().generationManager().instances().iterator().next().instanceId;
    }
}
