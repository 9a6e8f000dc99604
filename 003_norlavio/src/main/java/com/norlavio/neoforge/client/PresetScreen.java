/*
 * Manages named substitution presets stored under the game directory. The screen has two modes: a
 * list of preset names, and a read-only review of one loaded preset. Loading classifies each
 * mapping against the blocks in the current source and trial-applies the kept mappings to detect
 * conflicts. Applying checks the source and material options are the same objects and values seen
 * at review time before committing. Disk access runs on the background executor, with completions
 * posted to the client thread under the shared `busy` flag.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.schematic.SchematicData;

import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

final class PresetScreen extends class_437 {
    private final class_437 parent;
    private List<String> names = List.of();
    /**
     * Display rows of the last review, one per saved mapping, in key order.
     */
    private List<String> review = List.of();
    /**
     * Null while showing the name list; non-null means a review is on screen and its mappings are
     * ready to apply.
     */
    private Map<class_2960, class_2960> proposed;
    /**
     * Source and options captured when the review was built; the apply handler compares against
     * them.
     */
    private Object reviewedSource;
    private MaterialOptions reviewedOptions;
    private String name = "";
    private String message = "";
    private boolean busy;
    /**
     * True only when the trial substitution during review threw no `IllegalArgumentException`.
     */
    private boolean valid;
    private boolean initialized;
    private int page;

    PresetScreen(class_437 parent) {
        super(text("title"));
        this.parent = parent;
    }

    private static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.presets." + key, args);
    }

    private SubstitutionPresets store() {
        // A new store is built on each call, rooted at the game directory, so nothing is cached
        // between tasks.
        return new SubstitutionPresets(field_22787.field_1697.toPath());
    }

    @Override
    protected void method_25426() {
        if (!initialized) {
            initialized = true;
            reload();
        }
        // With a height of 300 this gives (300-160)/23 = 6 rows per page; small screens still get
        // at least one.
        int left = 12, width = field_22789 - 24, rows = Math.max(1, (field_22790 - 160) / 23);
        var field = new class_342(field_22793, left, 34, width - 100, 20, text("name"));
        field.method_1880(48);
        field.method_47404(text("name"));
        field.method_1852(name);
        field.method_1863(value -> name = value);
        method_37063(field);
        // The current substitutions are read when the button is clicked, not when the screen is
        // built.
        method_37063(class_4185.method_46430(text("save"), ignored -> save(false))
                .method_46434(field_22789 - 108, 34, 96, 20)
                .method_46431())
                .field_22763 = !busy && !MaterialClient.applying;
        // The same paging code serves both modes; the page clamp works as in the slot screen, so
        // an empty list stays on page 0.
        var listing = proposed == null ? names : review;
        page = Math.min(page, Math.max(0, (listing.size() - 1) / rows));
        for (var i = page * rows; i < Math.min(listing.size(), (page + 1) * rows); i++) {
            var item = listing.get(i);
            // Labels are cut to fit the row width less 8 pixels, and the tooltip shows the full
            // text. Clicks load a preset only in list mode; review rows are display only.
            var row = method_37063(class_4185.method_46430(class_2561.method_43470(field_22793.method_27523(item, width - 8)), ignored -> {
                        if (proposed == null) load(item);
                    })
                    .method_46434(left, 64 + i % rows * 23, width, 20)
                    .method_46431());
            row.field_22763 = !busy;
            row.method_47400(class_7919.method_47407(class_2561.method_43470(item)));
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), ignored -> { page = Math.max(0, page - 1); method_41843(); }).method_46434(left, field_22790 - 85, 24, 20).method_46431()).field_22763 = page > 0;
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), ignored -> { page++; method_41843(); }).method_46434(left + 28, field_22790 - 85, 24, 20).method_46431()).field_22763 = (page + 1) * rows < listing.size();
        // Leaves review mode by clearing `proposed` and resets to the first page before reloading
        // the names.
        method_37063(class_4185.method_46430(text("refresh"), ignored -> { proposed = null; page = 0; reload(); }).method_46434(left + 56, field_22790 - 85, width - 56, 20).method_46431()).field_22763 = !busy;
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), ignored -> method_25419()).method_46434(left, field_22790 - 28, width / 2 - 2, 20).method_46431());
        method_37063(class_4185.method_46430(text("apply"), ignored -> {
            // Fail closed if settings changed behind this read-only review.
            if (reviewedSource != PreviewClient.original
                    || !Objects.equals(reviewedOptions, MaterialClient.options)) {
                message = text("stale").getString(); valid = false;
                method_41843();
                return;
            }
            // Builds decisions from the reviewed mappings and the current data choices, applies
            // them, then returns to the parent screen.
            MaterialClient.applyDecisions(MaterialClient.options.decisions(proposed, MaterialClient.options.dataChoices()));
            method_25419();
        }).method_46434(left + width / 2 + 2, field_22790 - 28, width / 2 - 2, 20).method_46431()).field_22763 = valid && proposed != null && !busy && !MaterialClient.applying;
    }

    /**
     * On failure only a generic error message is set; the previous names stay listed.
     */
    private void reload() {
        if (busy) return;
        busy = true;
        var storage = store();
        CompletableFuture.supplyAsync(() -> {
                    try {
                        return storage.names();
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                }, class_156.method_27958())
                .whenComplete((list, error) -> field_22787.execute(() -> {
                    busy = false;
                    if (error != null) message = text("error").getString();
                    else names = list;
                    if (field_22787.field_1755 == this) method_41843();
                }));
    }

    /**
     * Saves the typed name with the substitutions in effect at click time, refusing to overwrite
     * at first.
     */
    private void save(boolean replace) { save(name, MaterialClient.options.substitutions(), replace); }

    private void save(
            String chosen,
            Map<class_2960, class_2960> mappings,
            boolean replace) {
        if (busy) return;
        busy = true;
        var storage = store();
        CompletableFuture.runAsync(() -> {
                    try {
                        storage.save(
                                chosen,
                                mappings,
                                replace);
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                }, class_156.method_27958())
                .whenComplete((ignored, error) -> field_22787.execute(() -> {
                    busy = false;
                    // A name that already exists asks for confirmation while this screen is
                    // showing; "yes" retries the same mappings with replace set after this screen
                    // is reinstalled.
                    if (error != null
                            && error.getCause() instanceof
                                    FileAlreadyExistsException
                            && field_22787.field_1755 == this) {
                        field_22787.method_1507(new class_410(
                                yes -> {
                                    field_22787.method_1507(this);
                                    if (yes) save(chosen, mappings, true);
                                },
                                text("replace"),
                                class_2561.method_43470(chosen)));
                    } else {
                        // Any other outcome shows "saved" or "error" and re-lists the names.
                        message = text(error == null ? "saved" : "error")
                                .getString();
                        if (field_22787.field_1755 == this) reload();
                    }
                }));
    }

    /**
     * Result of a background review: the mappings to offer, the display rows, and the trial-apply
     * message, which is empty when it passed.
     */
    private record Reviewed(Map<class_2960, class_2960> mappings,
                            List<String> rows, String issue) {}

    private void load(String chosen) {
        if (busy) return;
        // Copies the preset name into the name field and clears `valid` until this review
        // completes.
        busy = true; valid = false; name = chosen;
        var storage = store();
        // Source and options are captured on the client thread; the background task only reads
        // these captured values.
        SchematicData source = PreviewClient.original;
        var options = MaterialClient.options;
        CompletableFuture.supplyAsync(() -> {
            try {
                var saved = storage.load(chosen);
                var present = new HashSet<class_2960>();
                // Registry ids of every block type present in the source, used to classify each
                // saved mapping.
                for (var cell : source.cells()) present.add(class_7923.field_41175.method_10221(cell.state().method_26204()));
                var selected = new LinkedHashMap<class_2960, class_2960>();
                var rows = new ArrayList<String>();
                var issue = "";
                for (var entry : saved.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
                    // A mapping is "absent" when its source block does not occur in the schematic,
                    // and "missing" when its target id is not a registered block. Otherwise it is
                    // "matched". For example, a mapping from a block the schematic lacks shows
                    // `[absent]` and is left out.
                    var state = !present.contains(entry.getKey()) ? "absent"
                            : !class_7923.field_41175.method_10250(entry.getValue()) ? "missing"
                            : "matched";
                    rows.add(entry.getKey() + " \u2192 " + entry.getValue() + " [" + state + "]");
                    // Missing targets are still kept, so the trial apply below decides whether
                    // they can be used.
                    if (!state.equals("absent")) selected.put(entry.getKey(), entry.getValue());
                }
                try {
                    // The substituted result is thrown away; only an `IllegalArgumentException`
                    // message matters here, and any other exception fails the whole load.
                    Substitutions.apply(source, options.decisions(selected, options.dataChoices()));
                } catch (IllegalArgumentException exception) {
                    issue = exception.getMessage();
                }
                // `Map.copyOf` does not keep insertion order; the display order lives in `rows`.
                return new Reviewed(Map.copyOf(selected), List.copyOf(rows), issue);
            } catch (Exception exception) { throw new CompletionException(exception); }
        }, class_156.method_27958()).whenComplete((result, error) -> field_22787.execute(() -> {
            // On failure, review mode is not entered and `valid` stays false.
            busy = false; if (error != null) message = text("error").getString(); else {
                // Records exactly what was reviewed so the apply button can refuse if the source
                // or options move on.
                proposed = result.mappings; review = result.rows; reviewedSource = source; reviewedOptions = options; valid = result.issue.isEmpty();
                message = valid ? text("review").getString() : result.issue;
                page = 0;
            }
            if (field_22787.field_1755 == this) method_41843();
        }));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFF);
        // The message is word-wrapped to the screen width less 24 pixels above the paging buttons.
        graphics.method_51440(field_22793, class_2561.method_43470(message), 12, field_22790 - 60, field_22789 - 24, 0xFFDFA0);
    }

    @Override
    public boolean method_25421() {
        // The game keeps running while presets are shown.
        return false;
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened this one.
        field_22787.method_1507(parent);
    }
}
