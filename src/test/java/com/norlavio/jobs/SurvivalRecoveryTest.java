package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;
import com.norlavio.neoforge.Nbt;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server killed while a restored build is held leaves its journal unclear; on the next start the build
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
        // There is no "quit" and the input stays open, so this process keeps running until it is
        // killed.
        killed.getOutputStream().write("key menu\nclick Survival Build\nuntil Stopped by a server restart 30\n"
                .getBytes(StandardCharsets.UTF_8));
        killed.getOutputStream().flush();
        // Polls every 50 ms for up to 30 s. A journal without a Clean flag counts as clean, so
        // only an explicit false ends the wait.
        for (long end = System.nanoTime() + 30_000_000_000L; journal(world).getBooleanOr("Clean", true); Thread.sleep(50)) {
            assertTrue(System.nanoTime() < end, "The restored journal was not rewritten as unclear");
        }
        // A forced kill skips the clean stop that would mark the journal clean again.
        killed.destroyForcibly().waitFor();

        String out = Play.run(world, "mode survival", "key menu", "click Survival Build", "until Build needs recovery",
                "screen", "click Build Recovery", "until \"Inspected.\"", "screen", "click Step was applied",
                "until \"Recovered.\"", "screen").out();

        String[] shown = out.split("> screen");
        assertTrue(shown[1].contains("\"Build needs recovery\"") && shown[1].contains("Stopped in an unclear state; needs recovery."));
        // The saved world shows the block absent before the step and present after, with inventory
        // slot 0 withdrawn.
        assertTrue(shown[2].contains("\"Inspected.\"") && shown[2].contains("before=false, after=true\"")
                && shown[2].contains("Inventory slot 0: before=false, withdrawn=true\""));
        // Only "Step was applied" is active: its line ends right after the size, with no
        // "inactive".
        assertTrue(shown[2].contains("Button \"Step was not applied\" at 220,456 size 256x20 inactive")
                && shown[2].contains("Button \"Step was applied\" at 484,456 size 256x20" + System.lineSeparator()));
        // The recovered step counts as done, and the build then waits paused.
        assertTrue(shown[3].contains("\"1 / 5 (paused)\"") && shown[3].contains("\"Recovered.\""));
        try (Stream<Path> files = Files.walk(world.resolve("data/norlavio/survival"))) {
            // The receipt is a recovery-*.nbt file somewhere under the survival folder.
            assertTrue(files.anyMatch(file -> file.getFileName().toString().matches("recovery-.*\\.nbt")));
        }
    }

    /** The build's journal state as on disk: the payload of its checksummed envelope. */
    private static CompoundTag journal(Path world) throws Exception {
        try (Stream<Path> files = Files.walk(world.resolve("data/norlavio/survival"))) {
            Path state = files.filter(file -> file.getFileName().toString().equals("state.nbt")).findFirst().orElseThrow();
            // state.nbt is a compressed compound whose Payload bytes are themselves an
            // uncompressed NBT compound. The first state.nbt found is used, since only one build
            // exists.
            byte[] payload = Nbt.bytes(NbtIo.readCompressed(state, NbtAccounter.unlimitedHeap()), "Payload");
            return NbtIo.read(new DataInputStream(new ByteArrayInputStream(payload)), NbtAccounter.unlimitedHeap());
        }
    }
}
