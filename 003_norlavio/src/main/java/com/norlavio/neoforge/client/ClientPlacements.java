/*
 * Keeps placement preferences per world, dimension and schematic, and saves them for the client
 * preview. path names the file by a SHA-256 of those three keys. attach binds that file and
 * applies any saved preferences. tick saves at most once a second, and detach saves one last time
 * before unbinding. A save is skipped when the value equals the last one queued. Writes are
 * chained so they run in order on the background executor.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.ImportChoices;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_5218;

final class ClientPlacements {
    private static Path current;
    private static String fingerprint;
    /**
     * Last value queued for writing, used to skip unchanged saves.
     */
    private static PlacementPreferences last;
    /**
     * System.nanoTime before which tick will not save.
     */
    private static long next;
    /**
     * Tail of the write chain; each new write is appended to it.
     */
    private static CompletableFuture<Void> writes = CompletableFuture.completedFuture(null);
    private static ImportChoices imports = ImportChoices.DEFAULT;
    static Path path(Path relative) {
        class_310 mc = class_310.method_1551();
        // Null when no level is loaded, or when there is neither an integrated server nor server
        // data.
        if (mc.field_1687 == null) return null;
        String world;
        if (mc.method_1576() != null) {
            world = "local:" + mc.method_1576().method_27050(class_5218.field_24188)
                .toAbsolutePath().normalize();
        } else if (mc.method_1558() != null) {
            world = "server:" + mc.method_1558().field_3761;
        } else return null;
        // Keys are joined with newlines and backslashes become slashes, so the same relative path
        // hashes alike on every OS; the name is 64 hex digits plus ".nbt".
        return mc.field_1697.toPath().resolve("config/norlavio/placements").resolve(hash(world + "\n"
            + mc.field_1687.method_27983().method_29177() + "\n" + relative.toString().replace('\\', '/')) + ".nbt");
    }

    private static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            // Every Java platform must provide SHA-256, so this is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    static void attach(Path path, String sourceHash, PlacementPreferences saved, ImportChoices selected) {
        imports = selected;
        current = path;
        fingerprint = sourceHash;
        last = null;
        // Resetting last and next makes the next tick save at once.
        next = 0L;
        if (saved == null) return;
        PreviewClient.transform = saved.transform();
        MaterialClient.options = saved.options();
        PreviewClient.opacity = saved.opacity();
        // A saved layer beyond the schematic's height falls back to -1.
        PreviewClient.layer = saved.layer()
            < PreviewClient.schematic.bounds().max().y() - PreviewClient.schematic.bounds().min().y() + 1
            ? saved.layer() : -1;
        PreviewClient.editing = saved.editing();
        PreviewClient.changed();
    }

    static void tick() {
        if (System.nanoTime() < next) return;
        next = System.nanoTime() + 1_000_000_000L;
        save();
    }

    static void detach() {
        // Saves before clearing current, because save does nothing without it.
        save();
        current = null;
        fingerprint = null;
        last = null;
    }

    static PlacementSlots slots() {
        return current == null ? null : new PlacementSlots(current);
    }

    /**
     * Same value that save would write, built without writing it.
     */
    static PlacementPreferences snapshot() {
        return current == null || PreviewClient.original == null ? null : new PlacementPreferences(
            fingerprint, PreviewClient.transform, MaterialClient.options, PreviewClient.opacity,
            PreviewClient.layer, PreviewClient.editing, imports);
    }

    private static void save() {
        // Skipped while MaterialClient.applying is set.
        if (current == null || PreviewClient.original == null || MaterialClient.applying) return;
        PlacementPreferences value = new PlacementPreferences(fingerprint, PreviewClient.transform,
            MaterialClient.options, PreviewClient.opacity, PreviewClient.layer, PreviewClient.editing, imports);
        if (value.equals(last)) return;
        // Captured now so a later attach cannot redirect this write.
        Path path = current;
        last = value;
        // Writes run one after another, each regardless of whether the previous one failed
        writes = writes.handle((v, e) -> null).thenRunAsync(() -> {
            try {
                value.write(path);
            } catch (Exception ex) {
                // The failure is only logged; last is already set, so the same value is not
                // retried until something changes.
                NorlaVio.LOGGER.warn("Could not save local placement preferences", ex);
            }
        }, class_156.method_27958());
    }
}
