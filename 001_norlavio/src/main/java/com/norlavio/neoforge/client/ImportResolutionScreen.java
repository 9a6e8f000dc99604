/*
 * Presents a recovery screen when a schematic import fails with one of five known problem keys. A
 * multiple-palettes problem gets a paged list of palette buttons. Every other supported problem
 * gets a searchable, paged list of registry blocks to stand in for the missing one, plus a manual
 * option. Each pick builds a new ImportChoices and hands it to the apply callback. Page and search
 * text are fields that survive the rebuilds triggered by the search and pager buttons, and Back
 * returns to the parent screen.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.ImportException;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

final class ImportResolutionScreen extends PortScreen {
    private final class_437 parent;
    private final ImportException problem;
    private final ImportChoices choices;
    private final Consumer<ImportChoices> apply;
    private class_2561 error = class_2561.method_43473();
    /**
     * Zero-based page index; the block list clamps it on every rebuild, so a narrower search
     * cannot leave it past the last page.
     */
    private int page;
    /**
     * Kept outside the text box so the query survives rebuilds; the list is refiltered only when
     * the screen is rebuilt.
     */
    private String search = "";

    ImportResolutionScreen(class_437 parent, ImportException problem, ImportChoices choices, Consumer<ImportChoices> apply) {
        super(text("title"));
        this.parent = parent;
        this.problem = problem;
        this.choices = choices;
        this.apply = apply;
    }

    /**
     * Requires an exact match between the problem message and "norlavio.import." plus one of the
     * five keys.
     */
    static boolean supports(ImportException problem) {
        return Set.of("multiple_palettes", "unknown_block", "unknown_property", "invalid_property", "legacy_mapping")
                .stream()
                .anyMatch(key -> problem.getMessage().equals("norlavio.import." + key));
    }

    private static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.resolve." + key, args);
    }

    private boolean palettes() { return problem.getMessage().endsWith("multiple_palettes"); }

    /**
     * For legacy mappings with an unknown name ("?"), a synthetic id is built from the first two
     * arguments, so 35 and 2 give "legacy:block_35_meta_2"; all other problems name the block in
     * their first argument.
     */
    private class_2960 missing() {
        Object[] args = problem.arguments();
        if (problem.getMessage().endsWith("legacy_mapping")) {
            String name = args[2].toString();
            return class_2960.method_60654(name.equals("?") ? "legacy:block_" + args[0] + "_meta_" + args[1] : name);
        }
        return class_2960.method_60654(args[0].toString());
    }

    @Override
    protected void method_25426() {
        // Content is up to 440 pixels wide, centred, with a 12-pixel minimum margin; rows fill the
        // height left after the 205-pixel header and footer in 24-pixel steps, for example height
        // 400 gives 195 / 24 = 8 rows, and never fewer than 1.
        int left = Math.max(12, this.field_22789 / 2 - 220);
        int span = this.field_22789 - left * 2;
        int rows = Math.max(1, (this.field_22790 - 205) / 24);
        if (palettes()) {
            // The first argument is the palette count; each button picks its zero-based index,
            // shown as index + 1, and keeps the block choices made so far.
            int count = ((Number) problem.arguments()[0]).intValue();
            for (int i = page * rows; i < Math.min(count, (page + 1) * rows); i++) {
                int variant = i;
                method_37063(class_4185.method_46430(text("palette", i + 1),
                        button -> apply.accept(new ImportChoices(variant, choices.blocks())))
                        .method_46434(left, 100 + (i - page * rows) * 24, span, 20).method_46431());
            }
            navigation(left, span, rows, count);
        } else {
            class_342 box = new class_342(this.field_22793, left, 80, span - 82, 20, text("search"));
            box.method_47404(text("search"));
            box.method_1852(search);
            box.method_1863(value -> search = value);
            method_37063(box);
            // The search button resets to the first page and rebuilds, which is when the typed
            // query is applied to the list.
            method_37063(IconButton.builder(IconButton.Icon.SEARCH, class_2561.method_43471("norlavio.material.search"), button -> {
                page = 0;
                method_41843();
            }).bounds(left + span - 77, 80, 77, 20).build());
            // Drops blocks whose default state is air, matches the query case-insensitively
            // against the display name or against the registry id, and sorts by id so page
            // contents stay stable between rebuilds.
            List<class_2248> blocks = class_7923.field_41175.method_10220()
                    .filter(b -> !b.method_9564().method_26215())
                    .filter(b -> BlockLabels.name(b).getString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)) || class_7923.field_41175.method_10221(b).toString().contains(search.toLowerCase(Locale.ROOT)))
                    .sorted(Comparator.comparing(b -> class_7923.field_41175.method_10221(b).toString()))
                    .toList();
            // Clamps the page to the last full or partial page: 17 blocks at 8 rows allows pages 0
            // to 2, and an empty list gives (0 - 1) / 8 = 0 in integer division.
            page = Math.min(page, Math.max(0, (blocks.size() - 1) / rows));
            for (int i = page * rows; i < Math.min(blocks.size(), (page + 1) * rows); i++) {
                class_2248 block = blocks.get(i);
                method_37063(class_4185.method_46430(BlockLabels.name(block),
                        button -> apply.accept(choices.choose(missing(), new ImportChoices.Choice(class_7923.field_41175.method_10221(block), false))))
                        .method_46434(left, 108 + (i - page * rows) * 24, span, 20).method_46431());
            }
            navigation(left, span, rows, blocks.size());
            method_37063(class_4185.method_46430(text("manual"),
                    button -> apply.accept(choices.choose(missing(), new ImportChoices.Choice(null, true))))
                    .method_46434(left, this.field_22790 - 58, span, 20).method_46431());
        }
        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43471("gui.back"), button -> method_25419())
                .bounds(this.field_22789 / 2 - 50, this.field_22790 - 30, 100, 20).build());
    }

    /**
     * Prev is disabled on page 0, and Next only while another row exists beyond this page: with 8
     * rows and 16 items, page 1 gives 16 < 16, so Next is disabled.
     */
    private void navigation(int left, int span, int rows, int count) {
        IconButton prev = method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43470("<"), button -> { page--; method_41843(); })
                .bounds(left, this.field_22790 - 84, 24, 20).build());
        prev.field_22763 = page > 0;
        IconButton next = method_37063(IconButton.builder(IconButton.Icon.NEXT, class_2561.method_43470(">"), button -> { page++; method_41843(); })
                .bounds(left + span - 24, this.field_22790 - 84, 24, 20).build());
        next.field_22763 = (page + 1) * rows < count;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        int left = Math.max(12, this.field_22789 / 2 - 220);
        int span = this.field_22789 - left * 2;
        // The problem message is itself a translation key, rendered with the exception's
        // arguments.
        graphics.method_65179(field_22793, class_2561.method_43469(problem.getMessage(), problem.arguments()), left, 34, span, 0xFFFFCF9F);
        graphics.method_65179(field_22793, text(palettes() ? "palette_hint" : "hint"), left, 57, span, 0xFFDCE6CE);
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent screen instead of leaving the GUI, and no choice is
        // applied.
        ClientBridge.setScreen(field_22787, parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
