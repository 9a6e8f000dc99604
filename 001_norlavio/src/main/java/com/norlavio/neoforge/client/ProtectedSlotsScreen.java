package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;

import java.util.HashSet;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

final class ProtectedSlotsScreen extends PortScreen {
    private final class_437 parent;

    ProtectedSlotsScreen(class_437 parent) {
        super(class_2561.method_43471("norlavio.material.slots"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int step = Math.min(36, (this.field_22789 - 24) / 9);
        int left = (this.field_22789 - step * 9) / 2;
        int top = Math.max(84, this.field_22790 / 2 - 66);

        for (int i = 0; i < 36; i++) {
            int slot = i;
            boolean protectedSlot = MaterialClient.options.protectedSlots().contains(i);
            this.method_37063(class_4185.method_46430(class_2561.method_43470(protectedSlot ? "×" : ""), button -> {
                        MaterialOptions options = MaterialClient.options;
                        var slots = new HashSet<Integer>(options.protectedSlots());
                        if (!slots.add(slot)) {
                            slots.remove(slot);
                        }
                        MaterialClient.setOptions(options.sources(options.mode(), slots,
                                options.excluded(), options.sides()));
                        method_41843();
                    })
                    .method_46434(left + (i % 9) * step, top + (i / 9) * 32, step - 4, 28)
                    .method_46431());
        }

        this.method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"),
                        button -> method_25419())
                .bounds(this.field_22789 / 2 - 50, this.field_22790 - 30, 100, 20)
                .build());
    }

    @Override
    public void method_25394(class_332 gui, int x, int y, float tick) {
        super.method_25394(gui, x, y, tick);
        gui.method_27534(this.field_22793, this.field_22785,
                this.field_22789 / 2, 20, 0xFFFFFFFF);
        int hintY = 40;
        for (class_5481 line : this.field_22793.method_1728(
                class_2561.method_43471("norlavio.material.slot_hint"), this.field_22789 - 32)) {
            gui.method_35720(this.field_22793, line,
                    (this.field_22789 - this.field_22793.method_30880(line)) / 2, hintY, 0xFFDCE6CE);
            hintY += 11;
        }

        int step = Math.min(36, (this.field_22789 - 24) / 9);
        int left = (this.field_22789 - step * 9) / 2;
        int top = Math.max(84, this.field_22790 / 2 - 66);
        for (int i = 0; i < 36; i++) {
            int sx = left + (i % 9) * step;
            int sy = top + (i / 9) * 32;
            gui.method_51427(this.field_22787.field_1724.method_31548().method_5438(i),
                    sx + 3, sy + 4);
            if (MaterialClient.options.protectedSlots().contains(i)) {
                gui.method_25303(this.field_22793, "×",
                        sx + step - 12, sy + 3, 0xFFFF9966);
            }
            gui.method_25303(this.field_22793, Integer.toString(i + 1),
                    sx + step - 6 - this.field_22793.method_1727(Integer.toString(i + 1)),
                    sy + 17,
                    MaterialClient.options.protectedSlots().contains(i) ? 0xFFFF9966 : 0xFFFFFFFF);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        ClientBridge.setScreen(this.field_22787, parent);
    }
}
