/*
 * Lists the targets of one SchematicRules.Entry as read-only, paged buttons, each labelled with
 * the target id and its translated status. The page is clamped on every rebuild, so it always
 * points at an existing page, or page 0 when there are no targets. The arrow buttons move the page
 * and rebuild. Done returns to the parent screen.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.SchematicRules;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_7919;

final class RuleTargetsScreen extends class_437 {
    private final class_437 parent;
    private final SchematicRules.Entry entry;
    private int page;

    RuleTargetsScreen(class_437 parent, SchematicRules.Entry entry) {
        super(class_2561.method_43471("norlavio.rules.targets"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void method_25426() {
        // Each row takes 24 pixels below the title, with room for the bottom buttons. A height of
        // 240 gives 155 / 24 = 6 rows per page, and at least one row is always allowed.
        int rows = Math.max(1, (this.field_22790 - 85) / 24);
        // With 6 rows and 13 targets the last page is 12 / 6 = 2. With no targets, (0 - 1) / 6
        // truncates to 0.
        this.page = Math.min(this.page, Math.max(0, (this.entry.targets().size() - 1) / rows));
        for (int i = this.page * rows; i < Math.min(this.entry.targets().size(), (this.page + 1) * rows); i++) {
            SchematicRules.Target target = this.entry.targets().get(i);
            // The status key is the enum name lowercased with Locale.ROOT, so the key does not
            // change with the player's system locale.
            class_5250 label = class_2561.method_43470(target.id() + ": ")
                    .method_10852(class_2561.method_43471("norlavio.rules.status." + target.status().name().toLowerCase(Locale.ROOT)));
            // Truncated label on the button, full text in the tooltip
            class_4185 row = this.method_37063(class_4185.method_46430(class_2561.method_43470(
                    this.field_22793.method_27523(label.getString(), this.field_22789 - 32)), ignored -> {})
                    .method_46434(12, 38 + i % rows * 24, this.field_22789 - 24, 20).method_46431());
            row.method_47400(class_7919.method_47407(label));
        }
        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), ignored -> {
                    // Kept from going below 0, although the button is disabled on page 0 anyway.
                    this.page = Math.max(0, this.page - 1);
                    this.method_41843();
                }).method_46434(12, this.field_22790 - 30, 28, 20).method_46431())
                .field_22763 = this.page > 0;
        // Enabled only while targets remain past this page: with 6 rows and 13 targets, page 1
        // allows it (12 < 13) and page 2 does not.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), ignored -> {
                    this.page++;
                    this.method_41843();
                }).method_46434(44, this.field_22790 - 30, 28, 20).method_46431())
                .field_22763 = (this.page + 1) * rows < this.entry.targets().size();
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), ignored -> this.method_25419())
                .method_46434(80, this.field_22790 - 30, this.field_22789 - 92, 20).method_46431());
    }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25419() { this.field_22787.method_1507(this.parent); }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        this.method_25420(g);
        super.method_25394(g, mouseX, mouseY, partialTick);
        g.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xffffff);
    }
}
