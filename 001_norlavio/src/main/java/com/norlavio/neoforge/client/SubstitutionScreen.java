/*
 * Lets the player map each block type in the original schematic to a replacement block or a data
 * choice, using two paged columns: the schematic's blocks with their counts on the left and the
 * searchable block registry on the right. The constructor counts the blocks off the render thread
 * and rebuilds the screen when the counts arrive. Clicking a left row stores its id in selected,
 * which enables the choice buttons and the target buttons. Picking a target, or resetting, goes
 * through MaterialClient and returns to the parent screen. Each tick rebuilds the widgets whenever
 * MaterialClient.options is replaced, so the labels show the current substitutions.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.schematic.SchematicData;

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

final class SubstitutionScreen extends PortScreen {
    private final class_437 parent;
    /**
     * Both start empty and are filled once by the async count in the constructor, so the first
     * layout shows no left rows.
     */
    private List<class_2248> originals = List.of();
    private Map<class_2248, Long> counts = Map.of();
    /**
     * Registry id of the left-column block being edited; null until a row is clicked, which keeps
     * every choice and target button disabled.
     */
    private class_2960 selected;
    private int leftPage;
    private int rightPage;
    private String search = "";
    /**
     * Compared by reference in the tick method; it starts null, so the first tick always triggers
     * one rebuild.
     */
    private MaterialOptions lastOptions;

    SubstitutionScreen(class_437 parent) {
        super(class_2561.method_43471("norlavio.material.substitutions"));
        this.parent = parent;
        // Reads the preview reference once here, so the background count works on the schematic
        // shown when the screen opened.
        SchematicData original = PreviewClient.original;
        // Air cells are skipped and the rest are grouped by block and counted on the background
        // worker executor; the result is handed back to the client thread before any field is
        // written.
        CompletableFuture.supplyAsync(() -> original.cells().stream()
            .filter(cell -> !cell.state().method_26215())
            .collect(Collectors.groupingBy(cell -> cell.state().method_26204(), Collectors.counting())), class_156.method_18349())
            .thenAccept(found -> class_310.method_1551().execute(() -> {
                counts = Map.copyOf(found);
                originals = found.keySet().stream()
                    .sorted(Comparator.comparing(block -> class_7923.field_41175.method_10221(block).toString()))
                    .toList();
                // Rebuilds only if the screen has been initialised and is still the one displayed,
                // so a late result does not touch a screen that was closed.
                if (field_22787 != null && ClientBridge.screen(field_22787) == this) method_41843();
            }));
    }

    @Override protected void method_25426() {
        int left = 16;
        // Splits the space into two columns with margins; for a 440-wide screen each column is 200
        // wide, the left one at x=16 and the right one at x=224.
        int width = (field_22789 - 40) / 2;
        class_342 editBox = new class_342(field_22793, field_22789 / 2 + 4, 40, width, 20,
            class_2561.method_43471("norlavio.material.search"));
        editBox.method_1852(search);
        // Typing only stores the text and resets the right page; the target list is filtered again
        // only on the next rebuild, such as the search button below.
        editBox.method_1863(value -> {
            search = value;
            rightPage = 0;
        });
        method_37063(editBox);
        method_37063(IconButton.builder(IconButton.Icon.SEARCH, class_2561.method_43471("norlavio.material.search"), button -> method_41843())
            .textOnly()
            .bounds(field_22789 / 2 + 4, 65, width, 20)
            .build());

        MaterialOptions.DataChoice[] choices = MaterialOptions.DataChoice.PICKER.toArray(MaterialOptions.DataChoice[]::new);
        // Gives the picker buttons equal widths with 4-pixel gaps; with three choices in a
        // 200-wide column each gets (200-8)/3 = 64.
        int choiceWidth = (width - (choices.length - 1) * 4) / choices.length;
        // If any label plus 4 pixels of padding would not fit, the choices are stacked one per
        // row, and the list rows start below them.
        boolean stackedChoices = Arrays.stream(choices).anyMatch(choice ->
            field_22793.method_27525(class_2561.method_43471("norlavio.material.choice." + choice.name().toLowerCase(Locale.ROOT))) > choiceWidth - 4);
        int rowY = stackedChoices ? 65 + choices.length * 24 : 90;
        // Fits as many 24-pixel rows as possible between rowY and the bottom controls, but at
        // least one; a height of 300 with rowY 90 gives (300-90-90)/24 = 5.
        int rows = Math.max(1, (field_22790 - rowY - 90) / 24);
        for (int i = 0; i < choices.length; i++) {
            MaterialOptions.DataChoice choice = choices[i];
            class_4185 control = method_37063(class_4185.method_46430(class_2561.method_43471(
                    "norlavio.material.choice." + choice.name().toLowerCase(Locale.ROOT)), button -> MaterialClient.chooseData(selected, choice))
                .method_46434(stackedChoices ? left : left + i * (choiceWidth + 4), stackedChoices ? 65 + i * 24 : 65,
                    stackedChoices ? width : choiceWidth, 20)
                .method_46431());
            // Choice buttons work only once a source block is chosen and while no apply is in
            // progress.
            control.field_22763 = selected != null && !MaterialClient.applying;
        }
        // Clamps the page after the list shrinks; with 11 blocks and 5 rows the last page is 10/5
        // = 2, and an empty list stays on page 0.
        leftPage = Math.min(leftPage, Math.max(0, (originals.size() - 1) / rows));
        int row = 0;
        for (class_2248 source : originals.stream().skip((long) leftPage * rows).limit(rows).toList()) {
            class_2960 id = class_7923.field_41175.method_10221(source);
            class_2960 replacement = MaterialClient.options.substitutions().get(id);
            // The label shows the block name, its count, then any current replacement and data
            // choice taken from MaterialClient.options.
            class_2561 label = BlockLabels.name(source).method_27661().method_27693(" × " + counts.get(source));
            if (replacement != null) label = label.method_27661().method_27693(" → ")
                .method_10852(BlockLabels.name(class_7923.field_41175.method_63535(replacement)));
            MaterialOptions.DataChoice dataChoice = MaterialClient.options.dataChoices().get(id);
            if (dataChoice != null) label = label.method_27661().method_27693(" [")
                .method_10852(class_2561.method_43471("norlavio.material.choice." + dataChoice.name().toLowerCase(Locale.ROOT)))
                .method_27693("]");
            class_4185 button = method_37063(class_4185.method_46430(label, click -> {
                    selected = id;
                    rightPage = 0;
                    method_41843();
                }).method_46434(left, rowY + row++ * 24, width, 20).method_46431());
            // The selected row is disabled so it stands out as the current choice.
            button.field_22763 = !id.equals(selected);
        }

        String finalSearch = search.toLowerCase(Locale.ROOT);
        // Targets are every registered block whose default state is not air and whose id or
        // lower-cased display name contains the search text, sorted by display name.
        List<class_2248> targets = class_7923.field_41175.method_10220()
            .filter(block -> !block.method_9564().method_26215())
            .filter(block -> class_7923.field_41175.method_10221(block).toString().contains(finalSearch)
                || BlockLabels.name(block).getString().toLowerCase(Locale.ROOT).contains(finalSearch))
            .sorted(Comparator.comparing(block -> BlockLabels.name(block).getString()))
            .toList();
        rightPage = Math.min(rightPage, Math.max(0, (targets.size() - 1) / rows));
        row = 0;
        for (class_2248 target : targets.stream().skip((long) rightPage * rows).limit(rows).toList()) {
            class_4185 button = method_37063(class_4185.method_46430(BlockLabels.name(target), click -> {
                    // Applies the chosen target to the selected source, then leaves the screen.
                    MaterialClient.substitute(selected, class_7923.field_41175.method_10221(target));
                    ClientBridge.setScreen(field_22787, parent);
                }).method_46434(field_22789 / 2 + 4, rowY + row++ * 24, width, 20).method_46431());
            button.field_22763 = selected != null && !MaterialClient.applying;
        }

        method_37063(class_4185.method_46430(class_2561.method_43471("norlavio.presets.title"),
            button -> ClientBridge.setScreen(field_22787, new PresetScreen(this))).method_46434(field_22789 - 156, 12, 140, 20).method_46431());

        int controlY = field_22790 - 42;
        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43470("<"),
                button -> { leftPage = Math.max(0, leftPage - 1); method_41843(); })
            .bounds(left, controlY, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.NEXT, class_2561.method_43470(">"),
                button -> { if ((leftPage + 1) * rows < originals.size()) leftPage++; method_41843(); })
            .bounds(left + 28, controlY, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.UNDO, class_2561.method_43471("norlavio.material.reset"),
                button -> {
                    if (selected == null) return;
                    // Resetting substitutes the selected block with itself; without a selection
                    // the click does nothing.
                    MaterialClient.substitute(selected, selected);
                    ClientBridge.setScreen(field_22787, parent);
                })
            .textOnly()
            .bounds(left + 56, controlY, width - 56, 20).build());

        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43470("<"),
                button -> { rightPage = Math.max(0, rightPage - 1); method_41843(); })
            .bounds(field_22789 / 2 + 4, controlY, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.NEXT, class_2561.method_43470(">"),
                button -> { if ((rightPage + 1) * rows < targets.size()) rightPage++; method_41843(); })
            .bounds(field_22789 / 2 + 32, controlY, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"),
                button -> method_25419())
            .textOnly()
            .bounds(field_22789 / 2 + 60, controlY, width - 56, 20).build());
    }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
        super.method_25394(graphics, mouseX, mouseY, deltaTicks);
        graphics.method_27535(field_22793, field_22785, 16, 14, 0xffffffff);
        // A non-empty MaterialClient.error replaces the hint at the same place above the bottom
        // controls.
        graphics.method_65179(field_22793, MaterialClient.error.getString().isEmpty()
                ? class_2561.method_43471("norlavio.material.choice_hint") : MaterialClient.error,
            16, field_22790 - 76, field_22789 - 32, 0xffffcf9f);
        int y = 42;
        // Wraps the left column heading to the column width and moves down 10 pixels per line.
        for (class_5481 line : field_22793.method_1728(class_2561.method_43471("norlavio.material.original"), (field_22789 - 40) / 2)) {
            graphics.method_35720(field_22793, line, 16, y, 0xffdce6ce);
            y += 10;
        }
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean method_25421() { return false; }

    @Override public void method_25393() {
        // Skips rebuilding during an apply, so the layout changes only after it ends.
        if (MaterialClient.applying) return;
        if (lastOptions != MaterialClient.options) {
            lastOptions = MaterialClient.options;
            method_41843();
        }
    }

    @Override public void method_25419() { ClientBridge.setScreen(field_22787, parent); }
}
