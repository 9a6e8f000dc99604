/*
 * Shows the player's history records and lets them act on one. The list view reads
 * `HistoryClient.page` and shows its rows newest-first, in pages of buttons. A click calls
 * `HistoryClient.browse` with the row's id. Once `HistoryClient.selected` is non-null, `init`
 * builds the detail view instead: full or partial undo through `CreativeClient`, show in world,
 * and copy to clipboard. `changed`, `tick` and the paging buttons rebuild the widgets, so each
 * rebuild re-reads the shared `HistoryClient` state. `actionSent` stops a second undo from being
 * sent until `CreativeClient` is no longer busy.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.HistoryNetwork;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class HistoryScreen extends PortScreen {
    private final Screen parent;
    /**
     * Zero-based list page. `init` clamps it against the current record count, so it can stay
     * stale between rebuilds.
     */
    private int page;
    /**
     * Set when an undo is sent; it disables both undo buttons. `tick` clears it and re-requests
     * the record once `CreativeClient` stops being busy, and Refresh clears it as well.
     */
    private boolean actionSent;

    HistoryScreen(Screen parent) {
        super(text("title"));
        this.parent = parent;
        // Same call `onClose` uses to leave the detail view, so the screen opens on the list.
        HistoryClient.browse(null);
    }

    static Component text(String key, Object... args) {
        return Component.translatable("norlavio.history." + key, args);
    }

    /**
     * Rebuilds every widget so the list and each button's active state follow the current
     * `HistoryClient` data.
     */
    void changed() {
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // Centres a panel at most 490 wide with at least a 12 px margin; width 400 gives left 12,
        // span 376, while width 1000 gives left 255, span 490.
        int left = Math.max(12, width / 2 - 245), span = width - left * 2;
        HistoryNetwork.Page shown = HistoryClient.page;
        if (HistoryClient.selected == null) {
            var records = shown == null ? List.<HistoryNetwork.Row>of() : new ArrayList<>(shown.rows());
            // Only the copied `ArrayList` is reversed; `List.of()` is immutable and would throw on
            // reverse.
            if (records instanceof ArrayList) Collections.reverse(records);
            // Rows are 27 px apart with 160 px reserved for header and buttons; height 300 gives
            // 140 / 27 = 5 rows, and never fewer than 1.
            int rows = Math.max(1, (height - 160) / 27);
            // With 11 records and 5 rows the last page is (11 - 1) / 5 = 2; an empty list clamps
            // to page 0.
            this.page = Math.min(this.page, Math.max(0, (records.size() - 1) / rows));
            for (int i = this.page * rows; i < Math.min(records.size(), (this.page + 1) * rows); i++) {
                var row = records.get(i);
                // Record time is epoch milliseconds, shown in the system time zone.
                var date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(row.created()));
                // The status is appended as a translated "record." key, so each status value needs
                // a matching translation.
                var label = Component.literal(date + " · " + row.name() + " · " + row.blocks() + " / " + row.entities() + " · ").append(text("record." + row.status()));
                addRenderableWidget(Button.builder(label, b -> HistoryClient.browse(row.id()))
                        .bounds(left, 55 + (i - this.page * rows) * 27, span, 22).build());
            }
            var previous = addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.literal("<"), b -> {
                this.page--;
                rebuildWidgets();
            }).bounds(left, height - 83, 24, 20).build());
            previous.active = this.page > 0;
            var next = addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT, Component.literal(">"), b -> {
                this.page++;
                rebuildWidgets();
            }).bounds(left + 28, height - 83, 24, 20).build());
            next.active = (this.page + 1) * rows < records.size();
        } else {
            // Undo is offered only after the selected record has reached the "inspected" status.
            boolean ready = shown != null && HistoryClient.status.equals("inspected");
            // Detail data comes from the first row of the page; it is null when no row is loaded.
            var row = shown == null || shown.rows().isEmpty() ? null : shown.rows().getFirst();
            var all = addRenderableWidget(IconButton.builder(IconButton.Icon.UNDO, text("undo_all"), b -> {
                actionSent = true;
                CreativeClient.undo(HistoryClient.selected, false);
            }).bounds(left, height - 108, (span - 8) / 2, 20).build());
            // Full undo needs zero conflicts; partial undo (below) instead needs conflicts plus at
            // least one available block change or entity group.
            all.active = ready && shown.conflicts() == 0 && !CreativeClient.busy() && !actionSent;
            var partial = addRenderableWidget(IconButton.builder(IconButton.Icon.PARTIAL_UNDO, text("undo_partial"), b -> {
                actionSent = true;
                CreativeClient.undo(HistoryClient.selected, true);
            }).bounds(left + (span + 8) / 2, height - 108, (span - 8) / 2, 20).build());
            partial.active = ready && shown.conflicts() > 0 && shown.availableBlocks() + shown.availableEntities() > 0 && !CreativeClient.busy() && !actionSent;
            var show = addRenderableWidget(IconButton.builder(IconButton.Icon.SHOW, text("show"), b -> {
                HistoryClient.show(row);
                // Cancels after handing the row to the overlay, then closes the screen entirely
                // rather than returning to the parent.
                HistoryClient.cancel();
                ClientBridge.setScreen(minecraft, null);
            }).bounds(left, height - 83, (span - 8) / 2, 20).build());
            // Compares the current level's dimension identifier string with the record's stored
            // dimension text.
            show.active = row != null && minecraft.level != null && minecraft.level.dimension().identifier().toString().equals(row.dimension());
            var copy = addRenderableWidget(IconButton.builder(IconButton.Icon.COPY, text("copy"), b -> {
                var text = new ArrayList<String>();
                text.add(row.id() + " · " + row.name() + " · " + row.dimension());
                text.add("Conflicts: " + shown.conflicts() + "; available block changes: " + shown.availableBlocks() + "; available entity groups: " + shown.availableEntities());
                // Each example position is added as one short coordinate line after the summary
                // lines.
                for (var position : shown.examples()) text.add(position.toShortString());
                minecraft.keyboardHandler.setClipboard(String.join("\n", text));
            }).bounds(left + (span + 8) / 2, height - 83, (span - 8) / 2, 20).build());
            copy.active = row != null;
        }
        addRenderableWidget(IconButton.builder(IconButton.Icon.REFRESH, text("refresh"), b -> {
            // Clearing `actionSent` lets the undo buttons become active again after the refresh.
            actionSent = false;
            HistoryClient.browse(HistoryClient.selected);
        }).bounds(left, height - 56, 100, 20).build());
        var clear = addRenderableWidget(IconButton.builder(IconButton.Icon.CLEAR, text("clear"), b -> {
            HistoryClient.clearOverlay();
            // In the detail view `onClose` only goes back to the list, so clearing the overlay
            // does not always close the screen.
            onClose();
        }).bounds(left + 106, height - 56, span - 106, 20).build());
        clear.active = HistoryClient.showing();
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 - 50, height - 29, 100, 20).build());
    }

    @Override
    public void tick() {
        HistoryClient.tick();
        // Checked every tick, so the record is re-fetched on the first tick after the undo
        // finishes.
        if (actionSent && !CreativeClient.busy()) {
            actionSent = false;
            HistoryClient.browse(HistoryClient.selected);
        }
    }

    @Override
    public void onClose() {
        // Closing is two-step: from a selected record it returns to the list, and only from the
        // list does it cancel and show the parent.
        if (HistoryClient.selected != null) HistoryClient.browse(null);
        else {
            HistoryClient.cancel();
            ClientBridge.setScreen(minecraft, parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 14, 0xffffffff);
        // Same panel geometry as `init`, so the text lines up with the buttons.
        int left = Math.max(12, width / 2 - 245), span = width - left * 2;
        graphics.text(font, text("status." + HistoryClient.status), left, 35, 0xffffcf9f);
        var shown = HistoryClient.page;
        if (HistoryClient.selected != null && shown != null && !shown.rows().isEmpty()) {
            var row = shown.rows().getFirst();
            int y = 55;
            for (var line : List.of(Component.literal(row.name()), Component.literal(row.dimension()),
                    text("counts", row.blocks(), row.undoneBlocks(), row.entities(), row.undoneEntities()),
                    text("available", shown.availableBlocks(), shown.availableEntities(), shown.conflicts()),
                    text("partial_hint"))) for (var wrapped : font.split(line, span)) {
                // Stops wrapped lines above the undo buttons at height - 108; lines are 11 px
                // apart.
                if (y >= height - 119) break;
                graphics.text(font, wrapped, left, y, 0xffdce6ce);
                y += 11;
            }
        } else if (shown != null && shown.rows().isEmpty() && HistoryClient.status.equals("ready"))
            graphics.text(font, text("empty"), left, 59, 0xffffffff);
        // The busy status sits above the button block and wraps to the panel width.
        if (CreativeClient.busy()) graphics.textWithWordWrap(font, CreativeClient.status, left, height - 136, span, 0xffffcf9f);
    }
}
