/*
 * Lists every distinct block in PreviewClient.original with its cell count, and lets the user mark
 * each block as skipped or not in MaterialClient's data choices. The constructor counts cells on a
 * background executor, then hands the result to the client thread, which stores it and rebuilds if
 * this screen is still shown. method_25426 filters the sorted blocks by the search text and pages
 * them into rows of buttons; a row click goes to toggle. method_25393 rebuilds whenever
 * MaterialClient.options becomes a different object, except while applying.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.schematic.SchematicData;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

/** Per-block choices for block-with-data handling. */
final class BlockSkipScreen extends PortScreen {
    private final class_437 parent;
    /**
     * Empty until the background count finishes, then sorted by display name; counts holds the
     * cell total per block.
     */
    private List<class_2248> blocks = List.of();
    private Map<class_2248, Long> counts = Map.of();
    private int page;
    private String search = "";
    private class_2561 notice = class_2561.method_43473();
    /**
     * Compared by identity in method_25393, so only a new options object triggers a rebuild.
     */
    private MaterialOptions lastOptions;
    /**
     * Captured by rebuild and restored by method_25426, because each rebuild replaces the search
     * box.
     */
    private boolean searchFocused;
    private int cursor;

    BlockSkipScreen(class_437 parent) {
        super(class_2561.method_43471("norlavio.material.blocks.title"));
        this.parent = parent;
        SchematicData original = PreviewClient.original;
        // With no original, the lists stay empty and the screen shows no rows.
        if (original != null) {
            CompletableFuture.supplyAsync(
                    () -> original.cells().stream()
                            .filter(cell -> !cell.state().method_26215())
                            .collect(Collectors.groupingBy(cell -> cell.state().method_26204(), Collectors.counting())),
                    class_156.method_18349()).thenAccept(found -> class_310.method_1551().execute(() -> {
                // This runs on the client thread through execute, so method_25426 never reads
                // half-built results.
                counts = Map.copyOf(found);
                blocks = found.keySet().stream()
                        .sorted(Comparator.comparing(block -> BlockLabels.name(block).getString())).toList();
                // If the screen was closed first, the counts are still stored but no rebuild
                // happens.
                if (field_22787 != null && ClientBridge.screen(field_22787) == this) {
                    rebuild();
                }
            }));
        }
    }

    @Override protected void method_25426() {
        int left = 16;
        int span = field_22789 - 32;
        class_342 box = new class_342(field_22793, left, 40, span, 20,
                class_2561.method_43471("norlavio.material.search"));
        box.method_1852(search);
        box.method_47404(class_2561.method_43471("norlavio.material.search"));
        box.method_1863(value -> {
            search = value;
            page = 0;
            rebuild();
        });
        method_37063(box);
        // Preserve editing state for live search: each keystroke rebuilds widgets.
        if (searchFocused) {
            method_25395(box);
            box.method_25365(true);
            box.method_1883(cursor, false);
        }

        // The display name is matched lowercased; the registry id string is matched as it is.
        String find = search.toLowerCase(Locale.ROOT);
        List<class_2248> shown = blocks.stream().filter(block -> find.isEmpty()
                || BlockLabels.name(block).getString().toLowerCase(Locale.ROOT).contains(find)
                || class_7923.field_41175.method_10221(block).toString().contains(find)).toList();
        int listTop = 66;
        // Rows fit between the list top, the bottom bar and the hint. With a height of 240 and a
        // hint height of 13 this gives (240-66-48-13)/24 = 4 rows; never fewer than 1.
        int rows = Math.max(1, (field_22790 - listTop - 48 - hintHeight()) / 24);
        // Clamps the page after filtering shrinks the list: 9 matches at 4 rows give a last page
        // of 8/4 = 2, and 0 matches give page 0.
        page = Math.min(page, Math.max(0, (shown.size() - 1) / rows));
        int i = 0;
        for (class_2248 block : shown.stream().skip((long) page * rows).limit(rows).toList()) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            // A block with no entry in dataChoices counts as not skipped.
            boolean skipped = MaterialClient.options.dataChoices().get(id) == MaterialOptions.DataChoice.SKIP;
            class_5250 label = BlockLabels.name(block).method_27661()
                    .method_27693(" × " + counts.get(block));
            if (skipped) {
                label = class_2561.method_43469("norlavio.material.blocks.skipped", label)
                        .method_27695(class_124.field_1080, class_124.field_1055);
            }
            class_4185 row = method_37063(class_4185.method_46430(label, button -> toggle(block))
                    .method_46434(left, listTop + i++ * 24, span, 20).method_46431());
            row.method_47400(class_7919.method_47407(class_2561.method_43471(
                    skipped ? "norlavio.material.blocks.unskip_tip"
                            : "norlavio.material.blocks.skip_tip")));
            // Rows are disabled while MaterialClient is applying or CreativeClient is busy.
            row.field_22763 = !MaterialClient.applying && !CreativeClient.busy();
        }
        int y = field_22790 - 42;
        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43470("<"),
                        button -> { page = Math.max(0, page - 1); rebuild(); })
                .bounds(left, y, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.NEXT, class_2561.method_43470(">"), button -> {
            // Advances only if the next page has items: at page 2 with 4 rows and 9 matches, 3*4 =
            // 12 is not below 9, so the page stays.
            if ((page + 1) * rows < shown.size()) page++;
            rebuild();
        }).bounds(left + 28, y, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"),
                        button -> method_25419())
                .textOnly().bounds(left + 56, y, span - 56, 20).build());
    }

    /**
     * Reads the focus and cursor of the first text box before the widgets are rebuilt; without a
     * box, focus is off and the cursor goes to the end of the search text.
     */
    private void rebuild() {
        class_342 box = method_25396().stream().filter(class_342.class::isInstance)
                .map(class_342.class::cast).findFirst().orElse(null);
        searchFocused = box != null && box.method_25370();
        cursor = box == null ? search.length() : box.method_1881();
        method_41843();
    }

    /**
     * Does not rebuild itself; the row label changes once method_25393 sees a new
     * MaterialClient.options object.
     */
    private void toggle(class_2248 block) {
        class_2960 id = class_7923.field_41175.method_10221(block);
        Map<class_2960, MaterialOptions.DataChoice> choices = MaterialClient.options.dataChoices();
        boolean skipped = choices.get(id) == MaterialOptions.DataChoice.SKIP;
        // Refuses to skip a block when every other block is already skipped. With three blocks and
        // two skipped, clicking the third only sets the notice; with a single block, the empty
        // stream matches, so it can never be skipped. Unskipping is always allowed.
        if (!skipped && blocks.stream().filter(other -> other != block).allMatch(other ->
                choices.get(class_7923.field_41175.method_10221(other)) == MaterialOptions.DataChoice.SKIP)) {
            notice = class_2561.method_43471("norlavio.material.blocks.all_skipped");
            return;
        }
        notice = class_2561.method_43473();
        MaterialClient.skip(id, !skipped);
    }

    @Override public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        super.method_25394(gui, mouseX, mouseY, partialTick);
        gui.method_27535(field_22793, this.field_22785, 16, 14, 0xFFFFFFFF);
        // Priority: MaterialClient's error, then this screen's notice, then the default hint.
        class_2561 hint = !MaterialClient.error.getString().isEmpty() ? MaterialClient.error
                : !notice.getString().isEmpty() ? notice
                : class_2561.method_43471("norlavio.material.blocks.hint");
        // Bottom-aligns the wrapped hint just above the button bar by subtracting its wrapped
        // height.
        gui.method_65179(field_22793, hint, 16, field_22790 - 46
                - field_22793.method_44378(hint, field_22789 - 32), field_22789 - 32, 0xFFFFCF9F);
    }

    /**
     * Measures only the default hint, plus 4 pixels, for the row budget; a longer error or notice
     * may wrap further up.
     */
    private int hintHeight() {
        return field_22793.method_44378(
                class_2561.method_43471("norlavio.material.blocks.hint"), field_22789 - 32) + 4;
    }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25393() {
        // Rebuilds are held off during applying; a change made then is noticed on the first tick
        // afterwards.
        if (MaterialClient.applying) return;
        if (lastOptions != MaterialClient.options) {
            lastOptions = MaterialClient.options;
            rebuild();
        }
    }

    @Override public void method_25419() { ClientBridge.setScreen(field_22787, parent); }
}
