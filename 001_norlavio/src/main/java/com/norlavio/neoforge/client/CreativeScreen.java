/*
 * Builds a paste-options screen whose four toggle buttons flip static flags on CreativeClient and
 * relabel themselves, next to paste, undo, back and history buttons. The screen keeps no option
 * state of its own: each label is rebuilt from CreativeClient's flags, and method_25393 recomputes
 * every button's active state from the player, CreativeClient.busy(), MaterialClient.applying and
 * PreviewClient.schematic. Closing opens a SettingsScreen when a schematic is loaded and otherwise
 * no screen. Rendering draws the title, CreativeClient.status wrapped to 310 pixels, and a limits
 * note cut off above the bottom button row.
 */
package com.norlavio.neoforge.client;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

final class CreativeScreen extends PortScreen {
    /**
     * Buttons are kept in fields so method_25393 can switch their active state after init.
     */
    private class_4185 paste;
    private class_4185 undo;
    private class_4185 air;
    private class_4185 entities;
    private class_4185 contents;
    private class_4185 mobs;

    CreativeScreen() {
        super(class_2561.method_43471("norlavio.paste.title"));
    }

    @Override
    protected void method_25426() {
        // Centres a 310-pixel column; with a width of 480, left is 85 and the column spans 85 to
        // 395.
        int left = field_22789 / 2 - 155;
        int y = 45;
        // Each toggle flips its flag before relabelling because the text method reads the flag; in
        // the other order the label would show the old value.
        air = method_37063(class_4185.method_46430(airText(), button -> {
            CreativeClient.includeAir = !CreativeClient.includeAir;
            button.method_25355(airText());
        }).method_46434(left, y, 310, 20).method_46431());
        entities = method_37063(class_4185.method_46430(entityText(), button -> {
            CreativeClient.omitEntities = !CreativeClient.omitEntities;
            button.method_25355(entityText());
        }).method_46434(left, y + 25, 310, 20).method_46431());
        contents = method_37063(class_4185.method_46430(contentsText(), button -> {
            CreativeClient.copyContents = !CreativeClient.copyContents;
            button.method_25355(contentsText());
        }).method_46434(left, y + 50, 310, 20).method_46431());
        mobs = method_37063(class_4185.method_46430(mobText(), button -> {
            CreativeClient.includeMobs = !CreativeClient.includeMobs;
            button.method_25355(mobText());
        }).method_46434(left, y + 75, 310, 20).method_46431());
        // Paste and undo split the 310-pixel row into two 150-pixel buttons with a 10-pixel gap,
        // the second starting at left + 160.
        paste = method_37063(IconButton.builder(IconButton.Icon.PASTE,
                        class_2561.method_43471("norlavio.paste.action"), button -> CreativeClient.paste())
                .bounds(left, y + 105, 150, 20).build());
        undo = method_37063(IconButton.builder(IconButton.Icon.UNDO,
                        class_2561.method_43471("norlavio.paste.undo"), button -> CreativeClient.undo())
                .bounds(left + 160, y + 105, 150, 20).build());
        // Back (100 wide at left + 210) and history (200 wide at left) share a row 28 pixels above
        // the bottom, again ending at left + 310.
        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43471("gui.back"), button -> method_25419())
                .bounds(left + 210, field_22790 - 28, 100, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.HISTORY, HistoryScreen.text("title"),
                        button -> ClientBridge.setScreen(field_22787, new HistoryScreen(this)))
                .bounds(left, field_22790 - 28, 200, 20).build());
        // Runs the active-state update once so the buttons start correctly; every field it reads
        // was assigned above.
        method_25393();
    }

    private class_2561 airText() {
        // Each label is a translation with "options.on" or "options.off" filled in from the
        // current flag.
        return class_2561.method_43469("norlavio.paste.include_air",
                class_2561.method_43471(CreativeClient.includeAir ? "options.on" : "options.off"));
    }

    private class_2561 entityText() {
        return class_2561.method_43469("norlavio.paste.omit_entities",
                class_2561.method_43471(CreativeClient.omitEntities ? "options.on" : "options.off"));
    }

    private class_2561 contentsText() {
        return class_2561.method_43469("norlavio.paste.copy_contents",
                class_2561.method_43471(CreativeClient.copyContents ? "options.on" : "options.off"));
    }

    private class_2561 mobText() {
        return class_2561.method_43469("norlavio.paste.include_mobs",
                class_2561.method_43471(CreativeClient.includeMobs ? "options.on" : "options.off"));
    }

    @Override
    public void method_25393() {
        // Every button needs a player for which method_68878 returns true, and no CreativeClient
        // operation may be running.
        boolean creative = field_22787.field_1724 != null && field_22787.field_1724.method_68878()
                && !CreativeClient.busy();
        // Paste also needs no material application in progress and a loaded preview schematic.
        paste.field_22763 = creative && !MaterialClient.applying && PreviewClient.schematic != null;
        // The gate runs after the base state is set, so whatever it changes on paste is not
        // overwritten in this call.
        SendingClient.gate(paste);
        undo.field_22763 = creative;
        air.field_22763 = creative;
        entities.field_22763 = creative;
        contents.field_22763 = creative;
        // The mobs toggle stays disabled while entities are omitted.
        mobs.field_22763 = creative && !CreativeClient.omitEntities;
    }

    @Override
    public void method_25419() {
        ClientBridge.setScreen(field_22787, PreviewClient.schematic == null ? null : new SettingsScreen());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
        // Status lines start at y 180, 10 pixels apart, with an extra 10-pixel gap before the
        // limits text.
        int y = 180;
        for (var line : field_22793.method_1728(CreativeClient.status, 310)) {
            graphics.method_35720(field_22793, line, field_22789 / 2 - 155, y, 0xFFFFD084);
            y += 10;
        }
        y += 10;
        for (var line : field_22793.method_1728(class_2561.method_43471("norlavio.paste.limits"), 310)) {
            // Stops once y passes 40 pixels above the bottom so the text stays clear of the row at
            // height - 28; with a height of 240, drawing stops past y 200.
            if (y > field_22790 - 40) break;
            graphics.method_35720(field_22793, line, field_22789 / 2 - 155, y, 0xFFCFD6C6);
            y += 10;
        }
    }
}
