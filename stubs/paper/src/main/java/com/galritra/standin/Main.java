// Part of the stand-in for Paper (not Paper): starts the stand-in server in the current folder.
package com.galritra.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Loads and enables the jars in plugins/, then ticks 20 times a second while a console thread
 * hands each line typed on standard input to the main thread, until "stop".
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), System.out::println);
        server.loadPlugins();
        server.enablePlugins();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (!line.isBlank()) {
                        server.enqueueConsoleLine(line);
                    }
                }
            } catch (IOException ignored) {
                // Standard input closed: the server runs on until "stop", as Paper does.
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.print("Done. Type commands here; \"stop\" ends the server.");
        while (server.isRunning()) {
            long start = System.nanoTime();
            server.tick();
            long sleepMillis = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleepMillis > 0) {
                Thread.sleep(sleepMillis);
            }
        }
    }
}
