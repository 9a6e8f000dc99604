/*
 * Lets the player choose which of 36 inventory slot indexes are protected, shown as a 9-by-4 grid
 * of toggle buttons over the player's own items. Each press copies the protected-slot set from
 * MaterialClient.options and flips one slot. It then stores new options through
 * MaterialClient.setOptions and rebuilds the buttons so their crosses match. Rendering repeats the
 * button layout maths to draw each slot's item, a cross on protected slots and the slot's 1-based
 * number. The done button returns to the parent screen.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;

import java.util.HashSet;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

final class ProtectedSlotsScreen extends class_437 {
    private final class_437 parent;

    ProtectedSlotsScreen(class_437 parent) {
        super(class_2561.method_43471("norlavio.material.slots"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // columns is the pixel width of one grid cell, not a count of columns, capped at 36. A
        // 320-wide screen gives (320 - 24) / 9 = 32, and startX centres the nine cells at (320 -
        // 288) / 2 = 16.
        int columns = Math.min(36, (this.field_22789 - 24) / 9);
        int startX = (this.field_22789 - columns * 9) / 2;
        // The grid starts at least 84 pixels down, below the title and hint lines. On a 240-high
        // screen, 240 / 2 - 66 = 54, so 84 is used.
        int startY = Math.max(84, this.field_22790 / 2 - 66);
        for (int slot = 0; slot < 36; slot++) {
            // A per-iteration copy of the loop index, because the lambda below can only capture an
            // effectively final variable.
            int current = slot;
            boolean protectedSlot = MaterialClient.options.protectedSlots().contains(current);
            this.method_37063(class_4185.method_46430(class_2561.method_43470(protectedSlot ? "\u00d7" : ""), ignored -> {
                MaterialOptions old = MaterialClient.options;
                HashSet<Integer> slots = new HashSet<>(old.protectedSlots());
                // Toggle the slot: remove it if it was already protected
                if (!slots.add(current)) slots.remove(current);
                // Only the slot set changes here. Mode, excluded and sides are carried over from
                // the old options unchanged.
                MaterialClient.setOptions(old.sources(old.mode(), slots, old.excluded(), old.sides()));
                // The rebuild re-reads MaterialClient.options, so this button's label gains or
                // loses its cross.
                this.method_41843();
            }).method_46434(startX + slot % 9 * columns, startY + slot / 9 * 32, columns - 4, 28).method_46431());
        }
        this.method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"), ignored -> this.method_25419())
                .bounds(this.field_22789 / 2 - 50, this.field_22790 - 30, 100, 20).build());
    }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25419() { this.field_22787.method_1507(this.parent); }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        this.method_25420(g);
        super.method_25394(g, mouseX, mouseY, partialTick);
        g.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xffffff);
        int y = 40;
        for (class_5481 line : this.field_22793.method_1728(class_2561.method_43471("norlavio.material.slot_hint"), this.field_22789 - 32)) {
            g.method_35720(this.field_22793, line, (this.field_22789 - this.field_22793.method_30880(line)) / 2, y, 0xdce6ce);
            y += 11;
        }
        // This must stay identical to the layout in the button-building method, or items and marks
        // drift off their buttons. On a 320-wide screen, slot 10 lands at x = 16 + 1 * 32 = 48, in
        // row 1.
        int columns = Math.min(36, (this.field_22789 - 24) / 9);
        int startX = (this.field_22789 - columns * 9) / 2;
        int startY = Math.max(84, this.field_22790 / 2 - 66);
        for (int slot = 0; slot < 36; slot++) {
            int x = startX + slot % 9 * columns;
            int slotY = startY + slot / 9 * 32;
            // Draws whatever item sits at this index of the player's inventory, inset inside the
            // cell.
            g.method_51427(this.field_22787.field_1724.method_31548().method_5438(slot), x + 3, slotY + 4);
            if (MaterialClient.options.protectedSlots().contains(slot)) {
                g.method_25303(this.field_22793, "\u00d7", x + columns - 12, slotY + 3, 0xff9966);
            }
            // The number is 1-based and right-aligned in the cell, and it turns orange when the
            // slot is protected.
            g.method_25303(this.field_22793, Integer.toString(slot + 1),
                    x + columns - 6 - this.field_22793.method_1727(Integer.toString(slot + 1)), slotY + 17,
                    MaterialClient.options.protectedSlots().contains(slot) ? 0xff9966 : 0xffffff);
        }
    }
}
