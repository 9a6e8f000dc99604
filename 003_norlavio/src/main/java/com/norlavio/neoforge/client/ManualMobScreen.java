/*
 * Holds a hand-placement checklist that is either given directly and ready at once, or requested
 * from the server by job id. In the second case, receive appends server pages in strict order and
 * marks the list ready after the last page. Any gap, a change in page count, an unavailable page
 * or more than 4096 entries switches the screen to unavailable for good. The tick handler gives up
 * after 15 seconds of loading. Ticks are stored by entry index, so they survive page turns and
 * rebuilds. Set-up builds tick boxes only while ready, and render draws the matching labels beside
 * them.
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

/**
 * Checklist of entities and blocks that must be placed by hand, paged, with tick boxes and a
 * copy-to-clipboard button.
 */
final class ManualMobScreen extends class_437 {
    private final class_437 parent;
    /**
     * Null for a supplied list, in which case no page id ever equals it, so receive ignores every
     * packet.
     */
    private final UUID job;
    private final List<EntityCosts.Manual> entries = new ArrayList<>();
    /**
     * Indexes into entries rather than entry values.
     */
    private final Set<Integer> checked = new HashSet<>();
    private int page;
    /**
     * The page number the next packet must carry.
     */
    private int nextPacket;
    /**
     * The total page count from the first packet, or 0 before any packet arrives.
     */
    private int pageCount;
    /**
     * Rows per page, set in set-up and shared with render and the next button.
     */
    private int rows;
    /**
     * One of ready, loading or unavailable, and render also uses it as a translation key suffix.
     */
    private String status = "ready";
    private final long started = System.nanoTime();

    ManualMobScreen(class_437 parent,
            List<EntityCosts.Manual> supplied) {
        super(text("title"));
        this.parent = parent;
        this.job = null;
        this.entries.addAll(supplied);
    }

    ManualMobScreen(class_437 parent, UUID job) {
        super(text("title"));
        this.parent = parent;
        this.job = job;
        this.status = "loading";
        // Asks the server for this job's list, and pages come back through receive.
        ClientPackets.sendToServer(new SurvivalNetwork.Control(
                job, SurvivalNetwork.Action.MANUAL));
    }

    static class_2561 text(String key, Object... args) {
        return class_2561.method_43469(
                "norlavio.manual." + key, args);
    }

    static void receive(SurvivalNetwork.ManualEvent event) {
        // A page applies only while this screen is showing and its id matches the requested job.
        if (class_310.method_1551().field_1755
                instanceof ManualMobScreen screen && event.page.id().equals(screen.job)) {
            SurvivalNetwork.ManualPage p = event.page;
            // Unavailable is final, so later pages are ignored.
            if (screen.status.equals("unavailable")) {
                return;
            }
            // nextPacket advances only for an available page, because of short-circuiting. For
            // example, if page 1 is expected but page 2 arrives, the list becomes unavailable.
            if (!p.available() || p.page() != screen.nextPacket++
                    || (screen.pageCount != 0 && screen.pageCount != p.pages())) {
                screen.status = "unavailable";
                screen.entries.clear();
                screen.method_41843();
                return;
            }
            screen.pageCount = p.pages();
            screen.entries.addAll(p.entries());
            // Caps the total across all pages, so an oversized list is dropped rather than shown.
            if (screen.entries.size() > 4_096) {
                screen.status = "unavailable";
                screen.entries.clear();
            } else if (screen.nextPacket == p.pages()) {
                screen.status = "ready";
            }
            screen.method_41843();
        }
    }

    @Override
    protected void method_25426() {
        // Keeps at least a 12-pixel margin, with the column at most 520 pixels wide.
        int left = Math.max(12, field_22789 / 2 - 260);
        int span = field_22789 - left * 2;
        int footer = field_22790 - 57;
        // Rows are 24 pixels apart, and there is always at least one. For example, a height of 300
        // gives (300-155)/24 = 6 rows.
        rows = Math.max(1, (field_22790 - 155) / 24);
        if (status.equals("ready")) {
            for (int index = page * rows;
                    index < Math.min(entries.size(), (page + 1) * rows);
                    index++) {
                int item = index;
                int y = 83 + (index - page * rows) * 24;
                method_37063(class_4185.method_46430(class_2561.method_43470(
                                checked.contains(index) ? "[x]" : "[ ]"), b -> {
                    // The label is updated in place, so ticking needs no rebuild.
                    if (!checked.add(item)) checked.remove(item);
                    b.method_25355(class_2561.method_43470(
                            checked.contains(item) ? "[x]" : "[ ]"));
                }).method_46434(left, y - 3, 30, 20).method_46431());
            }
        }
        method_37063(IconButton.builder(IconButton.Icon.BACK,
                class_2561.method_43470("<"), b -> {
            page = Math.max(0, page - 1);
            method_41843();
        }).bounds(left, footer, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.NEXT,
                class_2561.method_43470(">"), b -> {
            // The last page index is (13-1)/6 = 2 for 13 entries at 6 rows, and 0 when the list is
            // empty.
            int last = Math.max(0, (entries.size() - 1) / rows);
            page = Math.min(last, page + 1);
            method_41843();
        }).bounds(left + 28, footer, 24, 20).build());
        IconButton copy = method_37063(IconButton.builder(IconButton.Icon.COPY,
                text("copy"), b -> {
            List<String> lines = new ArrayList<>();
            // Copies every entry across all pages, with its tick state, one per line.
            for (int index = 0; index < entries.size(); index++) {
                lines.add((checked.contains(index) ? "[x] " : "[ ] ")
                        + label(entries.get(index)));
            }
            field_22787.field_1774.method_1455(String.join("\n", lines));
        }).bounds(left + 56, footer, span - 56, 20).build());
        // Copying is disabled until the whole list has arrived.
        copy.field_22763 = status.equals("ready");
        method_37063(IconButton.builder(IconButton.Icon.DONE,
                class_2561.method_43471("gui.done"),
                b -> method_25419()).bounds(field_22789 / 2 - 50, field_22790 - 29, 100, 20).build());
    }

    private String label(EntityCosts.Manual entry) {
        // Looks the id up in the block or entity registry by kind, and falls back to the raw id
        // when it is not registered.
        String name = entry.block()
                ? class_7923.field_41175.method_17966(entry.type())
                        .map(block -> BlockLabels.name(block).getString())
                        .orElse(entry.type().toString())
                : class_7923.field_41177
                        .method_17966(entry.type())
                        .map(type -> type.method_5897().getString())
                        .orElse(entry.type().toString());
        return text("entry", entry.count(), name, entry.pos().method_23854()).getString();
    }

    @Override
    public void method_25393() {
        // Fifteen seconds, in nanoseconds, since the screen was built.
        if (status.equals("loading")
                && System.nanoTime() - started > 15_000_000_000L) {
            status = "unavailable";
            entries.clear();
            method_41843();
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 graphics,
            int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 15, 0xffffff);
        int left = Math.max(12, field_22789 / 2 - 260);
        int span = field_22789 - left * 2;
        graphics.method_51440(field_22793, text("hint"), left, 39, span, 0xdce6ce);
        if (!status.equals("ready")) {
            graphics.method_51440(field_22793, text(status), left, 84, span, 0xffcf9f);
        } else if (entries.isEmpty()) {
            graphics.method_27535(field_22793, text("empty"), left, 84, 0xffffff);
        } else {
            // Labels start 38 pixels right of the tick boxes and are trimmed to the remaining
            // width.
            for (int index = page * rows;
                    index < Math.min(entries.size(), (page + 1) * rows);
                    index++) {
                graphics.method_25303(field_22793, field_22793.method_27523(
                        label(entries.get(index)), span - 38), left + 38,
                        83 + (index - page * rows) * 24, 0xffffff);
            }
        }
    }
}
