package com.norlavio.neoforge.client;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Util;

/** Reads and prepares user-selected schematics without putting filesystem work on the render thread. */
final class ClientLoader {
    private ClientLoader() {
    }

    /** What the prepared file produced once returned to the render thread. */
    record Outcome(SchematicLoad.Loaded data, Throwable failure, boolean current) {}

    /** Reads the schematic and, when requested, this world's stored placement preferences for it. */
    static void read(SchematicRepository repository, Path relative, ImportChoices requested, boolean preferences,
                     Consumer<Outcome> done) {
        read(repository, relative, requested, preferences, data -> null,
                (outcome, unused) -> done.accept(outcome));
    }

    /** Prepares the file and caller-specific derived data on the same worker thread, then calls back once. */
    static <T> void read(SchematicRepository repository, Path relative, ImportChoices requested, boolean preferences,
                         Function<SchematicLoad.Loaded, T> extra, BiConsumer<Outcome, T> done) {
        Minecraft client = Minecraft.getInstance();
        // Captures the level at request time so the callback can tell whether the world changed
        // during the read. A changed or absent level reports current as false.
        ClientLevel requestedLevel = client.level;
        // Resolved here on the calling thread, because the path depends on the client's level and
        // server.
        Path preferencePath = preferences ? ClientPlacements.path(relative) : null;
        record Read<T>(SchematicLoad.Loaded data, T extra) {}
        // Reading runs on the IO pool. The result always goes back through client.execute, so done
        // runs once on the render thread, whether the read succeeded or failed.
        CompletableFuture.supplyAsync(() -> {
            try {
                SchematicLoad.Loaded data = SchematicLoad.read(repository, relative, requested, preferencePath);
                // The extra function runs only for a file without an import problem. When there is
                // a problem, extra is null.
                return new Read<>(data, data.problem() == null ? extra.apply(data) : null);
            } catch (IOException ex) {
                // Checked IO failures are wrapped to cross the future. unwrap removes the wrapper
                // before the callback sees them.
                throw new CompletionException(ex);
            }
        }, Util.ioPool()).whenComplete((read, failure) ->
                client.execute(() -> done.accept(
                        new Outcome(read == null ? null : read.data(), unwrap(failure),
                                client.level == requestedLevel && requestedLevel != null),
                        read == null ? null : read.extra())));
    }

    /**
     * Returns the cause of a CompletionException that has one, and otherwise returns the throwable
     * itself. Null stays null.
     */
    static Throwable unwrap(Throwable failure) {
        return failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause() : failure;
    }

    /** Makes a newly selected schematic current and restores its stored placement, if any. */
    static void show(SchematicLoad.Loaded data, String name, Path relative) {
        // Stops the layout piece tool before the current schematic is replaced.
        LayoutPieceTool.stop();
        load(data, name, relative);
    }

    private static void load(SchematicLoad.Loaded data, String name, Path relative) {
        PreviewClient.load(data.original(), name);
        PreviewClient.schematic = data.rendered();
        PreviewClient.source = relative;
        ClientPlacements.attach(data.path(), data.hash(), data.saved(), data.choices());
    }

    /**
     * Loads a layout member. With {@code keep}, the given pose and the current view and material settings are
     * retained; without stored geometry, the anchor is shifted by the schematic's minimum corner.
     */
    static void showLayout(SchematicLoad.Loaded data, String name, Path relative,
                           PlacementTransform keep) {
        // These values are captured before load, because attach can overwrite them with the new
        // schematic's saved preferences.
        PreviewClient.Tool tool = PreviewClient.tool;
        MaterialOptions options = MaterialClient.options;
        float opacity = PreviewClient.opacity;
        int layer = PreviewClient.layer;
        boolean editing = PreviewClient.editing;
        load(data, name, relative);
        if (keep != null) {
            GridBounds bounds = PreviewClient.original.bounds();
            PreviewClient.transform = keep;
            PreviewClient.tool = tool;
            PreviewClient.opacity = opacity;
            PreviewClient.editing = editing;
            // Keeps the layer only if it fits the new height. For example, y from 0 to 9 gives 10
            // layers, so layer 10 becomes -1.
            PreviewClient.layer = layer < bounds.max().y() - bounds.min().y() + 1 ? layer : -1;
            MaterialClient.options = options;
            // Decisions are reapplied only when there are substitutions or data choices to apply.
            if (!options.substitutions().isEmpty() || !options.dataChoices().isEmpty()) {
                MaterialClient.applyDecisions(options);
            }
            PreviewClient.changed();
        } else if (data.saved() == null) {
            // Shifts the anchor so the minimum corner lands where the anchor was, and resets
            // rotation and mirroring. For example, anchor (10,64,10) with min (2,0,-3) gives
            // (8,64,13).
            GridPos low = PreviewClient.original.bounds().min();
            GridPos anchor = PreviewClient.transform.anchor();
            PreviewClient.transform = new PlacementTransform(
                    new GridPos(
                            anchor.x() - low.x(), anchor.y() - low.y(), anchor.z() - low.z()),
                    0, false, false);
            PreviewClient.changed();
        }
    }

    /** Opens a selection screen when a supported import problem needs the user's choices. */
    static boolean resolve(Screen parent, SchematicLoad.Loaded data, Consumer<ImportChoices> retry) {
        // False tells the caller that no screen was opened, so it must handle the problem itself.
        if (data.problem() == null || !ImportResolutionScreen.supports(data.problem())) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        ClientBridge.setScreen(client, new ImportResolutionScreen(parent, data.problem(), data.choices(), choices -> {
            // The parent is restored before retrying, so any screen the retry opens replaces it.
            ClientBridge.setScreen(client, parent);
            retry.accept(choices);
        }));
        return true;
    }
}
