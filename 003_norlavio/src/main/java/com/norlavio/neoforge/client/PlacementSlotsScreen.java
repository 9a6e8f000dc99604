/*
 * Lets the player save the current placement into a named slot and load a saved slot back into the
 * preview. Listing, saving and loading each run on the game's background executor. Each result is
 * posted back to the client thread through `field_22787.execute`, which clears `busy` and rebuilds
 * the widgets. The shared `busy` flag lets only one task run at a time, and it disables the row
 * buttons while one is pending. A load checks the saved imports and layer against the current
 * source. It applies the result only if the source and placement did not change meanwhile.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.schematic.SchematicData;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class PlacementSlotsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Typed text lives here rather than in the field, so it survives every widget rebuild.
     */
    private String name = "";
    private String message = "";
    private List<String> names = List.of();
    private int page;
    /**
     * Set before each background task starts and cleared on the client thread when it finishes;
     * while set, the save and row buttons are disabled.
     */
    private boolean busy;
    /**
     * Init runs again on every rebuild and resize; this flag keeps the slot list from being
     * fetched more than once per screen instance.
     */
    private boolean initialized;

    PlacementSlotsScreen(class_437 parent) {
        super(text("title"));
        this.parent = parent;
    }

    /**
     * Prefixes the key, so `text("saved")` looks up `norlavio.placements.saved` with the given
     * arguments.
     */
    private static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.placements." + key, args);
    }

    @Override
    protected void method_25426() {
        if (!initialized) {
            initialized = true;
            list();
        }
        int left = 12;
        var width = field_22789 - left * 2;
        // Rows per page come from the space left below the header and above the footer: a height
        // of 300 gives (300-150)/23 = 6, and a height of 160 gives 0, which is raised to 1.
        var rows = Math.max(1, (field_22790 - 150) / 23);
        var field = new class_342(field_22793, left, 34, width - 100, 20, text("name"));
        field.method_47404(text("name"));
        field.method_1880(48);
        field.method_1852(name);
        // The responder copies every edit into `name`, which the next rebuild writes back into the
        // new field.
        field.method_1863(value -> name = value);
        method_37063(field);
        var save = method_37063(class_4185.method_46430(text("save"),
                        ignored -> save(name, ClientPlacements.snapshot(), false))
                .method_46434(field_22789 - 108, 34, 96, 20)
                .method_46431());
        // The save handler reads a fresh snapshot at click time, so the button is only a hint;
        // `saveTo` still returns when the snapshot is null.
        save.field_22763 = !busy && !MaterialClient.applying && ClientPlacements.snapshot() != null;
        // Pulls the page back after the list shrinks: with 13 names and 6 rows the last page is
        // 12/6 = 2, so a stale page 5 becomes 2; an empty list gives 0.
        page = Math.min(page, Math.max(0, (names.size() - 1) / rows));
        for (var i = page * rows; i < Math.min(names.size(), (page + 1) * rows); i++) {
            var chosen = names.get(i);
            var button = method_37063(class_4185.method_46430(
                            class_2561.method_43470(chosen), ignored -> load(chosen))
                    .method_46434(left, 64 + i % rows * 23, width, 20)
                    .method_46431());
            button.field_22763 = !busy && !MaterialClient.applying;
        }
        var previous = method_37063(class_4185.method_46430(
                        class_2561.method_43470("<"), ignored -> {
                            page--;
                            method_41843();
                        })
                .method_46434(left, field_22790 - 75, 24, 20)
                .method_46431());
        previous.field_22763 = page > 0;
        var next = method_37063(class_4185.method_46430(
                        class_2561.method_43470(">"), ignored -> {
                            page++;
                            method_41843();
                        })
                .method_46434(left + 28, field_22790 - 75, 24, 20)
                .method_46431());
        // Enabled while names remain past this page: page 1 with 6 rows and 13 names gives 12 <
        // 13.
        next.field_22763 = (page + 1) * rows < names.size();
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), ignored -> method_25419())
                .method_46434(left, field_22790 - 28, width, 20)
                .method_46431());
    }

    /**
     * With no store it only sets a message and leaves `busy` false; otherwise the names replace
     * `names` when the task finishes.
     */
    private void list() {
        var store = ClientPlacements.slots();
        if (store == null) {
            message = text("unavailable").getString();
            return;
        }
        busy = true;
        CompletableFuture.supplyAsync(() -> {
                    try {
                        return store.names();
                    } catch (Exception exception) {
                        // Wrapping lets the checked exception reach `whenComplete`; `fail` later
                        // unwraps it to the root cause.
                        throw new CompletionException(exception);
                    }
                }, class_156.method_27958())
                .whenComplete((list, error) -> field_22787.execute(() -> {
                    busy = false;
                    if (error == null) names = list;
                    else fail(error);
                    // Rebuilds only while this screen is showing; if not, the updated fields are
                    // picked up by the next init.
                    if (field_22787.field_1755 == this) method_41843();
                }));
    }

    private void save(String chosen, PlacementPreferences value, boolean replace) {
        saveTo(ClientPlacements.slots(), chosen, value, replace);
    }

    private void saveTo(
            PlacementSlots store,
            String chosen,
            PlacementPreferences value,
            boolean replace) {
        // Returns without any message when busy, when there is nothing to save or when no store
        // exists.
        if (busy || value == null || store == null) return;
        busy = true;
        CompletableFuture.runAsync(() -> {
                    try {
                        store.save(chosen, value, replace);
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                }, class_156.method_27958())
                .whenComplete((ignored, error) -> field_22787.execute(() -> {
                    busy = false;
                    // The thrown exception arrives wrapped, so its cause is checked. An existing
                    // slot opens a yes/no prompt, but only while this screen is showing. Either
                    // answer reinstalls this screen, and `initialized` keeps that from listing
                    // again. "Yes" retries with replace set, using the same store and the value
                    // captured at the first click, not a new snapshot.
                    if (error != null
                            && error.getCause() instanceof FileAlreadyExistsException
                            && field_22787.field_1755 == this) {
                        field_22787.method_1507(new class_410(yes -> {
                            field_22787.method_1507(this);
                            if (yes) saveTo(store, chosen, value, true);
                        }, text("replace"), class_2561.method_43470(chosen)));
                    } else {
                        if (error == null) message = text("saved").getString();
                        else fail(error);
                        // Re-lists after a save or any other failure so a new slot name appears.
                        if (field_22787.field_1755 == this) list();
                    }
                }));
    }

    private void load(String chosen) {
        var store = ClientPlacements.slots();
        // The snapshot and source are captured before the guard so the completion handler can
        // detect changes made while loading.
        var before = ClientPlacements.snapshot();
        var original = PreviewClient.original;
        if (busy || store == null || before == null || MaterialClient.applying
                || CreativeClient.busy()) return;
        busy = true;
        CompletableFuture.supplyAsync(() -> {
                    try {
                        // The slot is loaded against the snapshot's fingerprint; the import
                        // choices must then match exactly, and any mismatch fails with a message
                        // shown to the player.
                        var saved = store.load(chosen, before.fingerprint());
                        if (!saved.imports().equals(before.imports())) {
                            throw new IOException(
                                    "Import choices changed; review the source again.");
                        }
                        // The layer must lie within the source height: with min y 0 and max y 9
                        // the height is 10, so layer 9 passes and 10 fails.
                        if (saved.layer() >= original.bounds().max().y() - original.bounds().min().y() + 1) {
                            throw new IOException("Saved layer is outside this source.");
                        }
                        // Substitutions are applied off the client thread; `Loaded` carries both
                        // results back together.
                        return new Loaded(saved, Substitutions.apply(original, saved.options()));
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                }, class_156.method_27958())
                .whenComplete((loaded, error) -> field_22787.execute(() -> {
                    busy = false;
                    // If another screen is showing by now, the result and any error are dropped.
                    if (field_22787.field_1755 != this) return;
                    if (error != null) {
                        fail(error);
                        method_41843();
                        return;
                    }
                    // The source or placement changed while loading; drop the result.
                    if (original != PreviewClient.original
                            || !before.equals(ClientPlacements.snapshot())) {
                        message = text("stale").getString();
                        method_41843();
                        return;
                    }
                    var saved = loaded.saved;
                    // Every preview field is set before `PreviewClient.changed()` runs, then the
                    // material check is refreshed. Passing null closes all screens instead of
                    // returning to the parent.
                    PreviewClient.schematic = loaded.data;
                    PreviewClient.transform = saved.transform();
                    MaterialClient.options = saved.options();
                    PreviewClient.opacity = saved.opacity();
                    PreviewClient.layer = saved.layer();
                    PreviewClient.editing = saved.editing();
                    PreviewClient.changed();
                    MaterialClient.refreshIfChecked();
                    field_22787.method_1507(null);
                }));
    }

    /**
     * Walks the cause chain to the innermost exception and shows its message, or the translated
     * "error" text when that message is null.
     */
    private void fail(Throwable error) {
        while (error.getCause() != null) error = error.getCause();
        message = Objects.toString(error.getMessage(), text("error").getString());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFF);
        // The message wraps to the screen width less 24 pixels, and only its first two lines are
        // drawn.
        var lines = field_22793.method_1728(class_2561.method_43470(message), field_22789 - 24);
        for (var i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.method_35720(field_22793, lines.get(i), 12, field_22790 - 49 + i * 9, 0xFFDFA0);
        }
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened this one.
        field_22787.method_1507(parent);
    }

    /**
     * Pairs the saved preferences with the schematic already substituted off-thread.
     */
    private record Loaded(PlacementPreferences saved, SchematicData data) {}
}
