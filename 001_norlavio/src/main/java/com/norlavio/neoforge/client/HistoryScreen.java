/*
 * Shows either a paged list of history records or the details of one selected record, switching on
 * HistoryClient.selected and reading all data from HistoryClient's static state. Construction
 * calls browse(null) to load the list; a matching page makes HistoryClient call changed(), which
 * rebuilds the widgets. Picking a row browses that record, whose view offers full or partial undo,
 * an in-world outline and a text copy of the details. Each tick forwards to HistoryClient.tick and
 * reloads the record once an issued undo finishes. Closing from a record goes back to the list;
 * closing from the list cancels the request and reopens the parent.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.HistoryNetwork;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;

final class HistoryScreen extends PortScreen {
    /**
     * Current list page; it survives rebuilds and is clamped in init.
     */
    private int page;
    /**
     * Set when an undo is issued; it keeps both undo buttons disabled until CreativeClient is no
     * longer busy, when tick reloads the record.
     */
    private boolean actionSent;
    private final class_437 parent;

    HistoryScreen(class_437 parent) {
        super(text("title"));
        this.parent = parent;
        HistoryClient.browse(null);
    }

    static class_2561 text(String key, Object... args) {
        // Prefixes the key with "norlavio.history." and passes args as the translation's
        // arguments.
        return class_2561.method_43469("norlavio.history." + key, args);
    }

    void changed() {
        // Rebuilds every widget so button states follow the newly received page.
        method_41843();
    }

    @Override
    protected void method_25426() {
        // A centred column up to 490 wide with a margin of at least 12: width 640 gives left 75
        // and width 490, width 300 gives left 12 and width 276.
        int left = Math.max(12, field_22789 / 2 - 245);
        int width = field_22789 - left * 2;
        var response = HistoryClient.page;
        if (HistoryClient.selected == null) {
            // Copies the rows before reversing so the page's own list is left unchanged; rows are
            // listed in reverse of the received order.
            List<HistoryNetwork.Row> records = response == null ? List.of() : new ArrayList<>(response.rows());
            if (records instanceof ArrayList) Collections.reverse(records);
            // Each row takes 27 pixels with 160 reserved for the rest, at least one row: a height
            // of 400 gives 240 / 27 = 8 rows.
            int rows = Math.max(1, (field_22790 - 160) / 27);
            // Clamps to the last page so a shorter list after a refresh never shows an empty page;
            // 17 records at 8 rows give last index 2, and an empty list gives 0 because -1 / 8
            // truncates to 0.
            page = Math.min(page, Math.max(0, (records.size() - 1) / rows));
            for (int i = page * rows; i < Math.min(records.size(), (page + 1) * rows); i++) {
                var row = records.get(i);
                String date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                        .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(row.created()));
                class_5250 label = class_2561.method_43470(date + " · " + row.name() + " · " + row.blocks() + " / "
                        + row.entities() + " · ").method_10852(text("record." + row.status()));
                // Clicking a row browses that record id, which switches the screen to detail mode
                // once its page arrives.
                method_37063(class_4185.method_46430(label, button -> HistoryClient.browse(row.id()))
                        .method_46434(left, 55 + (i - page * rows) * 27, width, 22).method_46431());
            }
            var prev = method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43470("<"),
                            button -> {
                                page--;
                                method_41843();
                            })
                    .bounds(left, field_22790 - 83, 24, 20).build());
            // Previous is active only past the first page, next only while records remain after
            // this page.
            prev.field_22763 = page > 0;
            var next = method_37063(IconButton.builder(IconButton.Icon.NEXT, class_2561.method_43470(">"),
                            button -> {
                                page++;
                                method_41843();
                            })
                    .bounds(left + 28, field_22790 - 83, 24, 20).build());
            next.field_22763 = (page + 1) * rows < records.size();
        } else {
            // Both undo buttons require the record's status to be "inspected".
            boolean inspected = response != null && HistoryClient.status.equals("inspected");
            var row = response != null && !response.rows().isEmpty() ? response.rows().getFirst() : null;
            var all = method_37063(IconButton.builder(IconButton.Icon.UNDO, text("undo_all"),
                            button -> {
                                actionSent = true;
                                CreativeClient.undo(HistoryClient.selected, false);
                            })
                    .bounds(left, field_22790 - 108, (width - 8) / 2, 20).build());
            // Full undo is offered only with zero conflicts; partial undo only with conflicts and
            // at least one available block change or entity group.
            all.field_22763 = inspected && response.conflicts() == 0 && !CreativeClient.busy() && !actionSent;
            var partial = method_37063(IconButton.builder(IconButton.Icon.PARTIAL_UNDO, text("undo_partial"),
                            button -> {
                                actionSent = true;
                                CreativeClient.undo(HistoryClient.selected, true);
                            })
                    .bounds(left + (width + 8) / 2, field_22790 - 108, (width - 8) / 2, 20).build());
            partial.field_22763 = inspected && response.conflicts() > 0 && response.availableBlocks()
                    + response.availableEntities() > 0 && !CreativeClient.busy() && !actionSent;
            var show = method_37063(IconButton.builder(IconButton.Icon.SHOW, text("show"), button -> {
                        // Sets the overlay, cancels the pending request and closes every screen;
                        // the button is active only in the record's own dimension.
                        HistoryClient.show(row);
                        HistoryClient.cancel();
                        ClientBridge.setScreen(field_22787, null);
                    })
                    .bounds(left, field_22790 - 83, (width - 8) / 2, 20).build());
            show.field_22763 = row != null && field_22787.field_1687 != null
                    && field_22787.field_1687.method_27983().method_29177().toString().equals(row.dimension());
            var copy = method_37063(IconButton.builder(IconButton.Icon.COPY, text("copy"), button -> {
                        // Builds an id, name and dimension line, a counts line, then one line per
                        // example position, joined with newlines.
                        var details = new ArrayList<String>();
                        details.add(row.id() + " · " + row.name() + " · " + row.dimension());
                        details.add("Conflicts: " + response.conflicts() + "; available block changes: "
                                + response.availableBlocks() + "; available entity groups: " + response.availableEntities());
                        for (var pos : response.examples()) details.add(pos.method_23854());
                        field_22787.field_1774.method_1455(String.join("\n", details));
                    })
                    .bounds(left + (width + 8) / 2, field_22790 - 83, (width - 8) / 2, 20).build());
            copy.field_22763 = row != null;
        }
        method_37063(IconButton.builder(IconButton.Icon.REFRESH, text("refresh"),
                        button -> {
                            // Refresh clears actionSent so the undo buttons can come back, and
                            // reloads the current view.
                            actionSent = false;
                            HistoryClient.browse(HistoryClient.selected);
                        })
                .bounds(left, field_22790 - 56, 100, 20).build());
        var clear = method_37063(IconButton.builder(IconButton.Icon.CLEAR, text("clear"),
                        button -> {
                            HistoryClient.clearOverlay();
                            method_25419();
                        })
                .bounds(left + 106, field_22790 - 56, width - 106, 20).build());
        // Clear is active only while an overlay is shown, and then runs the close handler.
        clear.field_22763 = HistoryClient.showing();
        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43471("gui.back"), button -> method_25419())
                .bounds(field_22789 / 2 - 50, field_22790 - 29, 100, 20).build());
    }

    @Override
    public void method_25393() {
        HistoryClient.tick();
        // After an issued undo finishes, the record is reloaded so its counts and status reflect
        // the change.
        if (actionSent && !CreativeClient.busy()) {
            actionSent = false;
            HistoryClient.browse(HistoryClient.selected);
        }
    }

    @Override
    public void method_25419() {
        // Returns to the list inside this screen; widgets are rebuilt only when the list page
        // arrives through changed().
        if (HistoryClient.selected != null) {
            HistoryClient.browse(null);
            return;
        }
        HistoryClient.cancel();
        ClientBridge.setScreen(field_22787, parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
        int left = Math.max(12, field_22789 / 2 - 245);
        int width = field_22789 - left * 2;
        // The status key follows HistoryClient.status, for example "status.loading".
        graphics.method_27535(field_22793, text("status." + HistoryClient.status), left, 35, 0xFFFFCF9F);
        var p = HistoryClient.page;
        // Detail lines wrap to the column width, 11 pixels apart, and stop 119 pixels above the
        // bottom to clear the undo row at height - 108; a height of 300 stops at y 181.
        if (HistoryClient.selected != null && p != null && !p.rows().isEmpty()) {
            var row = p.rows().getFirst();
            int y = 55;
            for (var text : List.of(class_2561.method_43470(row.name()), class_2561.method_43470(row.dimension()),
                text("counts", row.blocks(), row.undoneBlocks(), row.entities(), row.undoneEntities()),
                text("available", p.availableBlocks(), p.availableEntities(), p.conflicts()),
                text("partial_hint")))
                for (var line : field_22793.method_1728(text, width)) {
                    if (y >= field_22790 - 119) break;
                    graphics.method_35720(field_22793, line, left, y, 0xFFDCE6CE);
                    y += 11;
                }
        } else if (p != null && p.rows().isEmpty() && HistoryClient.status.equals("ready"))
            graphics.method_27535(field_22793, text("empty"), left, 59, 0xFFFFFFFF);
        if (CreativeClient.busy())
            graphics.method_65179(field_22793, CreativeClient.status, left, field_22790 - 136, width, 0xFFFFCF9F);
    }
}
