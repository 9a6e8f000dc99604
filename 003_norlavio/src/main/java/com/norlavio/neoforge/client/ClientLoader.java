/*
 * Loads schematics off the client thread and applies them to the preview. read runs
 * SchematicLoad.read on the background executor and, for problem-free data, also computes an
 * optional extra value. It then hands an Outcome back on the client thread, with the failure
 * unwrapped and a flag saying whether the world is unchanged. show and showLayout push loaded data
 * into PreviewClient and ClientPlacements, and showLayout can keep the current transform and view
 * settings. resolve opens a resolution screen for supported import problems and retries with the
 * new choices.
 */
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

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_638;

final class ClientLoader {
    private ClientLoader() {}

    /**
     * current is true only when the same non-null level is loaded as when the read began, so
     * callers can ignore stale results.
     */
    record Outcome(SchematicLoad.Loaded data, Throwable failure, boolean current) {}

    static void read(SchematicRepository repository, Path relative, ImportChoices requested,
                     boolean preferences, Consumer<Outcome> done) {
        // Adapter with no extra value, so the second argument is always null.
        read(repository, relative, requested, preferences, data -> null, (outcome, unused) -> done.accept(outcome));
    }

    static <T> void read(SchematicRepository repository, Path relative, ImportChoices requested,
                         boolean preferences, Function<SchematicLoad.Loaded, T> extra,
                         BiConsumer<Outcome, T> done) {
        class_310 client = class_310.method_1551();
        class_638 requestedLevel = client.field_1687;
        // Resolved on the calling thread because ClientPlacements.path reads the client's current
        // level and server.
        Path preferencePath = preferences ? ClientPlacements.path(relative) : null;
        record Read<T>(SchematicLoad.Loaded data, T extra) {}
        CompletableFuture.supplyAsync(() -> {
            try {
                SchematicLoad.Loaded data = SchematicLoad.read(repository, relative, requested, preferencePath);
                // The extra value is computed only when loading found no problem; otherwise it is
                // null.
                return new Read<>(data, data.problem() == null ? extra.apply(data) : null);
            } catch (IOException ex) {
                throw new CompletionException(ex);
            }
        }, class_156.method_27958()).whenComplete((read, failure) -> client.execute(() ->
            done.accept(new Outcome(read == null ? null : read.data(), unwrap(failure),
                client.field_1687 == requestedLevel && requestedLevel != null),
                read == null ? null : read.extra())));
    }

    static Throwable unwrap(Throwable failure) {
        // Removes one CompletionException layer so callers see the IOException itself.
        return failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
    }

    static void show(SchematicLoad.Loaded data, String name, Path relative) {
        LayoutPieceTool.stop();
        load(data, name, relative);
    }

    private static void load(SchematicLoad.Loaded data, String name, Path relative) {
        // Order matters: attach may overwrite the transform and options that PreviewClient.load
        // set with saved preferences.
        PreviewClient.load(data.original(), name);
        PreviewClient.schematic = data.rendered();
        PreviewClient.source = relative;
        ClientPlacements.attach(data.path(), data.hash(), data.saved(), data.choices());
    }

    static void showLayout(SchematicLoad.Loaded data, String name, Path relative, PlacementTransform keep) {
        // Captured before load because attach may replace these with saved preferences.
        PreviewClient.Tool tool = PreviewClient.tool;
        MaterialOptions options = MaterialClient.options;
        float opacity = PreviewClient.opacity;
        int layer = PreviewClient.layer;
        boolean editing = PreviewClient.editing;
        load(data, name, relative);
        if (keep != null) {
            GridBounds b = PreviewClient.original.bounds();
            PreviewClient.transform = keep;
            PreviewClient.tool = tool;
            PreviewClient.opacity = opacity;
            PreviewClient.editing = editing;
            // Layer kept only if it fits the new height: y 10..14 is height 5, so layer 4 is kept
            // and layer 5 becomes -1.
            PreviewClient.layer = layer < b.max().y() - b.min().y() + 1 ? layer : -1;
            MaterialClient.options = options;
            // Decisions are re-applied only when the kept options carry substitutions or data
            // choices.
            if (!options.substitutions().isEmpty() || !options.dataChoices().isEmpty()) {
                MaterialClient.applyDecisions(options);
            }
            PreviewClient.changed();
        } else if (data.saved() == null) {
            GridPos min = PreviewClient.original.bounds().min();
            GridPos a = PreviewClient.transform.anchor();
            // With no kept transform and no saved preferences, the anchor is shifted by the
            // original's minimum corner, with the remaining arguments 0, false, false. Anchor
            // (100,64,100) with min (2,0,-3) becomes (98,64,103).
            PreviewClient.transform = new PlacementTransform(new GridPos(
                a.x() - min.x(), a.y() - min.y(), a.z() - min.z()), 0, false, false);
            PreviewClient.changed();
        }
    }

    static boolean resolve(class_437 parent, SchematicLoad.Loaded data, Consumer<ImportChoices> retry) {
        // Returns false so the caller handles problems this screen cannot resolve.
        if (data.problem() == null || !ImportResolutionScreen.supports(data.problem())) return false;
        class_310 client = class_310.method_1551();
        client.method_1507(new ImportResolutionScreen(parent, data.problem(), data.choices(), next -> {
            // Returns to the parent screen before retrying, so the retry's own screens open from
            // there.
            client.method_1507(parent);
            retry.accept(next);
        }));
        return true;
    }
}
