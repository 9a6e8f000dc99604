/*
 * Resolves a failed schematic import whose message is one of five import keys, then passes the
 * chosen `ImportChoices` to the `apply` callback. When the file has several palettes, it lists one
 * button per palette index. Otherwise it lists searchable non-air blocks from the block registry
 * to stand in for the missing block id, plus a manual option. Both views share `page` and the
 * `navigation` arrows, and every page change rebuilds the widgets. Back returns to the parent
 * without calling `apply`.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.ImportException;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

final class ImportResolutionScreen extends PortScreen {
    private final Screen parent;
    private final ImportException problem;
    private final ImportChoices choices;
    private final Consumer<ImportChoices> apply;
    private Component error = Component.empty();
    private int page;
    /**
     * Kept across rebuilds so the search box and filtered list keep the query.
     */
    private String search = "";

    ImportResolutionScreen(Screen parent, ImportException problem, ImportChoices choices, Consumer<ImportChoices> apply) {
        super(text("title"));
        this.parent = parent;
        this.problem = problem;
        this.choices = choices;
        this.apply = apply;
    }

    static boolean supports(ImportException problem) {
        // Exact key match, so only these five "norlavio.import." messages open this screen.
        return Set.of("multiple_palettes", "unknown_block", "unknown_property", "invalid_property", "legacy_mapping").stream()
                .anyMatch(key -> problem.getMessage().equals("norlavio.import." + key));
    }

    private static Component text(String key, Object... arguments) {
        return Component.translatable("norlavio.resolve." + key, arguments);
    }

    private boolean palettes() {
        return problem.getMessage().endsWith("multiple_palettes");
    }

    /**
     * For "legacy_mapping", argument 2 is the mapped name; "?" builds an id from the first two
     * arguments, e.g. 35 and 14 give "legacy:block_35_meta_14". Other problems take argument 0 as
     * the id.
     */
    private Identifier missing() {
        Object[] arguments = problem.arguments();
        if (problem.getMessage().endsWith("legacy_mapping")) {
            String name = arguments[2].toString();
            return Identifier.parse(name.equals("?") ? "legacy:block_" + arguments[0] + "_meta_" + arguments[1] : name);
        }
        return Identifier.parse(arguments[0].toString());
    }

    @Override
    protected void init() {
        // Panel is at most 440 wide with a 12 px minimum margin.
        int left = Math.max(12, width / 2 - 220), span = width - left * 2;
        // Rows are 24 px apart with 205 px reserved; height 300 gives 95 / 24 = 3 rows, never
        // fewer than 1.
        final int rows = Math.max(1, (height - 205) / 24);
        if (palettes()) {
            // Argument 0 of the palette problem is the palette count.
            final int count = ((Number) problem.arguments()[0]).intValue();
            for (int i = page * rows; i < Math.min(count, (page + 1) * rows); i++) {
                final int variant = i;
                // Button text is one-based, but the stored variant is the zero-based index;
                // existing block choices are carried over.
                addRenderableWidget(Button.builder(text("palette", i + 1), b -> apply.accept(new ImportChoices(variant, choices.blocks())))
                        .bounds(left, 100 + (i - page * rows) * 24, span, 20).build());
            }
            navigation(left, span, rows, count);
        } else {
            var searchBox = new EditBox(font, left, 80, span - 82, 20, text("search"));
            searchBox.setHint(text("search"));
            searchBox.setValue(search);
            // Typing only updates `search`; the list is refiltered on the next rebuild, e.g. from
            // the search button, which also returns to page 0.
            searchBox.setResponder(value -> search = value);
            addRenderableWidget(searchBox);
            addRenderableWidget(IconButton.builder(IconButton.Icon.SEARCH, Component.translatable("norlavio.material.search"), b -> {
                page = 0;
                rebuildWidgets();
            }).bounds(left + span - 77, 80, 77, 20).build());
            // Matches the lowercased query against the lowercased display name or the registry
            // key, skipping blocks whose default state is air. Sorting by registry key keeps
            // paging stable.
            List<Block> blocks = BuiltInRegistries.BLOCK.stream()
                    .filter(block -> !block.defaultBlockState().isAir()
                            && (BlockLabels.name(block).getString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))
                            || BuiltInRegistries.BLOCK.getKey(block).toString().contains(search.toLowerCase(Locale.ROOT))))
                    .sorted(Comparator.comparing(block -> BuiltInRegistries.BLOCK.getKey(block).toString()))
                    .toList();
            // Clamps after filtering, since a narrower search can leave fewer pages.
            page = Math.min(page, Math.max(0, (blocks.size() - 1) / rows));
            for (int i = page * rows; i < Math.min(blocks.size(), (page + 1) * rows); i++) {
                final Block block = blocks.get(i);
                addRenderableWidget(Button.builder(BlockLabels.name(block),
                        b -> apply.accept(choices.choose(missing(), new ImportChoices.Choice(BuiltInRegistries.BLOCK.getKey(block), false))))
                        .bounds(left, 108 + (i - page * rows) * 24, span, 20).build());
            }
            navigation(left, span, rows, blocks.size());
            addRenderableWidget(Button.builder(text("manual"), b -> apply.accept(choices.choose(missing(), new ImportChoices.Choice(null, true))))
                    .bounds(left, height - 58, span, 20).build());
        }
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 - 50, height - 30, 100, 20).build());
    }

    /**
     * Unlike `HistoryScreen`, the next arrow sits at the panel's right edge.
     */
    private void navigation(int left, int span, int rows, int count) {
        var previous = addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.literal("<"), b -> {
            page--;
            rebuildWidgets();
        }).bounds(left, height - 84, 24, 20).build());
        previous.active = page > 0;
        var next = addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT, Component.literal(">"), b -> {
            page++;
            rebuildWidgets();
        }).bounds(left + span - 24, height - 84, 24, 20).build());
        // Next is active only while items remain past the current page.
        next.active = (page + 1) * rows < count;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 14, 0xffffffff);
        int left = Math.max(12, width / 2 - 220), span = width - left * 2;
        // The problem message is itself a translation key, rendered with the problem's arguments.
        graphics.textWithWordWrap(font, Component.translatable(problem.getMessage(), problem.arguments()), left, 34, span, 0xffffcf9f);
        graphics.textWithWordWrap(font, text(palettes() ? "palette_hint" : "hint"), left, 57, span, 0xffdce6ce);
    }

    @Override
    public void onClose() {
        // Leaves without calling `apply`, so no choice is recorded.
        ClientBridge.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
