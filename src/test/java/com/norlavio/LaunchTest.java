package com.norlavio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program as the README's command does, in-process, and drives it with lines. */
class LaunchTest {
    @Test
    void loadsJoinsRunsACommandAndStops(@TempDir Path folder) throws Exception {
        Path world = folder.resolve("world");
        Play.Run run = Play.run(world, "/norlavio report");
        String out = run.out();

        assertTrue(run.log().contains("Simple Schematics loaded on Fabric"));
        assertTrue(Files.isRegularFile(world.resolve("serverconfig/norlavio-server.properties")));
        assertTrue(out.contains("Player joined"));
        assertFalse(out.contains("Disconnected"));
        int report = out.indexOf("[chat] Report problems with Simple Schematics here: ");
        assertTrue(report > out.indexOf("> /norlavio report"));
        assertTrue(out.indexOf("Server stopping") > report);
        assertTrue(out.endsWith("Server stopped" + System.lineSeparator()));
    }
}
