// Stand-in for Minecraft's ConfirmScreen (the game cannot be had here).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks a yes or no question; the answer goes to the callback (Escape answers no). */
public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addButtons(height / 6 + 96);
    }

    protected void addButtons(int y) {
        addRenderableWidget(Button.builder(Component.translatable("gui.yes"), button -> callback.accept(true))
                .bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.no"), button -> callback.accept(false))
                .bounds(width / 2 + 5, y, 150, 20).build());
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        graphics.textWithWordWrap(font, message, width / 2 - 150, 90, 300, 0xFFFFFFFF);
    }
}
