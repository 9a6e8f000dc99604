package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 19: a server killed while a restored build is held leaves its journal unclear; on the next start the build
 * needs recovery, the recovery screen finds the last step in the saved world and inventory, and "Step was applied"
 * settles the journal with that step done and a receipt kept.
 */
class SurvivalRecoveryTest {
    @TempDir
    Path game;

    @Test
    void killedServerLeavesAJournalThatTheRecoveryScreenSettlesAsApplied() throws Exception {
        MaterialsTest.writeHut(game);
        Path world = game.resolve("world");
        // One paid step an hour: the first step is placed and settled before the stop, and no other one starts.
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/norlavio-server.properties"), "survivalMinSecondsPerGroup=3600\n");
        SurvivalBuildTest.session(world, SurvivalBuildTest.START_SLOW);
        // The next start restores the build and rewrites its journal as unclear until a clean stop; it never comes.
        Process killed = SurvivalBuildTest.start(world);
        killed.getOutputStream().write("tick 20\nscreen\n".getBytes(StandardCharsets.UTF_8));
        killed.getOutputStream().flush();
        BufferedReader printed = new BufferedReader(new InputStreamReader(killed.getInputStream(), StandardCharsets.UTF_8));
        for (String line = printed.readLine(); line != null && !line.equals("No screen is open"); line = printed.readLine()) {
        }
        Thread.sleep(1000);
        killed.destroyForcibly().waitFor();

        String out = Play.run(world, "mode survival", "key menu", "click Survival Build", "screen",
                "click Build Recovery", "screen", "click Step was applied", "wait 1", "screen").out();

        String[] shown = out.split("> screen");
        assertTrue(shown[1].contains("\"Build needs recovery\"") && shown[1].contains("Stopped in an unclear state; needs recovery."));
        assertTrue(shown[2].contains("\"Inspected.\"") && shown[2].contains("before=false, after=true\"")
                && shown[2].contains("Inventory slot 0: before=false, withdrawn=true\""));
        assertTrue(shown[2].contains("Button \"Step was not applied\" at 220,456 size 256x20 inactive")
                && shown[2].contains("Button \"Step was applied\" at 484,456 size 256x20" + System.lineSeparator()));
        assertTrue(shown[3].contains("\"1 / 5 (paused)\"") && shown[3].contains("\"Recovered.\""));
        try (Stream<Path> files = Files.walk(world.resolve("data/norlavio/survival"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().matches("recovery-.*\\.nbt")));
        }
    }
}
