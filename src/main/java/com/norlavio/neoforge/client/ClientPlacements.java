/*
 * Ties the current schematic to one preferences file and writes the preview's state there at most
 * about once a second. path names the file by a SHA-256 hash of world identity, dimension and
 * slash-normalised relative path. attach binds the file, source hash and import choices and
 * applies any saved preferences to PreviewClient and MaterialClient; tick throttles saving; detach
 * queues a final save and unbinds. Writes are chained on one future so they run one after another
 * on the IO pool, and a state equal to the last queued one is not written again.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.ImportChoices;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;
import net.minecraft.world.level.storage.LevelResource;

/** Persists the preview's pose, materials, and visibility locally per world, dimension, and schematic. */
final class ClientPlacements {
    /**
     * Target file of the bound schematic; null while detached, which turns save, slots and
     * snapshot into no-ops or nulls.
     */
    private static Path current;
    private static String fingerprint;
    /**
     * Last value queued for writing; null forces the next save to write.
     */
    private static PlacementPreferences last;
    /**
     * System.nanoTime deadline before which tick does not save.
     */
    private static long next;
    /**
     * Tail of the write chain; each new write is appended so files are written in queue order.
     */
    private static CompletableFuture<Void> writes = CompletableFuture.completedFuture(null);
    private static ImportChoices imports = ImportChoices.DEFAULT;

    static Path path(Path relative) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is no dimension to key on, so no file is used.
        if (mc.level == null) {
            return null;
        }
        String world;
        if (mc.getSingleplayerServer() != null) {
            // A singleplayer world is keyed by its absolute, normalised save folder, a remote
            // world by the server address; a client with neither gets no file.
            world = "local:" + mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        } else if (mc.getCurrentServer() != null) {
            world = "server:" + mc.getCurrentServer().ip;
        } else {
            return null;
        }
        // Backslashes become slashes first, so "a\\b.nbt" and "a/b.nbt" in the same world and
        // dimension hash to the same 64-hex-digit name under config/norlavio/placements.
        return mc.gameDirectory.toPath()
                .resolve("config/norlavio/placements")
                .resolve(hash(world + "\n" + mc.level.dimension().identifier() + "\n"
                        + relative.toString().replace('\\', '/')) + ".nbt");
    }

    private static String hash(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            // Java platforms must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    static void attach(Path path, String sourceHash, PlacementPreferences saved, ImportChoices selected) {
        imports = selected;
        current = path;
        fingerprint = sourceHash;
        // Clearing last and next makes the first tick after attaching write immediately.
        last = null;
        next = 0L;
        if (saved != null) {
            PreviewClient.transform = saved.transform();
            MaterialClient.options = saved.options();
            PreviewClient.opacity = saved.opacity();
            // A saved layer is kept only if it fits the schematic's height: bounds from y=0 to y=9
            // give height 10, so layer 9 stays and layer 10 becomes -1. This reads
            // PreviewClient.schematic, so ClientLoader sets it before calling attach.
            PreviewClient.layer = saved.layer()
                    < PreviewClient.schematic.bounds().max().y() - PreviewClient.schematic.bounds().min().y() + 1
                    ? saved.layer() : -1;
            PreviewClient.editing = saved.editing();
            PreviewClient.changed();
        }
    }

    static void tick() {
        if (System.nanoTime() < next) {
            return;
        }
        // The deadline moves even if save returns early, so checks happen at most once a second.
        next = System.nanoTime() + 1_000_000_000L;
        save();
    }

    static void detach() {
        // Saving before clearing current lets the final state go to the old file.
        save();
        current = null;
        fingerprint = null;
        last = null;
    }

    static PlacementSlots slots() {
        return current == null ? null : new PlacementSlots(current);
    }

    /** The complete presentation state that would be saved for the current schematic. */
    static PlacementPreferences snapshot() {
        return current == null || PreviewClient.original == null ? null
                : new PlacementPreferences(fingerprint, PreviewClient.transform, MaterialClient.options,
                PreviewClient.opacity, PreviewClient.layer, PreviewClient.editing, imports);
    }

    private static void save() {
        if (current == null || PreviewClient.original == null || MaterialClient.applying) {
            return;
        }
        PlacementPreferences value = new PlacementPreferences(fingerprint, PreviewClient.transform,
                MaterialClient.options, PreviewClient.opacity, PreviewClient.layer, PreviewClient.editing, imports);
        if (value.equals(last)) {
            return;
        }
        // The path is captured so a later attach or detach cannot redirect this queued write.
        Path path = current;
        // last is set at queue time, so a failed write is not retried until the state changes.
        last = value;
        // handle turns a failed earlier stage into a normal completion, so the chain keeps
        // running.
        writes = writes.handle((ignored, cause) -> null).thenRunAsync(() -> {
            try {
                value.write(path);
            } catch (Exception ex) {
                NorlaVio.LOGGER.warn("Could not save local placement preferences", ex);
            }
        }, Util.ioPool());
    }
}
