/*
 * Saves the current material substitutions as a named preset, and reviews a stored preset against
 * the current preview before applying it. Listing, saving and loading all run on the IO pool
 * against a store rooted at the game directory, and their results come back through
 * minecraft.execute. Loading does not apply anything: it switches the list to review rows that
 * mark each mapping as absent, missing or matched, test-applies every mapping that is not absent,
 * and records the source and options it was checked against. Apply proceeds only if that source
 * and those options are still current; otherwise it reports the review as stale.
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

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

final class PresetScreen extends PortScreen {
    private final Screen parent;
    private List<String> names = List.of();
    private List<String> review = List.of();
    /**
     * Non-null means review mode: the list shows the review rows, and clicking a row does nothing.
     */
    private Map<Identifier, Identifier> proposed;
    /**
     * Compared by identity with PreviewClient.original when applying, so any replaced source
     * counts as stale.
     */
    private Object reviewedSource;
    private MaterialOptions reviewedOptions;
    private String name = "";
    private String message = "";
    private boolean busy;
    /**
     * True only when the test application in load raised no IllegalArgumentException; apply stays
     * disabled otherwise.
     */
    private boolean valid;
    private boolean initialized;
    private int page;
    /**
     * Kept as fields so tick can update their active state without rebuilding the widgets.
     */
    private Button saveButton;
    private Button applyButton;

    PresetScreen(final Screen parent) {
        super(text("title"));
        this.parent = parent;
    }

    private static Component text(final String key, final Object... values) {
        return Component.translatable("norlavio.presets." + key, values);
    }

    /**
     * A new store is built for each operation from the game directory.
     */
    private SubstitutionPresets store() {
        return new SubstitutionPresets(this.minecraft.gameDirectory.toPath());
    }

    @Override protected void init() {
        if (!this.initialized) {
            this.initialized = true;
            this.reload();
        }
        final int left = 12;
        final int span = this.width - left * 2;
        // 160 px is kept for the header and footer; a height of 300 gives (300 - 160) / 23 = 6
        // rows, with at least one row.
        final int rows = Math.max(1, (this.height - 160) / 23);
        final EditBox box = new EditBox(this.font, left, 34, span - 100, 20, text("name"));
        box.setMaxLength(48);
        box.setHint(text("name"));
        box.setValue(this.name);
        box.setResponder(value -> this.name = value);
        this.addRenderableWidget(box);
        this.saveButton = this.addRenderableWidget(Button.builder(text("save"),
            button -> this.save(false)).bounds(this.width - left - 96, 34, 96, 20).build());
        // In review mode the pages run over the review rows instead of the preset names.
        final List<String> listing = this.proposed == null ? this.names : this.review;
        this.page = Math.min(this.page, Math.max(0, (listing.size() - 1) / rows));
        for (int index = this.page * rows; index < Math.min(listing.size(), (this.page + 1) * rows); index++) {
            final String item = listing.get(index);
            final Button button = this.addRenderableWidget(Button.builder(
                Component.literal(this.font.plainSubstrByWidth(item, span - 8)), ignored -> {
                    if (this.proposed == null) this.load(item);
                }
            ).bounds(left, 64 + (index % rows) * 23, span, 20).build());
            button.active = !this.busy;
            button.setTooltip(Tooltip.create(Component.literal(item)));
        }
        final Button previous = this.addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            this.page = Math.max(0, this.page - 1);
            this.rebuildWidgets();
        }).bounds(left, this.height - 85, 24, 20).build());
        previous.active = this.page > 0;
        final Button next = this.addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            this.page++;
            this.rebuildWidgets();
        }).bounds(left + 28, this.height - 85, 24, 20).build());
        next.active = (this.page + 1) * rows < listing.size();
        final Button refresh = this.addRenderableWidget(Button.builder(text("refresh"), button -> {
            // Leaves review mode and returns to the first page of a fresh listing.
            this.proposed = null;
            this.page = 0;
            this.reload();
        }).bounds(left + 56, this.height - 85, span - 56, 20).build());
        refresh.active = !this.busy;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
            .bounds(left, this.height - 28, span / 2 - 2, 20).build());
        this.applyButton = this.addRenderableWidget(Button.builder(text("apply"), button -> {
            // Applies only if neither the source object nor the options have changed since the
            // review was built.
            if (this.reviewedSource == PreviewClient.original
                && Objects.equals(this.reviewedOptions, MaterialClient.options)) {
                // Decisions are rebuilt from the reviewed mappings and the current data choices.
                MaterialClient.applyDecisions(MaterialClient.options.decisions(
                    this.proposed, MaterialClient.options.dataChoices()
                ));
                ClientBridge.setScreen(this.minecraft, this.parent);
            } else {
                this.message = text("stale").getString();
                // Clearing valid keeps apply disabled until another preset is loaded.
                this.valid = false;
                this.rebuildWidgets();
            }
        }).bounds(left + span / 2 + 2, this.height - 28, span / 2 - 2, 20).build());
        // Runs tick once so save and apply have the right state straight after layout, without
        // waiting for the next tick.
        this.tick();
    }

    @Override public void tick() {
        super.tick();
        // Updated every tick because MaterialClient.applying can change without this screen being
        // rebuilt.
        if (this.saveButton != null) this.saveButton.active = !this.busy && !MaterialClient.applying;
        if (this.applyButton != null) {
            this.applyButton.active = this.valid && this.proposed != null
                && !this.busy && !MaterialClient.applying;
        }
    }

    private void reload() {
        // A listing, save or load is already pending; the caller's current page and mode stay as
        // they are.
        if (this.busy) return;
        this.busy = true;
        final SubstitutionPresets storage = this.store();
        CompletableFuture.supplyAsync(() -> {
            try {
                return storage.names();
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }, Util.ioPool()).whenComplete((result, failure) -> this.minecraft.execute(() -> {
            this.busy = false;
            // A failed listing keeps the previous names and shows only a generic error.
            if (failure != null) this.message = text("error").getString();
            else this.names = result;
            if (ClientBridge.screen(this.minecraft) == this) this.rebuildWidgets();
        }));
    }

    private void save(final boolean replace) {
        // Saves the substitution map from the options that are current at click time.
        this.save(this.name, MaterialClient.options.substitutions(), replace);
    }

    private void save(final String requested, final Map<Identifier, Identifier> mappings, final boolean replace) {
        if (this.busy) return;
        this.busy = true;
        final SubstitutionPresets storage = this.store();
        CompletableFuture.runAsync(() -> {
            try {
                storage.save(requested, mappings, replace);
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }, Util.ioPool()).whenComplete((ignored, failure) -> this.minecraft.execute(() -> {
            this.busy = false;
            // The store's exception arrives wrapped in a CompletionException, so the name clash is
            // recognised on its cause; the prompt only opens while this screen is showing.
            if (failure != null && failure.getCause() instanceof FileAlreadyExistsException
                && ClientBridge.screen(this.minecraft) == this) {
                ClientBridge.setScreen(this.minecraft, new ConfirmScreen(confirmed -> {
                    ClientBridge.setScreen(this.minecraft, this);
                    // The retry reuses the mappings captured on the first attempt, not the options
                    // current at confirmation.
                    if (confirmed) this.save(requested, mappings, true);
                }, text("replace"), Component.literal(requested)));
                return;
            }
            this.message = text(failure == null ? "saved" : "error").getString();
            // Lists again so a newly saved name appears.
            if (ClientBridge.screen(this.minecraft) == this) this.reload();
        }));
    }

    private record Reviewed(Map<Identifier, Identifier> mappings, List<String> rows, String issue) {}

    private void load(final String requested) {
        if (this.busy) return;
        this.busy = true;
        // Cleared immediately so apply stays off while the review is rebuilt.
        this.valid = false;
        // The box shows the loaded name, so a following save targets the same preset.
        this.name = requested;
        final SubstitutionPresets storage = this.store();
        // Source and options are captured here; apply compares against these exact values later.
        final SchematicData source = PreviewClient.original;
        final MaterialOptions currentOptions = MaterialClient.options;
        CompletableFuture.supplyAsync(() -> {
            try {
                final Map<Identifier, Identifier> saved = storage.load(requested);
                // Collects the id of every block used by any cell in the source.
                final HashSet<Identifier> present = new HashSet<>();
                for (final SchematicData.Cell value : source.cells()) {
                    present.add(BuiltInRegistries.BLOCK.getKey(value.state().getBlock()));
                }
                final LinkedHashMap<Identifier, Identifier> selected = new LinkedHashMap<>();
                final ArrayList<String> rows = new ArrayList<>();
                String issue = "";
                // Sorted by source id so the review rows appear in a stable order.
                for (final Map.Entry<Identifier, Identifier> entry : saved.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).toList()) {
                    // Example: a mapping whose source block never occurs is absent; if the source
                    // block occurs but the target id is not registered, it is missing; otherwise
                    // it is matched.
                    final String state = !present.contains(entry.getKey())
                        ? "absent"
                        : !BuiltInRegistries.BLOCK.containsKey(entry.getValue())
                            ? "missing"
                            : "matched";
                    rows.add(entry.getKey() + " → " + entry.getValue() + " [" + state + "]");
                    // Absent mappings are listed but not proposed; missing ones stay in the
                    // proposal, so the test application below sees them.
                    if (!state.equals("absent")) selected.put(entry.getKey(), entry.getValue());
                }
                // The substituted result is discarded; this only checks whether the proposal can
                // be applied. Only an IllegalArgumentException becomes a review issue, and any
                // other exception fails the whole load.
                try {
                    Substitutions.apply(source, currentOptions.decisions(selected, currentOptions.dataChoices()));
                } catch (final IllegalArgumentException failure) {
                    issue = failure.getMessage();
                }
                return new Reviewed(Map.copyOf(selected), List.copyOf(rows), issue);
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }, Util.ioPool()).whenComplete((result, failure) -> this.minecraft.execute(() -> {
            this.busy = false;
            if (failure != null) this.message = text("error").getString();
            else {
                this.proposed = result.mappings();
                this.review = result.rows();
                this.reviewedSource = source;
                this.reviewedOptions = currentOptions;
                // An empty issue string means the test application succeeded.
                this.valid = result.issue().isEmpty();
                this.message = this.valid ? text("review").getString() : result.issue();
                this.page = 0;
            }
            if (ClientBridge.screen(this.minecraft) == this) this.rebuildWidgets();
        }));
    }

    @Override public void extractRenderState(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick
    ) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        // The message wraps to the screen width less 24 px, starting 60 px above the bottom.
        graphics.textWithWordWrap(this.font, Component.literal(this.message), 12, this.height - 60,
            this.width - 24, 0xFFFFDFA0);
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { ClientBridge.setScreen(this.minecraft, this.parent); }
}
