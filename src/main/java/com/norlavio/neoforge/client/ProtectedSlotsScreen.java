/*
 * Lets the player mark any of the 36 main inventory slots as protected in MaterialClient's
 * options. Each slot is a toggle button in a 9 by 4 grid; a click flips that slot in a copied set,
 * stores the new options and rebuilds so the labels follow. The render pass draws the player's
 * item in each slot, an orange cross on protected ones and the 1-based slot number, using the same
 * grid layout as init.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;

import java.util.HashSet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ProtectedSlotsScreen extends PortScreen {
    private final Screen parent;

    ProtectedSlotsScreen(Screen parent) {
        super(Component.translatable("norlavio.material.slots"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Cell width is at most 36 and shrinks to fit 9 columns with 12 pixels of margin on each
        // side; at width 300 it is 276 / 9 = 30, giving left (300 - 270) / 2 = 15.
        int step = Math.min(36, (this.width - 24) / 9);
        int left = (this.width - step * 9) / 2;
        // Top is at least 84 to leave room for the wrapped hint drawn from y 40.
        int top = Math.max(84, this.height / 2 - 66);

        for (int i = 0; i < 36; i++) {
            // Captured in a separate local because the lambda needs a value fixed per button.
            int slot = i;
            boolean protectedSlot = MaterialClient.options.protectedSlots().contains(i);
            this.addRenderableWidget(Button.builder(Component.literal(protectedSlot ? "×" : ""), button -> {
                        MaterialOptions options = MaterialClient.options;
                        var slots = new HashSet<Integer>(options.protectedSlots());
                        // add returns false when the slot was already present, so it is removed
                        // instead, which makes the click a toggle.
                        if (!slots.add(slot)) {
                            slots.remove(slot);
                        }
                        // Only the protected slot set changes; mode, excluded and sides are passed
                        // through unchanged.
                        MaterialClient.setOptions(options.sources(options.mode(), slots,
                                options.excluded(), options.sides()));
                        rebuildWidgets();
                    })
                    .bounds(left + (i % 9) * step, top + (i / 9) * 32, step - 4, 28)
                    .build());
        }

        this.addRenderableWidget(IconButton.builder(IconButton.Icon.DONE, Component.translatable("gui.done"),
                        button -> onClose())
                .bounds(this.width / 2 - 50, this.height - 30, 100, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int x, int y, float tick) {
        super.extractRenderState(gui, x, y, tick);
        gui.centeredText(this.font, this.title,
                this.width / 2, 20, 0xFFFFFFFF);
        int hintY = 40;
        for (FormattedCharSequence line : this.font.split(
                Component.translatable("norlavio.material.slot_hint"), this.width - 32)) {
            gui.text(this.font, line,
                    (this.width - this.font.width(line)) / 2, hintY, 0xFFDCE6CE);
            hintY += 11;
        }

        // Must match the grid in init so the items line up with the buttons.
        int step = Math.min(36, (this.width - 24) / 9);
        int left = (this.width - step * 9) / 2;
        int top = Math.max(84, this.height / 2 - 66);
        for (int i = 0; i < 36; i++) {
            int sx = left + (i % 9) * step;
            int sy = top + (i / 9) * 32;
            // Inventory slots 0 to 35 match the buttons in the same order.
            gui.item(this.minecraft.player.getInventory().getItem(i),
                    sx + 3, sy + 4);
            if (MaterialClient.options.protectedSlots().contains(i)) {
                gui.text(this.font, "×",
                        sx + step - 12, sy + 3, 0xFFFF9966);
            }
            gui.text(this.font, Integer.toString(i + 1),
                    sx + step - 6 - this.font.width(Integer.toString(i + 1)),
                    sy + 17,
                    MaterialClient.options.protectedSlots().contains(i) ? 0xFFFF9966 : 0xFFFFFFFF);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        ClientBridge.setScreen(this.minecraft, parent);
    }
}
