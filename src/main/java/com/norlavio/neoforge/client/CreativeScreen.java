/*
 * Screen for creative pasting. Four buttons toggle CreativeClient's paste flags and relabel
 * themselves, two buttons start a paste or an undo, and two more go back or open HistoryScreen.
 * tick re-derives which buttons are usable from the player's game mode and CreativeClient's state.
 * The render pass prints CreativeClient.status above a wrapped limits note.
 */
package com.norlavio.neoforge.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class CreativeScreen extends PortScreen {
    /**
     * These buttons are kept as fields so tick can change their active state.
     */
    private Button paste, undo, air, entities, contents, mobs;

    CreativeScreen() { super(Component.translatable("norlavio.paste.title")); }

    @Override
    protected void init() {
        // Widgets sit in a 310-pixel column centred on the screen. The toggles are spaced 25
        // pixels apart, and the paste and undo pair shares one row below them.
        int left = width / 2 - 155, top = 45;
        air = addRenderableWidget(Button.builder(airText(), b -> { CreativeClient.includeAir = !CreativeClient.includeAir; b.setMessage(airText()); }).bounds(left, top, 310, 20).build());
        entities = addRenderableWidget(Button.builder(entityText(), b -> { CreativeClient.omitEntities = !CreativeClient.omitEntities; b.setMessage(entityText()); }).bounds(left, top + 25, 310, 20).build());
        contents = addRenderableWidget(Button.builder(contentsText(), b -> { CreativeClient.copyContents = !CreativeClient.copyContents; b.setMessage(contentsText()); }).bounds(left, top + 50, 310, 20).build());
        mobs = addRenderableWidget(Button.builder(mobText(), b -> { CreativeClient.includeMobs = !CreativeClient.includeMobs; b.setMessage(mobText()); }).bounds(left, top + 75, 310, 20).build());
        paste = addRenderableWidget(IconButton.builder(IconButton.Icon.PASTE, Component.translatable("norlavio.paste.action"), b -> CreativeClient.paste()).bounds(left, top + 105, 150, 20).build());
        undo = addRenderableWidget(IconButton.builder(IconButton.Icon.UNDO, Component.translatable("norlavio.paste.undo"), b -> CreativeClient.undo()).bounds(left + 160, top + 105, 150, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.translatable("gui.back"), b -> onClose()).bounds(left + 210, height - 28, 100, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.HISTORY, HistoryScreen.text("title"),
                b -> ClientBridge.setScreen(minecraft, new HistoryScreen(this))).bounds(left, height - 28, 200, 20).build());
        // Calling tick here sets the active states as soon as the widgets exist, before the first
        // screen tick.
        tick();
    }

    private Component airText() { return Component.translatable("norlavio.paste.include_air", Component.translatable(CreativeClient.includeAir ? "options.on" : "options.off")); }
    private Component entityText() { return Component.translatable("norlavio.paste.omit_entities", Component.translatable(CreativeClient.omitEntities ? "options.on" : "options.off")); }
    private Component contentsText() { return Component.translatable("norlavio.paste.copy_contents", Component.translatable(CreativeClient.copyContents ? "options.on" : "options.off")); }
    private Component mobText() { return Component.translatable("norlavio.paste.include_mobs", Component.translatable(CreativeClient.includeMobs ? "options.on" : "options.off")); }

    @Override
    public void tick() {
        // Nothing is usable unless the player is in creative and no paste or undo is in flight.
        boolean enabled = minecraft.player != null && minecraft.player.isCreative() && !CreativeClient.busy();
        // Paste also needs a loaded schematic and no material apply running.
        paste.active = enabled && !MaterialClient.applying && PreviewClient.schematic != null;
        SendingClient.gate(paste);
        undo.active = enabled;
        // The mob toggle is also disabled while entities are omitted.
        air.active = enabled; entities.active = enabled; contents.active = enabled; mobs.active = enabled && !CreativeClient.omitEntities;
    }

    /**
     * Returns to SettingsScreen while a schematic is loaded; otherwise it closes back to the game.
     */
    @Override public void onClose() { ClientBridge.setScreen(minecraft, PreviewClient.schematic == null ? null : new SettingsScreen()); }
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partial) {
        super.extractRenderState(gui, mouseX, mouseY, partial);
        gui.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        int y = 180;
        // Status lines start at y 180 in light orange, wrapped to the 310-pixel column.
        for (FormattedCharSequence line : font.split(CreativeClient.status, 310)) { gui.text(font, line, width / 2 - 155, y, 0xFFFFD084); y += 10; }
        y += 10;
        for (FormattedCharSequence line : font.split(Component.translatable("norlavio.paste.limits"), 310)) {
            // Limits lines stop once y passes height minus 40, which keeps them above the bottom
            // buttons at height minus 28. With a height of 240, the last line drawn starts at y
            // 200 or less.
            if (y > height - 40) break;
            gui.text(font, line, width / 2 - 155, y, 0xFFCFD6C6);
            y += 10;
        }
    }
}
