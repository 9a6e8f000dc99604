// Stand-in for Minecraft's ConfirmLinkScreen (the game cannot be had here).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.net.URI;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks before a link is opened; besides open and cancel, it can copy the link to the clipboard. */
public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;

    public ConfirmLinkScreen(BooleanConsumer callback, URI uri, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"),
                Component.literal(uri.toString()));
        this.url = uri.toString();
    }

    @Override
    protected void addButtons(int y) {
        addRenderableWidget(Button.builder(Component.translatable("chat.link.open"), button -> callback.accept(true))
                .bounds(width / 2 - 154, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("chat.copy"), button -> {
            minecraft.keyboardHandler.setClipboard(url);
            callback.accept(false);
        }).bounds(width / 2 - 50, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> callback.accept(false))
                .bounds(width / 2 + 54, y, 100, 20).build());
    }
}
