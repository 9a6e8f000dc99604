package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A survival build started at one placement a second (Build Options) writes its journal; after a restart it
 * waits paused and resumes to completion; a second build takes its items, pauses, resumes and is cancelled.
 */
class SurvivalBuildTest {
    /**
     * Loads the hut, anchors it, slows building to one placement a second (Build Options), starts it once the list is
     * counted, and waits for the first placement.
     */
    static final String[] START_SLOW = {"mode survival", "give stone 20", "give oak_planks 10", "key menu",
            "click hut.schem", "use 4 -61 4", "key menu", "click Build Options", "drag 480 50 331 50", "escape",
            "click Materials", "until \"Ready\"", "click Build", "escape", "click Survival Build",
            "until 1 / 5 (building)"};

    @TempDir
    Path game;

    /** Starts the program in a process of its own (Mixin starts once per process) on the world folder. */
    static Process start(Path world) throws Exception {
        // Uses the same Java and class path as the test, with the world folder as the program's
        // only argument.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.Launcher", world.toString())
                .redirectErrorStream(true).start();
    }

    /** Runs the program in a process of its own on the lines given, then quits; returns what it printed. */
    static String session(Path world, String... lines) throws Exception {
        Process process = start(world);
        // Closing the input after "quit" ends it, so the program cannot wait for more lines.
        try (var in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        // Output is read to its end before waitFor, so a full pipe cannot stall the process.
        // Errors are merged into the same stream.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code must be 0, with the printed output as the failure message.
        assertEquals(0, process.waitFor(), out);
        Play.assertEveryLineDone(out);
        return out;
    }

    @Test
    void buildResumesAfterRestartAndIsControlled() throws Exception {
        MaterialsTest.writeHut(game);
        Path world = game.resolve("world");
        // This session quits right after the first placement, leaving the build unfinished on
        // disk.
        session(world, START_SLOW);
        Path journal;
        try (Stream<Path> jobs = Files.list(world.resolve("data/norlavio/survival"))) {
            // Each build keeps a journal folder here, and this test starts only one before this
            // point.
            journal = jobs.filter(Files::isDirectory).findFirst().orElseThrow();
        }
        for (String file : List.of("state.nbt", "plan.nbt", "manifest.nbt")) assertTrue(Files.exists(journal.resolve(file)));
        assertTrue(Files.exists(world.resolve("data/norlavio/jobs.dat")));

        // The server refuses a recount within 250 ms of the last one, hence the wait before the list is opened again.
        String out = Play.run(world, "mode survival", "give stone 20", "give oak_planks 10", "key menu",
                "click Survival Build", "until (paused)", "screen", "click Resume", "until 5 / 5 (complete) 30", "screen",
                "escape", "click hut.schem", "use 10 -61 10", "key menu", "click Materials", "until \"Ready\"", "screen",
                "click Build", "escape", "click Survival Build", "until (building)", "screen", "click Pause",
                "until \"Paused.\"", "screen", "click Resume", "click Cancel", "until (cancelled)", "screen", "escape",
                "wait 0.3", "click Materials", "until \"Ready\"", "screen", "escape", "escape", "block 10 -60 10").out();

        // shown[0] is what came before the first "screen", so shown[n] follows the n-th one.
        String[] shown = out.split("> screen");
        assertTrue(shown[1].contains("(paused)\"") && shown[1].contains("Stopped by a server restart; resume to continue."));
        assertTrue(shown[2].contains("\"5 / 5 (complete)\""));
        assertTrue(shown[4].contains("(building)\""));
        String paused = progress(shown[5], "paused");
        assertTrue(shown[5].contains("\"Paused.\""));
        // The pause took hold before the build finished.
        assertTrue(Integer.parseInt(paused) < 5);
        assertTrue(shown[6].contains("(cancelled)\""));
        // The second build, anchored at 10, -61, 10, placed stone in the cell above before it was
        // cancelled.
        assertTrue(out.contains("> block 10 -60 10" + System.lineSeparator() + "Block{minecraft:stone}"));

        // The stone taken is the stone placed: the list counts what is left to place against what is left in hand.
        Matcher before = stone(shown[3]), after = stone(shown[7]);
        // 3 is the stone the list counted before this build placed any. If 1 is left after the
        // cancel, 2 were placed, and the available stone must be 2 lower.
        int placed = 3 - Integer.parseInt(after.group(1));
        assertTrue(placed > 0);
        assertEquals(Integer.parseInt(before.group(2)) - placed, Integer.parseInt(after.group(2)));
    }

    private static String progress(String screen, String status) {
        // One digit is enough: the hut has 5 steps.
        Matcher matcher = Pattern.compile("\"(\\d) / 5 \\(" + status + "\\)\"").matcher(screen);
        assertTrue(matcher.find(), screen);
        return matcher.group(1);
    }

    private static Matcher stone(String screen) {
        Matcher matcher = Pattern.compile("block\\.minecraft\\.stone: 0 missing of (\\d) \\((\\d+) available\\)").matcher(screen);
        assertTrue(matcher.find(), screen);
        return matcher;
    }
}
