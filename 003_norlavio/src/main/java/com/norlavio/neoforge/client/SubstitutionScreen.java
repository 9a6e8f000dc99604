/*
 * Lets the player map each block kind found in the preview's original cells to a replacement block
 * or a data choice. The constructor counts the non-air cells of each block on a background
 * executor. It then hands the sorted block list and the counts to the client thread, and rebuilds
 * the widgets if this screen is still open. method_25426 lays out two paged columns: the original
 * blocks on the left, and registry blocks matching the search text on the right. Picking a left
 * entry sets selected, which the data-choice, candidate and reset buttons then pass to
 * MaterialClient; method_25393 rebuilds whenever MaterialClient.options is replaced.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.class_156;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

final class SubstitutionScreen extends class_437 {
    private final class_437 parent;
    /**
     * Both collections stay empty until the background count finishes, and are then replaced whole
     * rather than changed in place.
     */
    private List<class_2248> originals = List.of();
    private Map<class_2248, Long> counts = Map.of();
    /**
     * Id of the original block that the data-choice, candidate and reset buttons act on; while it
     * is null those buttons are disabled or do nothing.
     */
    private class_2960 selected;
    private int leftPage, rightPage;
    private String search = "";
    /**
     * Compared by identity in method_25393, so only a new options object triggers a rebuild, not
     * changes inside the same one.
     */
    private MaterialOptions lastOptions;

    SubstitutionScreen(class_437 parent) {
        super(class_2561.method_43471("norlavio.material.substitutions"));
        this.parent = parent;
        // Reads the preview into a local once, so the async task works on the object that was
        // current when the screen was created.
        var original = PreviewClient.original;
        CompletableFuture.supplyAsync(() -> original.cells().stream()
                .filter(cell -> !cell.state().method_26215()).collect(Collectors.groupingBy(
                        cell -> cell.state().method_26204(), Collectors.counting())), class_156.method_18349())
                .thenAccept(rows -> class_310.method_1551().execute(() -> {
                    // Both fields are assigned inside the execute callback, on the thread that
                    // lays out and draws the screen, not on the background executor.
                    counts = Map.copyOf(rows);
                    originals = rows.keySet().stream().sorted(Comparator.comparing(
                            block -> class_7923.field_41175.method_10221(block).toString())).toList();
                    // Rebuilds only when this screen is the one open; otherwise the data waits for
                    // the next time method_25426 runs.
                    if (field_22787 != null && field_22787.field_1755 == this) method_41843();
                }));
    }

    @Override protected void method_25426() {
        // Two equal columns: for a width of 400, buttonWidth is (400 - 40) / 2 = 180 and the right
        // column starts at 204.
        int left = 16, right = field_22789 / 2 + 4, buttonWidth = (field_22789 - 40) / 2;
        class_342 searchBox = new class_342(field_22793, right, 40, buttonWidth, 20,
                class_2561.method_43471("norlavio.material.search"));
        searchBox.method_1852(search);
        // Typing only stores the text and resets the right page; the candidate list is recomputed
        // when the search button or anything else triggers a rebuild.
        searchBox.method_1863(value -> {
            search = value;
            rightPage = 0;
        });
        method_37063(searchBox);
        method_37063(IconButton.builder(IconButton.Icon.SEARCH,
                        class_2561.method_43471("norlavio.material.search"), b -> method_41843())
                .textOnly().bounds(right, 65, buttonWidth, 20).build());

        var dataChoices = MaterialOptions.DataChoice.values();
        // Shares the column among the data buttons with 4-pixel gaps; with 180 pixels and 3
        // choices each gets (180 - 8) / 3 = 57.
        int dataWidth = (buttonWidth - (dataChoices.length - 1) * 4) / dataChoices.length;
        // If any label is wider than its button minus 4 pixels of padding, every choice is stacked
        // vertically at full column width instead.
        boolean stackedDataButtons = Arrays.stream(dataChoices).anyMatch(choice -> field_22793.method_27525(
                class_2561.method_43471("norlavio.material.choice."
                        + choice.name().toLowerCase(Locale.ROOT))) > dataWidth - 4);
        // The lists begin below the data buttons: at y 90 for a single row, or for three stacked
        // choices at 65 + 3 × 24 = 137.
        int rightTop = stackedDataButtons ? 65 + dataChoices.length * 24 : 90;
        // Counts the 24-pixel rows that fit between rightTop and 90 pixels above the bottom, at
        // least 1 so the page divisions below never divide by zero.
        int rows = Math.max(1, (field_22790 - rightTop - 90) / 24);
        for (int i = 0; i < dataChoices.length; i++) {
            MaterialOptions.DataChoice choice = dataChoices[i];
            class_4185 button = method_37063(class_4185.method_46430(class_2561.method_43471(
                            "norlavio.material.choice."
                                    + choice.name().toLowerCase(Locale.ROOT)),
                    b -> MaterialClient.chooseData(selected, choice)).method_46434(
                    stackedDataButtons ? left : left + i * (dataWidth + 4), stackedDataButtons ? 65 + i * 24 : 65,
                    stackedDataButtons ? buttonWidth : dataWidth, 20).method_46431());
            // Data choices need a selected block and are disabled while MaterialClient.applying is
            // set.
            button.field_22763 = selected != null && !MaterialClient.applying;
        }
        // Clamps the page after a resize or a data change; 25 originals in 10 rows give a last
        // page of (25 - 1) / 10 = 2, and an empty list gives page 0.
        leftPage = Math.min(leftPage, Math.max(0, (originals.size() - 1) / rows));
        int y = 0;
        for (class_2248 block : originals.stream().skip((long) leftPage * rows).limit(rows).toList()) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            class_2960 replacement = MaterialClient.options.substitutions().get(id);
            // counts and originals come from the same grouping result, so every listed block has a
            // count here.
            class_2561 label = BlockLabels.name(block).method_27661().method_27693(" × " + counts.get(block));
            // Each addition copies the label before appending, giving name × count, then →
            // replacement and [choice] when they are set.
            if (replacement != null) label = label.method_27661().method_27693(" → ").method_10852(
                    BlockLabels.name(class_7923.field_41175.method_10223(replacement)));
            MaterialOptions.DataChoice choice = MaterialClient.options.dataChoices().get(id);
            if (choice != null) label = label.method_27661().method_27693(" [").method_10852(class_2561.method_43471(
                    "norlavio.material.choice." + choice.name().toLowerCase(Locale.ROOT))).method_27693("]");
            class_4185 original = method_37063(class_4185.method_46430(label, b -> {
                selected = id;
                rightPage = 0;
                method_41843();
            }).method_46434(left, rightTop + y++ * 24, buttonWidth, 20).method_46431());
            // The selected original is drawn disabled, which marks it as the current pick.
            original.field_22763 = !id.equals(selected);
        }

        String query = search.toLowerCase(Locale.ROOT);
        // Candidates are non-air registry blocks whose id or lower-cased display name contains the
        // query; an empty query matches all of them. They are sorted by display name, while the
        // left column is sorted by id.
        List<class_2248> candidates = class_7923.field_41175.method_10220().filter(block ->
                        !block.method_9564().method_26215())
                .filter(block -> class_7923.field_41175.method_10221(block).toString().contains(query)
                        || BlockLabels.name(block).getString().toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing(block -> BlockLabels.name(block).getString())).toList();
        rightPage = Math.min(rightPage, Math.max(0, (candidates.size() - 1) / rows));
        y = 0;
        for (class_2248 block : candidates.stream().skip((long) rightPage * rows).limit(rows).toList()) {
            // Choosing a candidate records the substitution for the selected original and returns
            // straight to the parent screen.
            class_4185 used = method_37063(class_4185.method_46430(BlockLabels.name(block), b -> {
                MaterialClient.substitute(selected, class_7923.field_41175.method_10221(block));
                field_22787.method_1507(parent);
            }).method_46434(right, rightTop + y++ * 24, buttonWidth, 20).method_46431());
            used.field_22763 = selected != null && !MaterialClient.applying;
        }
        method_37063(class_4185.method_46430(class_2561.method_43471("norlavio.presets.title"),
                b -> field_22787.method_1507(new PresetScreen(this))).method_46434(field_22789 - 156, 12, 140, 20)
                .method_46431());
        int controlY = field_22790 - 42;
        method_37063(IconButton.builder(IconButton.Icon.BACK,
                class_2561.method_43470("<"), b -> {
                    leftPage = Math.max(0, leftPage - 1);
                    method_41843();
                }).bounds(left, controlY, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.NEXT,
                class_2561.method_43470(">"), b -> {
                    // Advances only if the next page starts inside the list: with 10 rows and 25
                    // originals, page 2 stays because 30 is not below 25.
                    if ((leftPage + 1) * rows < originals.size()) leftPage++;
                    method_41843();
                }).bounds(left + 28, controlY, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.UNDO,
                        class_2561.method_43471("norlavio.material.reset"), b -> {
                            if (selected != null) {
                                // Reset passes the selected id as both the source and the target
                                // of the substitution, then returns to the parent.
                                MaterialClient.substitute(selected, selected);
                                field_22787.method_1507(parent);
                            }
                        }).textOnly().bounds(left + 56, controlY, buttonWidth - 56, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.BACK,
                class_2561.method_43470("<"), b -> {
                    rightPage = Math.max(0, rightPage - 1);
                    method_41843();
                }).bounds(right, controlY, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.NEXT,
                class_2561.method_43470(">"), b -> {
                    if ((rightPage + 1) * rows < candidates.size()) rightPage++;
                    method_41843();
                }).bounds(right + 28, controlY, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"),
                b -> method_25419()).textOnly().bounds(right + 56, controlY, buttonWidth - 56, 20).build());
    }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partial) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partial);
        graphics.method_27535(field_22793, field_22785, 16, 14, 0xFFFFFF);
        // An empty MaterialClient.error falls back to the translated choice hint, so one area
        // shows either the hint or the latest error.
        class_2561 hint = MaterialClient.error.getString().isEmpty()
                ? class_2561.method_43471("norlavio.material.choice_hint") : MaterialClient.error;
        graphics.method_51440(field_22793, hint, 16, field_22790 - 76, field_22789 - 32, 0xFFCF9F);
        int y = 42;
        // The left column's heading wraps to the column width, at 10 pixels per line from y 42.
        for (class_5481 line : field_22793.method_1728(
                class_2561.method_43471("norlavio.material.original"), (field_22789 - 40) / 2)) {
            graphics.method_35720(field_22793, line, 16, y, 0xDCE6CE);
            y += 10;
        }
    }

    @Override public void method_25393() {
        // While applying, the options check is skipped, so a replacement made during that time
        // triggers the rebuild on the first tick after applying ends.
        if (MaterialClient.applying) return;
        if (lastOptions != MaterialClient.options) {
            lastOptions = MaterialClient.options;
            method_41843();
        }
    }

    @Override public boolean method_25421() { return false; }
    /**
     * Closing opens the parent screen again.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
