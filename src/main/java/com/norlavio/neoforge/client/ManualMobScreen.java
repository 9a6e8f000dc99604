/*
 * Shows a paged list of manual entries, each a block or entity type with a count and position
 * beside a toggle box, and copies the whole list with its marks to the clipboard. Entries are
 * either given directly or requested from the server for a job id. In the second case receive
 * appends pages as they arrive, and tick abandons the request after 15 seconds. The status string
 * gates which widgets init builds, and every value but ready also names the translated message
 * drawn in their place.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

final class ManualMobScreen extends PortScreen {
    private final Screen parent;
    private final UUID job;
    private final List<EntityCosts.Manual> entries = new ArrayList<>();
    private final Set<Integer> checked = new HashSet<>();
    /**
     * checked holds indices into entries, not positions on the page; rows is set by init from the
     * screen height.
     */
    private int page, nextPacket, pageCount, rows;
    /**
     * Also a translation key suffix: loading and unavailable are drawn through text(status).
     */
    private String status = "ready";
    /**
     * Start of the 15-second loading timeout checked in tick.
     */
    private final long started = System.nanoTime();
    ManualMobScreen(Screen parent, List<EntityCosts.Manual> entries) {
        super(text("title")); this.parent = parent; job = null; this.entries.addAll(entries);
    }
    ManualMobScreen(Screen parent, UUID job) {
        super(text("title")); this.parent = parent; this.job = job; status = "loading";
        ClientPackets.sendToServer(new SurvivalNetwork.Control(job, SurvivalNetwork.Action.MANUAL));
    }
    static Component text(String key, Object... args) { return Component.translatable("norlavio.manual." + key, args); }

    static void receive(SurvivalNetwork.ManualEvent event) {
        // Ignored unless this screen is open for the same job.
        if (!(ClientBridge.screen(Minecraft.getInstance()) instanceof ManualMobScreen screen)
                || !event.page.id().equals(screen.job)) return;
        var p = event.page;
        // Once unavailable, later pages are ignored.
        if (screen.status.equals("unavailable")) return;
        // Pages must arrive in order from 0 with a steady page count; nextPacket advances on every
        // available page, so one gap or mismatch makes the list unavailable.
        if (!p.available() || p.page() != screen.nextPacket++
                || screen.pageCount != 0 && screen.pageCount != p.pages()) {
            screen.status = "unavailable"; screen.entries.clear(); screen.rebuildWidgets(); return;
        }
        screen.pageCount = p.pages(); screen.entries.addAll(p.entries());
        // More than 4,096 entries in total counts as unavailable; otherwise the list is ready
        // after the last page, e.g. pages 0, 1 and 2 of 3 leave nextPacket at 3.
        if (screen.entries.size() > 4096) { screen.status = "unavailable"; screen.entries.clear(); }
        else if (screen.nextPacket == p.pages()) screen.status = "ready";
        screen.rebuildWidgets();
    }

    @Override protected void init() {
        // Content is at most 520 wide and centered, with at least 12 pixels of margin.
        int left = Math.max(12, width / 2 - 260), span = width - left * 2;
        // Rows are 24 pixels tall; a height of 400 gives (400-155)/24 = 10 rows, with at least 1.
        rows = Math.max(1, (height - 155) / 24);
        if (status.equals("ready")) for (int index = page * rows; index < Math.min(entries.size(), (page + 1) * rows); index++) {
            // item is a copy of index for the lambda; y matches the row text drawn in
            // extractRenderState.
            int item = index, y = 78 + 5 + (index - page * rows) * 24;
            addRenderableWidget(Button.builder(Component.literal(checked.contains(index) ? "[x]" : "[ ]"), b -> {
                // Set.add returns false when the index is already checked, so a second click
                // unchecks it.
                if (!checked.add(item)) checked.remove(item); b.setMessage(Component.literal(checked.contains(item) ? "[x]" : "[ ]"));
            }).bounds(left, y - 3, 30, 20).build());
        }
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.literal("<"), b -> { page = Math.max(0, page - 1); rebuildWidgets(); }).bounds(left, height - 57, 24, 20).build());
        // Clamps to the last page: 25 entries at 10 rows gives last page 2, and an empty list
        // stays on page 0.
        addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT, Component.literal(">"), b -> { page = Math.min(Math.max(0, (entries.size() - 1) / rows), page + 1); rebuildWidgets(); }).bounds(left + 28, height - 57, 24, 20).build());
        var copy = addRenderableWidget(IconButton.builder(IconButton.Icon.COPY, text("copy"), b -> {
            var lines = new ArrayList<String>();
            // Copies every entry, not only the visible page.
            for (int i = 0; i < entries.size(); i++) lines.add(((checked.contains(i) ? "[x] " : "[ ] ") + label(entries.get(i))));
            minecraft.keyboardHandler.setClipboard(String.join("\n", lines));
        }).bounds(left + 56, height - 57, span - 56, 20).build());
        // Disabled while loading or unavailable.
        copy.active = status.equals("ready");
        addRenderableWidget(IconButton.builder(IconButton.Icon.DONE, Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 50, height - 29, 100, 20).build());
    }
    private String label(EntityCosts.Manual entry) {
        // Unregistered ids fall back to the raw id string.
        String name = entry.block() ? BuiltInRegistries.BLOCK.getOptional(entry.type()).map(b -> BlockLabels.name(b).getString()).orElse(entry.type().toString())
                : BuiltInRegistries.ENTITY_TYPE.getOptional(entry.type()).map(t -> t.getDescription().getString()).orElse(entry.type().toString());
        return text("entry", entry.count(), name, entry.pos().toShortString()).getString();
    }
    /**
     * Only a loading screen times out; ready and unavailable stay as they are.
     */
    @Override public void tick() { if (status.equals("loading") && System.nanoTime() - started > 15_000_000_000L) { status = "unavailable"; entries.clear(); rebuildWidgets(); } }
    @Override public void onClose() { ClientBridge.setScreen(minecraft, parent); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float tick) {
        super.extractRenderState(gui, mouseX, mouseY, tick);
        gui.centeredText(font, title, width / 2, 15, -1); int left = Math.max(12, width / 2 - 260), span = width - left * 2;
        gui.textWithWordWrap(font, text("hint"), left, 39, span, 0xFFDCE6CE);
        // Row text is indented 38 to clear the 30-wide box and trimmed to the remaining width.
        if (!status.equals("ready")) gui.textWithWordWrap(font, text(status), left, 84, span, 0xFFFFCF9F);
        else if (entries.isEmpty()) gui.text(font, text("empty"), left, 84, -1);
        else for (int index = page * rows; index < Math.min(entries.size(), (page + 1) * rows); index++)
            gui.text(font, font.plainSubstrByWidth(label(entries.get(index)), span - 38), left + 38, 78 + 5 + (index - page * rows) * 24, -1);
    }
}
