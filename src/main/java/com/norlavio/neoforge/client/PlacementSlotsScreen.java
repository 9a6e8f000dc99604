/*
 * Lists, saves and loads named placement slots for the current preview, running every store call
 * on the IO pool and handing the result back to the client thread through minecraft.execute. init
 * lays out a name box, a save button, one page of slot buttons and paging controls from the cached
 * names, and list refreshes those names and rebuilds the widgets when it finishes. Saving to a
 * name that already exists opens a confirm screen that retries with replace set. Loading checks
 * the saved slot against the current imports and source height, then writes its transform,
 * options, opacity, layer and editing flag into the preview state and closes the screen.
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

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

final class PlacementSlotsScreen extends PortScreen {
    private final Screen parent;
    /**
     * Mirrors the edit box text, because init recreates the box on every rebuild and seeds it from
     * this field.
     */
    private String name = "";
    private String message = "";
    private List<String> names = List.of();
    private int page;
    /**
     * True while a store task is pending; save and load return early and their buttons are
     * disabled until the task's completion handler clears it.
     */
    private boolean busy;
    /**
     * init runs again on every rebuildWidgets, so without this flag each finished listing would
     * start another listing.
     */
    private boolean initialized;

    PlacementSlotsScreen(final Screen parent) {
        super(text("title"));
        this.parent = parent;
    }

    private static Component text(final String key, final Object... values) {
        return Component.translatable("norlavio.placements." + key, values);
    }

    @Override protected void init() {
        if (!initialized) {
            initialized = true;
            this.list();
        }
        int left = 12;
        int span = this.width - left * 2;
        // Each row takes 23 px, with 150 px kept for the header and footer; a height of 300 gives
        // (300 - 150) / 23 = 6 rows, and at least one row is always kept.
        int rows = Math.max(1, (this.height - 150) / 23);
        EditBox field = new EditBox(this.font, left, 34, span - 100, 20, text("name"));
        field.setHint(text("name"));
        field.setMaxLength(48);
        field.setValue(this.name);
        field.setResponder(value -> this.name = value);
        this.addRenderableWidget(field);
        Button save = this.addRenderableWidget(Button.builder(text("save"),
            button -> this.save(this.name, ClientPlacements.snapshot(), false)).bounds(this.width - left - 96, 34, 96, 20).build());
        // Without a snapshot a click would do nothing, because saveTo returns on a null snapshot.
        save.active = !this.busy && !MaterialClient.applying && ClientPlacements.snapshot() != null;
        // Pulls the page back when the list has shrunk: 13 names at 6 rows allow pages 0 to 2, and
        // an empty list gives (0 - 1) / 6 = 0 under Java's truncating division.
        this.page = Math.min(this.page, Math.max(0, (this.names.size() - 1) / rows));
        // Shows the slice for the current page; page 1 with 6 rows and 13 names covers indices 6
        // to 11.
        for (int index = this.page * rows; index < Math.min(this.names.size(), (this.page + 1) * rows); index++) {
            String current = this.names.get(index);
            Button load = this.addRenderableWidget(Button.builder(Component.literal(current),
                button -> this.load(current)).bounds(left, 64 + (index % rows) * 23, span, 20).build());
            load.active = !this.busy && !MaterialClient.applying;
        }
        Button previous = this.addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            this.page--;
            this.rebuildWidgets();
        }).bounds(left, this.height - 75, 24, 20).build());
        previous.active = this.page > 0;
        Button next = this.addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            this.page++;
            this.rebuildWidgets();
        }).bounds(left + 28, this.height - 75, 24, 20).build());
        // With 13 names and 6 rows, page 1 keeps next enabled because 2 * 6 = 12 < 13.
        next.active = (this.page + 1) * rows < this.names.size();
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
            .bounds(left, this.height - 28, span, 20).build());
    }

    /**
     * Reads the slot names off the client thread. When no store is available, only the message is
     * set, and busy stays untouched.
     */
    private void list() {
        PlacementSlots store = ClientPlacements.slots();
        if (store == null) {
            this.message = text("unavailable").getString();
            return;
        }
        this.busy = true;
        CompletableFuture.supplyAsync(() -> {
            try {
                return store.names();
            } catch (Exception failure) {
                // Wraps the exception so whenComplete receives it as the cause; fail later unwraps
                // it to the root message.
                throw new CompletionException(failure);
            }
        }, Util.ioPool()).whenComplete((current, failure) -> this.minecraft.execute(() -> {
            this.busy = false;
            if (failure == null) this.names = current;
            else this.fail(failure);
            // A result that arrives after the user has left this screen still updates the fields
            // but does not rebuild widgets.
            if (ClientBridge.screen(this.minecraft) == this) this.rebuildWidgets();
        }));
    }

    /**
     * Looks up the store at click time. saveTo takes the store explicitly so that a confirmed
     * overwrite reuses the same store and snapshot.
     */
    private void save(final String requested, final PlacementPreferences snapshot, final boolean replace) {
        this.saveTo(ClientPlacements.slots(), requested, snapshot, replace);
    }

    private void saveTo(
        final PlacementSlots store,
        final String requested,
        final PlacementPreferences snapshot,
        final boolean replace
    ) {
        if (this.busy || snapshot == null || store == null) return;
        this.busy = true;
        CompletableFuture.runAsync(() -> {
            try {
                store.save(requested, snapshot, replace);
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }, Util.ioPool()).whenComplete((ignored, failure) -> this.minecraft.execute(() -> {
            this.busy = false;
            // The store's exception arrives wrapped in a CompletionException, so the name clash is
            // detected on its cause. The prompt only opens while this screen is still showing.
            if (failure != null && failure.getCause() instanceof FileAlreadyExistsException
                && ClientBridge.screen(this.minecraft) == this) {
                // Either answer returns to this screen; only a confirmation retries, with replace
                // set and the snapshot captured at the first attempt.
                ClientBridge.setScreen(this.minecraft, new ConfirmScreen(confirmed -> {
                    ClientBridge.setScreen(this.minecraft, this);
                    if (confirmed) this.saveTo(store, requested, snapshot, true);
                }, text("replace"), Component.literal(requested)));
                return;
            }
            if (failure == null) this.message = text("saved").getString();
            else this.fail(failure);
            // Lists again so a newly saved name appears; the listing sets busy again until it
            // completes.
            if (ClientBridge.screen(this.minecraft) == this) this.list();
        }));
    }

    /**
     * Store, snapshot and source are captured on the client thread so the background task and the
     * staleness check work from the same values.
     */
    private void load(final String requested) {
        PlacementSlots store = ClientPlacements.slots();
        PlacementPreferences current = ClientPlacements.snapshot();
        SchematicData source = PreviewClient.original;
        if (this.busy || store == null || current == null || MaterialClient.applying || CreativeClient.busy()) return;
        this.busy = true;
        CompletableFuture.supplyAsync(() -> {
            try {
                PlacementPreferences saved = store.load(requested, current.fingerprint());
                // A slot saved under different import choices is refused rather than applied to
                // the current source.
                if (!saved.imports().equals(current.imports())) {
                    throw new IOException("Import choices changed; review the source again.");
                }
                // The source has max.y - min.y + 1 layers; with min y 0 and max y 9 that is 10, so
                // layer 9 passes and layer 10 is rejected.
                if (saved.layer() >= source.bounds().max().y() - source.bounds().min().y() + 1) {
                    throw new IOException("Saved layer is outside this source.");
                }
                // The substituted schematic is built here on the IO pool, so the client thread
                // only has to assign results.
                return new Loaded(saved, Substitutions.apply(source, saved.options()));
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }, Util.ioPool()).whenComplete((loaded, failure) -> this.minecraft.execute(() -> {
            this.busy = false;
            // If the user has already left this screen, the result is dropped and only busy is
            // cleared.
            if (ClientBridge.screen(this.minecraft) != this) return;
            if (failure != null) {
                this.fail(failure);
                this.rebuildWidgets();
                return;
            }
            // The preview may have changed while loading; a different source object or a different
            // snapshot discards the result as stale.
            if (source != PreviewClient.original || !current.equals(ClientPlacements.snapshot())) {
                this.message = text("stale").getString();
                this.rebuildWidgets();
                return;
            }
            PlacementPreferences saved = loaded.saved();
            PreviewClient.schematic = loaded.data();
            PreviewClient.transform = saved.transform();
            MaterialClient.options = saved.options();
            PreviewClient.opacity = saved.opacity();
            PreviewClient.layer = saved.layer();
            PreviewClient.editing = saved.editing();
            // changed and refreshIfChecked run only after every preview field has been assigned.
            PreviewClient.changed();
            MaterialClient.refreshIfChecked();
            // A successful load closes to the game, not to the parent screen.
            ClientBridge.setScreen(this.minecraft, null);
        }));
    }

    private record Loaded(PlacementPreferences saved, SchematicData data) {}

    private void fail(Throwable failure) {
        while (failure.getCause() != null) failure = failure.getCause();
        // Falls back to the translated error text when the root cause has no message.
        this.message = Objects.toString(failure.getMessage(), text("error").getString());
    }

    @Override public void extractRenderState(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick
    ) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        // The message wraps to the screen width less 24 px, and at most two 9 px lines are drawn;
        // any further lines are dropped.
        List<FormattedCharSequence> lines = this.font.split(Component.literal(this.message), this.width - 24);
        for (int row = 0; row < Math.min(2, lines.size()); row++) {
            graphics.text(this.font, lines.get(row), 12, this.height - 49 + row * 9, 0xFFFFDFA0);
        }
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { ClientBridge.setScreen(this.minecraft, this.parent); }
}
