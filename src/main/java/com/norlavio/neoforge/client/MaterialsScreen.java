/*
 * Shows the server's material count for the preview as one paged list: rows of needed items,
 * optionally only those still missing, then source containers, then problems. init rebuilds every
 * widget from MaterialClient.snapshot. Rows get pin toggles, sources get include or exclude
 * buttons, and problems are drawn as text in extractRenderState. Each button changes client state
 * and then calls rebuildWidgets, which reruns init. tick compares the held snapshot with the
 * current one by identity and rebuilds when a new one has arrived; otherwise it updates which
 * buttons are active.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.MaterialSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * The material list the server counted for the preview: the items it needs, the containers it draws from and the
 * problems found, with the ways to change what is counted. A row can be pinned to the shopping list.
 */
final class MaterialsScreen extends PortScreen {
    /**
     * Y position of the first list entry, below the top buttons and the two status lines.
     */
    private static final int TOP = 84;
    /**
     * A 20-pixel button plus a 3-pixel gap.
     */
    private static final int ROW_HEIGHT = 23;
    // The snapshot's rows, then its sources, then its problems.
    private final List<Object> entries = new ArrayList<>();
    /**
     * The snapshot the entries were built from; tick compares it by identity with
     * MaterialClient.snapshot.
     */
    private MaterialSnapshot shown;
    /**
     * These fields persist across rebuildWidgets, so the current page survives a toggle or mode
     * change.
     */
    private int page, rows;
    private boolean missingOnly;
    /**
     * Kept so tick can change whether they are active without rebuilding.
     */
    private Button substitutions, blocks, manual, start;

    MaterialsScreen() {
        super(Component.translatable("norlavio.material.title"));
        MaterialClient.refresh();
    }

    @Override protected void init() {
        // The five top buttons share the width. step is (span + 4) / 5 and each button is step - 4
        // wide, leaving 4-pixel gaps. For example, width 424 gives span 400 and step 80, so
        // buttons start at x 12, 92, 172, 252 and 332; the last one, 80 wide, ends at x 412, which
        // is width - 12.
        int left = 12, span = width - 24, step = (span + 4) / 5;
        substitutions = addRenderableWidget(IconButton.builder(IconButton.Icon.SWAP,
                Component.translatable("norlavio.material.substitutions"),
                b -> ClientBridge.setScreen(minecraft, new SubstitutionScreen(this))).bounds(left, 34, step - 4, 20).build());
        blocks = addRenderableWidget(IconButton.builder(IconButton.Icon.EXCLUDE,
                Component.translatable("norlavio.material.blocks.title"),
                b -> ClientBridge.setScreen(minecraft, new BlockSkipScreen(this))).bounds(left + step, 34, step - 4, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.SLOTS, Component.translatable("norlavio.material.slots"),
                b -> ClientBridge.setScreen(minecraft, new ProtectedSlotsScreen(this))).bounds(left + step * 2, 34, step - 4, 20).build());
        // The handler reads shown when clicked; tick keeps this button inactive while shown is
        // null or has no manual mobs.
        manual = addRenderableWidget(IconButton.builder(IconButton.Icon.ENTITY, ManualMobScreen.text("title"),
                b -> ClientBridge.setScreen(minecraft, new ManualMobScreen(this, shown.manualMobs())))
                .bounds(left + step * 3, 34, step - 4, 20).build());
        start = addRenderableWidget(IconButton.builder(IconButton.Icon.BUILD, SurvivalClient.text("start"),
                b -> SurvivalClient.start()).bounds(left + step * 4, 34, span - step * 4, 20).build());

        // shown is set before tick runs at the end of init, so tick finds it equal to the snapshot
        // and does not rebuild again at once.
        shown = MaterialClient.snapshot;
        entries.clear();
        if (shown != null) {
            // Only item rows are filtered; sources and problems are always listed.
            entries.addAll(shown.rows().stream().filter(row -> !missingOnly || row.missing() > 0).toList());
            entries.addAll(shown.sources());
            entries.addAll(shown.problems());
        }
        // Rows that fit between TOP and the 62 pixels kept for the bottom bar, at least one. For
        // example, height 300 gives (300 - 84 - 62) / 23 = 6.
        rows = Math.max(1, (height - TOP - 62) / ROW_HEIGHT);
        // Pulls the page back when the list has shrunk. With 13 entries and 6 rows, the last page
        // is 12 / 6 = 2; an empty list gives page 0.
        page = Math.min(page, Math.max(0, (entries.size() - 1) / rows));
        // Only entries on the current page get widgets, placed by their position within the page.
        for (int index = page * rows; index < Math.min(entries.size(), (page + 1) * rows); index++) {
            if (entries.get(index) instanceof MaterialSnapshot.Source source) {
                // Read once while building; the handler flips it and rebuilds so the icon and
                // label show the new state.
                boolean off = MaterialClient.options.excluded().contains(source.pos());
                addRenderableWidget(IconButton.builder(off ? IconButton.Icon.INCLUDE : IconButton.Icon.EXCLUDE,
                        Component.literal(font.plainSubstrByWidth(line(source).getString(), span - 28)), b -> {
                            exclude(source.pos(), !off);
                            rebuildWidgets();
                        }).bounds(left, TOP + (index - page * rows) * ROW_HEIGHT, span, 20).build());
            }
            // Sources have already been handled and problems have no widget, so only rows continue
            // past here.
            if (!(entries.get(index) instanceof MaterialSnapshot.Row row)) continue;
            // The mark is read at build time; toggling rebuilds, so it stays current.
            String mark = ShoppingListHud.pinned(row.key()) ? "[x] " : "[ ] ";
            Button pin = addRenderableWidget(Button.builder(
                    Component.literal(font.plainSubstrByWidth(mark + label(row).getString(), span - 8)), b -> {
                        ShoppingListHud.toggle(row.key());
                        rebuildWidgets();
                    }).bounds(left, TOP + (index - page * rows) * ROW_HEIGHT, span, 20).build());
            pin.setTooltip(Tooltip.create(Component.translatable("norlavio.shopping.title")));
            // When ShoppingListHud.canPin is false, the row still shows but cannot be clicked.
            pin.active = ShoppingListHud.canPin(row.key());
        }
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.literal("<"), b -> {
            // Stops at the first page.
            page = Math.max(0, page - 1);
            rebuildWidgets();
        }).bounds(left, height - 57, 24, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT, Component.literal(">"), b -> {
            // Advances only if the next page has at least one entry. With 12 entries and 6 rows,
            // page 1 stays put because 2 * 6 is not less than 12.
            if ((page + 1) * rows < entries.size()) page++;
            rebuildWidgets();
        }).bounds(left + 28, height - 57, 24, 20).build());
        MaterialOptions.SourceMode mode = MaterialClient.options.mode();
        // The two 24-pixel page buttons and their gaps take 56 pixels. The rest is split between
        // the mode and filter buttons, and the filter button takes any odd pixel.
        int half = (span - 56) / 2;
        addRenderableWidget(IconButton.builder(IconButton.Icon.CHEST,
                Component.translatable("norlavio.material.mode." + mode.name().toLowerCase(Locale.ROOT)), b -> {
                    MaterialOptions options = MaterialClient.options;
                    // Steps to the next source mode by ordinal, with % 3 wrapping the third back
                    // to the first. The other option values are carried over unchanged.
                    MaterialClient.setOptions(options.sources(MaterialOptions.SourceMode.values()[(mode.ordinal() + 1) % 3],
                            options.protectedSlots(), options.excluded(), options.sides()));
                    rebuildWidgets();
                }).bounds(left + 56, height - 57, half - 4, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.WARNING,
                Component.translatable(missingOnly ? "norlavio.material.missing_only" : "norlavio.material.all_items"), b -> {
                    missingOnly = !missingOnly;
                    rebuildWidgets();
                }).bounds(left + 56 + half, height - 57, span - 56 - half, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.DONE, Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 50, height - 29, 100, 20).build());
        // Sets the active states before the first frame is drawn.
        tick();
    }

    /**
     * Reads item names through the loaded level's registries, so minecraft.level must be non-null
     * here.
     */
    private Component label(MaterialSnapshot.Row row) {
        return Component.translatable("norlavio.material.row",
                row.key().stack(minecraft.level.registryAccess()).getHoverName(), row.missing(), row.needed(), row.available());
    }

    private static void exclude(BlockPos pos, boolean excluded) {
        MaterialOptions options = MaterialClient.options;
        // Builds a new set instead of changing the current options' set, then installs it through
        // setOptions.
        var next = new HashSet<>(options.excluded());
        if (excluded) next.add(pos);
        else next.remove(pos);
        MaterialClient.setOptions(options.sources(options.mode(), options.protectedSlots(), next, options.sides()));
    }

    private static Component line(MaterialSnapshot.Source source) {
        return Component.translatable(source.included()
                        ? "norlavio.material.source.included" : "norlavio.material.source.excluded",
                BlockLabels.name(BuiltInRegistries.BLOCK.getValue(source.block())),
                source.pos().toShortString(), reason(source.reason()));
    }

    private static Component reason(String code) {
        String key = "norlavio.survival.reason." + code;
        // Falls back to the raw code when no translation exists, so unknown reason codes still
        // show.
        return Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(code);
    }

    @Override public void tick() {
        // A new snapshot object triggers a full rebuild. The early return leaves the active states
        // to the tick that runs inside the rebuilt init.
        if (shown != MaterialClient.snapshot) {
            rebuildWidgets();
            return;
        }
        // Substitutions and block skipping need PreviewClient.original.
        substitutions.active = blocks.active = PreviewClient.original != null;
        manual.active = shown != null && !shown.manualMobs().isEmpty();
        start.active = SurvivalClient.ready();
        SendingClient.gate(start);
    }

    /**
     * Returns to the settings screen only while a schematic is loaded; otherwise setScreen(null)
     * closes the GUI.
     */
    @Override public void onClose() { ClientBridge.setScreen(minecraft, PreviewClient.schematic == null ? null : new SettingsScreen()); }
    @Override public boolean isPauseScreen() { return false; }

    @Override public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
        gui.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        int left = 12, span = width - 24;
        gui.text(font, Component.translatable("norlavio.material.status." + MaterialClient.status), left, 60, 0xFFFFDFA0);
        // The material error takes priority; the survival error shows only while the material
        // error text is empty.
        Component error = !MaterialClient.error.getString().isEmpty() ? MaterialClient.error : SurvivalClient.error;
        gui.text(font, font.plainSubstrByWidth(error.getString(), span), left, 70, 0xFFFFCF9F);
        for (int index = page * rows; index < Math.min(entries.size(), (page + 1) * rows); index++) {
            // The +6 centres text in a row whose buttons start at the row's top edge.
            int y = TOP + (index - page * rows) * ROW_HEIGHT + 6;
            // Only problems are drawn here; rows and sources show through their buttons.
            if (entries.get(index) instanceof MaterialSnapshot.Problem problem) {
                Component line = Component.translatable("norlavio.material.problem",
                        problem.pos().toShortString(), reason(problem.reason()));
                gui.text(font, font.plainSubstrByWidth(line.getString(), span), left, y, 0xFFFF9966);
            }
        }
    }
}
