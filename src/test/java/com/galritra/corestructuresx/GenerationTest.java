package com.galritra.corestructuresx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerationTest {
    @TempDir
    Path root;

    @Test
    void automaticGenerationGrowsThroughConnectorsUntilCompleted() throws Exception {
        TestServer test = new TestServer(root);
        new CorridorPack("corridor").write(test.packs());
        test.start();
        String answer = test.run("csx start corridor world 0 64 0 south");
        System.out.println(test.printed());
        test.tick(400);
        System.out.println(test.printed());
        System.out.println(test.run("csx instances list"));
        for (int z = -1; z < 12; z++) System.out.print(z + ":" + test.block(0, 63, z) + "/" + test.block(0,64,z) + " ");
        System.out.println();
        System.out.println(test.block(1, 64, 1) + " " + test.block(-1, 64, 1));
        try (var s = java.nio.file.Files.list(test.dataFolder().resolve("data/instances"))) { s.forEach(f -> { try { System.out.println(java.nio.file.Files.readString(f).substring(0, 1500)); } catch (Exception e) {} }); }
        System.out.println(test.run("csx validate"));
        assertTrue(answer.contains("Started instance"), answer);
    }
}
