/*
 * Shows a paged checklist of manual entries, each with a count, a block or entity name and a
 * position, that the player can tick and copy to the clipboard. It is built from a given list or
 * for a job id; for a job it sends a MANUAL control packet and fills itself from ManualEvent pages
 * passed to receive. Pages must arrive in order with a consistent page total, otherwise the screen
 * becomes unavailable. The status string selects loading, ready or unavailable and doubles as the
 * message's translation key. Each change calls method_41843 so the buttons are rebuilt.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.network.SurvivalNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

final class ManualMobScreen extends PortScreen {
    private final class_437 parent;
    private final UUID job;
    private final List<EntityCosts.Manual> entries = new ArrayList<>();
    /**
     * Holds indices into entries, so ticks persist across page changes.
     */
    private final Set<Integer> checked = new HashSet<>();
    private int page;
    /**
     * Index of the page expected next; pageCount stays 0 until the first page arrives.
     */
    private int nextPacket;
    private int pageCount;
    private int rows;
    private String status = "ready";
    private final long started = System.nanoTime();

    ManualMobScreen(class_437 parent, List<EntityCosts.Manual> entries) {
        super(text("title"));
        this.parent = parent;
        this.job = null;
        this.entries.addAll(entries);
    }

    ManualMobScreen(class_437 parent, UUID job) {
        super(text("title"));
        this.parent = parent;
        this.job = job;
        status = "loading";
        ClientPackets.sendToServer(new SurvivalNetwork.Control(job, SurvivalNetwork.Action.MANUAL));
    }

    /**
     * For example text("copy") uses the key norlavio.manual.copy.
     */
    static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.manual." + key, args);
    }

    static void receive(SurvivalNetwork.ManualEvent event) {
        if (!(ClientBridge.screen(class_310.method_1551()) instanceof ManualMobScreen screen)
                || !event.page.id().equals(screen.job)) {
            return;
        }
        SurvivalNetwork.ManualPage p = event.page;
        // Once unavailable, later pages are ignored, so a partial list is never shown.
        if (screen.status.equals("unavailable")) {
            return;
        }
        // nextPacket advances even on a mismatch. For example, expecting page 0 and getting page 1
        // makes the screen unavailable.
        if (!p.available() || p.page() != screen.nextPacket++
                || screen.pageCount != 0 && screen.pageCount != p.pages()) {
            screen.status = "unavailable";
            screen.entries.clear();
            screen.method_41843();
            return;
        }
        screen.pageCount = p.pages();
        screen.entries.addAll(p.entries());
        // More than 4096 accumulated entries also make the screen unavailable.
        if (screen.entries.size() > 4096) {
            screen.status = "unavailable";
            screen.entries.clear();
        } else if (screen.nextPacket == p.pages()) {
            screen.status = "ready";
        }
        screen.method_41843();
    }

    @Override
    protected void method_25426() {
        int left = Math.max(12, field_22789 / 2 - 260);
        int span = field_22789 - left * 2;
        // One row per 24 px left after 155 px of chrome, at least 1; a height of 300 gives 6 rows.
        rows = Math.max(1, (field_22790 - 155) / 24);
        if (status.equals("ready")) {
            for (int index = page * rows; index < Math.min(entries.size(), (page + 1) * rows); index++) {
                int item = index;
                int y = 83 + (index - page * rows) * 24;
                method_37063(class_4185.method_46430(class_2561.method_43470(checked.contains(index) ? "[x]" : "[ ]"), b -> {
                    // add returns false for an index already ticked, in which case it is unticked.
                    if (!checked.add(item)) {
                        checked.remove(item);
                    }
                    b.method_25355(class_2561.method_43470(checked.contains(item) ? "[x]" : "[ ]"));
                }).method_46434(left, y - 3, 30, 20).method_46431());
            }
        }
        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43470("<"), b -> {
            page = Math.max(0, page - 1);
            method_41843();
        }).bounds(left, field_22790 - 57, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.NEXT, class_2561.method_43470(">"), b -> {
            // The last page is (size - 1) / rows, for example page 2 for 13 entries in 6 rows; an
            // empty list stays on page 0.
            page = Math.min(Math.max(0, (entries.size() - 1) / rows), page + 1);
            method_41843();
        }).bounds(left + 28, field_22790 - 57, 24, 20).build());
        // Copies every entry, not just the current page, one line each with its tick mark.
        IconButton copy = method_37063(IconButton.builder(IconButton.Icon.COPY, text("copy"), b -> {
            ArrayList<String> lines = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                lines.add((checked.contains(i) ? "[x] " : "[ ] ") + label(entries.get(i)));
            }
            field_22787.field_1774.method_1455(String.join("\n", lines));
        }).bounds(left + 56, field_22790 - 57, span - 56, 20).build());
        // Copying is disabled while loading or unavailable.
        copy.field_22763 = status.equals("ready");
        method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"), b -> method_25419())
                .bounds(field_22789 / 2 - 50, field_22790 - 29, 100, 20).build());
    }

    private String label(EntityCosts.Manual entry) {
        // Display name of the block or entity type, falling back to its id
        String name = entry.block()
                ? class_7923.field_41175.method_17966(entry.type()).map(b -> BlockLabels.name(b).getString())
                        .orElse(entry.type().toString())
                : class_7923.field_41177.method_17966(entry.type()).map(t -> t.method_5897().getString())
                        .orElse(entry.type().toString());
        // Formatted through the entry key with count, name and position string.
        return text("entry", entry.count(), name, entry.pos().method_23854()).getString();
    }

    @Override
    public void method_25393() {
        // Gives up after 15 s (15_000_000_000 ns) without a complete set of pages.
        if (status.equals("loading") && System.nanoTime() - started > 15_000_000_000L) {
            status = "unavailable";
            entries.clear();
            method_41843();
        }
    }

    @Override
    public void method_25419() {
        ClientBridge.setScreen(field_22787, parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float tick) {
        super.method_25394(gui, mouseX, mouseY, tick);
        gui.method_27534(field_22793, field_22785, field_22789 / 2, 15, 0xFFFFFFFF);
        int left = Math.max(12, field_22789 / 2 - 260);
        int span = field_22789 - left * 2;
        gui.method_65179(field_22793, text("hint"), left, 39, span, 0xFFDCE6CE);
        // A non-ready status shows its own translated message instead of the list.
        if (!status.equals("ready")) {
            gui.method_65179(field_22793, text(status), left, 84, span, 0xFFFFCF9F);
        } else if (entries.isEmpty()) {
            gui.method_27535(field_22793, text("empty"), left, 84, 0xFFFFFFFF);
        } else {
            for (int index = page * rows; index < Math.min(entries.size(), (page + 1) * rows); index++) {
                // Rows line up with the checkboxes placed 3 px higher; text starts 38 px right of
                // the 30-wide button and is trimmed to fit.
                gui.method_25303(field_22793, field_22793.method_27523(label(entries.get(index)), span - 38), left + 38,
                        83 + (index - page * rows) * 24, 0xFFFFFFFF);
            }
        }
    }
}
