package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.schematic.SchematicData;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Block;

/** Blueprint-wide skip choices for whole block types. */
final class BlockSkipScreen extends PortScreen {
    private static final int ROW_HEIGHT = 24;
    private final Screen parent;
    private List<Block> blocks = List.of();
    private Map<Block, Long> counts = Map.of();
    private int page;
    private String search = "";
    private Component notice = Component.empty();
    private MaterialOptions lastOptions;
    private boolean searchFocused;
    private int cursor;

    BlockSkipScreen(Screen parent) {
        super(Component.translatable("norlavio.material.blocks.title"));
        this.parent = parent;
        SchematicData original = PreviewClient.original;
        if (original != null) {
            // Counting runs on a background executor, and the result is handed back through
            // execute so the fields are only written on the client thread. Without an original
            // schematic the list stays empty.
            CompletableFuture.supplyAsync(
                            () -> original.cells().stream()
                                    .filter(cell -> !cell.state().isAir())
                                    .collect(Collectors.groupingBy(cell -> cell.state().getBlock(), Collectors.counting())),
                            Util.backgroundExecutor())
                    .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                        // Counts and the sorted list come from the same result, so every listed
                        // block has a count.
                        counts = Map.copyOf(result);
                        blocks = result.keySet().stream()
                                .sorted(Comparator.comparing(block -> BlockLabels.name(block).getString()))
                                .toList();
                        // Rebuild only if this screen is still the one shown; a later init reads
                        // the new fields anyway.
                        if (minecraft != null && ClientBridge.screen(minecraft) == this) {
                            rebuild();
                        }
                    }));
        }
    }

    @Override
    protected void init() {
        int left = 16;
        int width = this.width - left * 2;
        EditBox search = new EditBox(font, left, 40, width, 20,
                Component.translatable("norlavio.material.search"));
        search.setValue(this.search);
        search.setHint(Component.translatable("norlavio.material.search"));
        // Each edit returns to the first page, so a narrower filter cannot leave the view past the
        // last page.
        search.setResponder(value -> {
            this.search = value;
            page = 0;
            rebuild();
        });
        addRenderableWidget(search);
        // Rebuilding recreates the box, so focus and cursor are restored from what rebuild saved.
        if (searchFocused) {
            setFocused(search);
            search.setFocused(true);
            search.moveCursorTo(cursor, false);
        }

        String find = this.search.toLowerCase(Locale.ROOT);
        // A block matches on its shown name, ignoring case, or on its registry id.
        List<Block> shown = blocks.stream().filter(block -> find.isEmpty()
                        || BlockLabels.name(block).getString().toLowerCase(Locale.ROOT).contains(find)
                        || BuiltInRegistries.BLOCK.getKey(block).toString().contains(find))
                .toList();
        int top = 66;
        // At least one row, so the page maths never divides by zero. Example: height 300 and hint
        // height 14 give (300-66-48-14)/24 = 7 rows.
        int rows = Math.max(1, (this.height - top - 48 - hintHeight()) / ROW_HEIGHT);
        // Clamps to the last page. With 15 matches and 7 rows it is 14/7 = 2; with no matches,
        // -1/7 truncates to 0.
        page = Math.min(page, Math.max(0, (shown.size() - 1) / rows));

        int index = 0;
        // The long cast keeps page * rows from overflowing int.
        for (Block block : shown.stream().skip((long) page * rows).limit(rows).toList()) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            boolean skipped = MaterialClient.options.dataChoices().get(id) == MaterialOptions.DataChoice.SKIP;
            MutableComponent label = BlockLabels.name(block).copy()
                    .append(" × " + counts.get(block));
            if (skipped) {
                label = Component.translatable("norlavio.material.blocks.skipped", label)
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.STRIKETHROUGH);
            }
            Button button = addRenderableWidget(Button.builder(label, ignored -> toggle(block))
                    .bounds(left, top + index++ * ROW_HEIGHT, width, 20)
                    .build());
            button.setTooltip(Tooltip.create(Component.translatable(skipped
                    ? "norlavio.material.blocks.unskip_tip"
                    : "norlavio.material.blocks.skip_tip")));
            // Toggles are disabled while options are being applied or creative work is busy.
            button.active = !MaterialClient.applying && !CreativeClient.busy();
        }

        int y = this.height - 42;
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.literal("<"),
                        ignored -> {
                            page = Math.max(0, page - 1);
                            rebuild();
                        })
                .bounds(left, y, 24, 20)
                .build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT, Component.literal(">"),
                        ignored -> {
                            // Next only advances while another page exists.
                            if ((page + 1) * rows < shown.size()) {
                                page++;
                            }
                            rebuild();
                        })
                .bounds(left + 28, y, 24, 20)
                .build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.DONE, Component.translatable("gui.done"),
                        ignored -> onClose())
                .textOnly()
                .bounds(left + 56, y, width - 56, 20)
                .build());
    }

    /** Recreating the search widget resets its focus and cursor, so keep both across rebuilds. */
    private void rebuild() {
        // Focus and cursor must be read from the old box before rebuildWidgets discards it.
        EditBox previous = children().stream()
                .filter(EditBox.class::isInstance)
                .map(EditBox.class::cast)
                .findFirst()
                .orElse(null);
        searchFocused = previous != null && previous.isFocused();
        // Without a previous box the cursor goes to the end of the search text.
        cursor = previous == null ? search.length() : previous.getCursorPosition();
        rebuildWidgets();
    }

    private void toggle(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        var choices = MaterialClient.options.dataChoices();
        boolean skipped = choices.get(id) == MaterialOptions.DataChoice.SKIP;
        // Keep the blueprint placeable: refuse once every present block type is skipped.
        if (!skipped && blocks.stream().filter(other -> other != block)
                .allMatch(other -> choices.get(BuiltInRegistries.BLOCK.getKey(other)) == MaterialOptions.DataChoice.SKIP)) {
            notice = Component.translatable("norlavio.material.blocks.all_skipped");
            return;
        }
        notice = Component.empty();
        MaterialClient.skip(id, !skipped);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, 16, 14, 0xFFFFFFFF);
        // An error takes precedence over the notice, which takes precedence over the default hint.
        Component hint = !MaterialClient.error.getString().isEmpty()
                ? MaterialClient.error
                : !notice.getString().isEmpty()
                ? notice
                : Component.translatable("norlavio.material.blocks.hint");
        graphics.textWithWordWrap(font, hint, 16,
                height - 46 - font.wordWrapHeight(hint, width - 32), width - 32, 0xFFFFCF9F);
    }

    private int hintHeight() {
        // Rows are sized to leave room for the default hint's wrapped height plus a 4-pixel gap.
        return font.wordWrapHeight(Component.translatable("norlavio.material.blocks.hint"), width - 32) + 4;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        if (MaterialClient.applying) {
            return;
        }
        // Options are compared by reference, so any replaced options object triggers one rebuild.
        if (lastOptions != MaterialClient.options) {
            lastOptions = MaterialClient.options;
            rebuild();
        }
    }

    @Override
    public void onClose() {
        ClientBridge.setScreen(minecraft, parent);
    }
}
