/*
 * Form for a capture: a name, two corners, an origin, and fluid and block-entity toggles, with a
 * save button that passes them to CaptureClient.start. While this screen is closed for picking,
 * CaptureClient writes points into its fields through point and corners, and it reports progress
 * through message. The status line shows a hint derived from the current selection or the last
 * message.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.CaptureAccess;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class CaptureScreen extends PortScreen {
    private final Screen parent;
    /**
     * Written by CaptureClient while picking; origin follows first until an origin is picked
     * explicitly.
     */
    BlockPos first, second, origin;
    /**
     * status is the key suffix of the text shown below the buttons.
     */
    private String name = "", status = "hint";
    /**
     * busy is true while a request is working and disables the editing controls.
     */
    private boolean fluids = true, blockEntities, busy, originChosen;

    CaptureScreen(Screen parent) { super(text("title")); this.parent = parent; }
    static Component text(String key, Object... args) { return Component.translatable("norlavio.capture." + key, args); }

    /**
     * Index 0 and 1 set the corners; any other index sets the origin and marks it chosen.
     */
    void point(int index, BlockPos pos) {
        if (index == 0) first = pos.immutable();
        else if (index == 1) second = pos.immutable();
        else { origin = pos.immutable(); originChosen = true; }
        if (!originChosen) origin = first;
    }

    void corners(BlockPos first, BlockPos second) {
        this.first = first.immutable();
        this.second = second.immutable();
        if (!originChosen) origin = this.first;
    }

    /**
     * Rebuilds the widgets at once when this screen is shown, so the controls reflect busy;
     * otherwise the next init does that.
     */
    void message(String key) {
        status = key; busy = key.equals("working");
        if (ClientBridge.screen(minecraft) == this) rebuildWidgets();
    }

    @Override protected void init() {
        // Only hint statuses are recomputed on each init, in this order: invalid box, player out
        // of range, everyone-access hint, plain hint. Messages such as saved or error stay.
        if (status.startsWith("hint")) {
            status = first != null && second != null && !CaptureClient.boxValid() ? "hint_bounds"
                : first != null && second != null && !CaptureClient.inRange() ? "hint_far"
                : SendingClient.capture() == CaptureAccess.EVERYONE ? "hint_everyone" : "hint";
        }
        int left = width / 2 - 155;
        EditBox edit = new EditBox(font, left, 34, 310, 20, text("name"));
        // 48 matches the longest name CaptureFiles.valid accepts.
        edit.setMaxLength(48); edit.setHint(text("name")); edit.setValue(name);
        edit.setResponder(value -> name = value); addRenderableWidget(edit); edit.setEditable(!busy);
        // Each point button closes the screen and starts picking its point; i is copied into index
        // for the lambda.
        BlockPos[] points = {first, second, origin};
        for (int i = 0; i < 3; i++) {
            int index = i;
            Component label = text("point" + (i + 1), points[i] == null ? "?" : points[i].toShortString());
            Button button = addRenderableWidget(Button.builder(label, b -> CaptureClient.choose(this, index)).bounds(left, 61 + i * 24, 310, 20).build());
            button.active = !busy;
        }
        Button fluidButton = addRenderableWidget(Button.builder(text("fluids", Component.translatable(fluids ? "options.on" : "options.off")),
            b -> { fluids = !fluids; rebuildWidgets(); }).bounds(left, 135, 100, 20).build());
        fluidButton.active = !busy;
        Button dataButton = addRenderableWidget(Button.builder(text("data_blocks", Component.translatable(blockEntities ? "options.on" : "options.off")),
            b -> { blockEntities = !blockEntities; rebuildWidgets(); }).bounds(left + 105, 135, 100, 20).build());
        dataButton.active = !busy; dataButton.setTooltip(Tooltip.create(text("data_hint")));
        // Save checks the name and all three points again; if any check fails, name_error is shown
        // instead.
        Button save = addRenderableWidget(Button.builder(text("save"), b -> {
            if (CaptureFiles.valid(name) && first != null && second != null && origin != null)
                CaptureClient.start(this, name, first, second, origin, fluids, blockEntities); else message("name_error");
        }).bounds(left, height - 28, 150, 20).build());
        // Save needs both corners and no working request; origin defaults to the first corner.
        save.active = !busy && first != null && second != null;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(left + 160, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(barText(), b -> {
            ClientSettings.controlsBar(!ClientSettings.controlsBar());
            b.setMessage(barText());
        }).tooltip(Tooltip.create(Component.translatable("norlavio.settings.controls_bar_hint")))
            .bounds(left + 210, 135, 100, 20).build());
    }

    private static Component barText() {
        return Component.translatable("norlavio.settings.controls_bar",
            Component.translatable(ClientSettings.controlsBar() ? "options.on" : "options.off"));
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        g.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        List<FormattedCharSequence> lines = font.split(text(status), 310);
        // At most four wrapped status lines are drawn.
        for (int i = 0; i < Math.min(4, lines.size()); i++) g.text(font, lines.get(i), width / 2 - 155, 163 + i * 10, 0xFFFFDFA0);
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Clears CaptureClient state, including a pending request, only if this screen owns it, then
     * returns to the parent screen.
     */
    @Override public void onClose() { CaptureClient.cancel(this); ClientBridge.setScreen(minecraft, parent); }
}
