package com.norlavio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Started as the README's command does, in-process, the mod loads, writes its server settings, and the player joins. */
class LaunchTest {
    @Test
    void loadsWritesItsSettingsAndJoins(@TempDir Path folder) throws Exception {
        Path world = folder.resolve("world");
        // No lines are given, so the launcher reads only "quit" after booting.
        Play.Run run = Play.run(world);
        String out = run.out();

        assertTrue(run.log().contains("Simple Schematics loaded on Fabric"));
        assertTrue(Files.isRegularFile(world.resolve("serverconfig/norlavio-server.properties")));
        assertTrue(out.contains("Player joined"));
        // No "Disconnected" line means the player was not refused at any point after joining.
        assertFalse(out.contains("Disconnected"));
    }
}
