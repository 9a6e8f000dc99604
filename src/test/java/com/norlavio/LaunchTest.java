package com.norlavio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program as the README's command does, in-process, and drives it with lines. */
class LaunchTest {
    @Test
    void loadsJoinsRunsACommandAndStops(@TempDir Path folder) throws Exception {
        Path world = folder.resolve("world");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            Launcher.run(world, new StringReader("/norlavio report\nquit\n"), new PrintStream(output, true, StandardCharsets.UTF_8));
        } finally {
            System.setErr(err);
        }
        String out = output.toString(StandardCharsets.UTF_8);
        err.print(log.toString(StandardCharsets.UTF_8));
        System.out.print(out);

        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Simple Schematics loaded on Fabric"));
        assertTrue(Files.isRegularFile(world.resolve("serverconfig/norlavio-server.properties")));
        assertTrue(out.contains("Player joined"));
        assertFalse(out.contains("Disconnected"));
        int report = out.indexOf("[chat] Report problems with Simple Schematics here: ");
        assertTrue(report > out.indexOf("> /norlavio report"));
        assertTrue(out.indexOf("Server stopping") > report);
        assertTrue(out.endsWith("Server stopped" + System.lineSeparator()));
    }
}
