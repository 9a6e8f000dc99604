/*
 * Static pass-through methods that send screen, HUD, overlay, chat, toast, render target, camera,
 * sprite, window, lighting, key, message, link and file-opening requests to the Minecraft client
 * objects that own them. No state is held: each method reads one value or forwards one call. Only
 * openUri adds handling of its own, logging a malformed address instead of throwing.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/** The client-only boundary between Simple Schematics and Minecraft's structured render and input APIs. */
public final class ClientBridge {
    /**
     * Only static methods are offered, so there is nothing to construct.
     */
    private ClientBridge() {
    }

    /**
     * May be null, as the annotation allows.
     */
    public static @Nullable Screen screen(Minecraft minecraft) {
        return minecraft.gui.screen();
    }

    /**
     * A null screen is accepted here and passed straight to the gui.
     */
    public static void setScreen(Minecraft minecraft, @Nullable Screen screen) {
        minecraft.gui.setScreen(screen);
    }

    /** The session-only state behind Minecraft's F1 hide. */
    public static boolean hudHidden(Minecraft minecraft) {
        return minecraft.gui.hud.isHidden();
    }

    /** Applies an absolute F1 state, leaving the setting untouched when no transition is needed. */
    public static void hideHud(Minecraft minecraft, boolean hidden) {
        // toggle flips the current state, so it runs only on a mismatch. For example, asking for
        // hidden=true while already hidden does nothing, where an unconditional toggle would show
        // the HUD again.
        if (minecraft.gui.hud.isHidden() != hidden) {
            minecraft.gui.hud.toggle();
        }
    }

    public static @Nullable Overlay overlay(Minecraft minecraft) {
        return minecraft.gui.overlay();
    }

    public static ChatComponent chat(Minecraft minecraft) {
        return minecraft.gui.hud.getChat();
    }

    public static ToastManager toasts(Minecraft minecraft) {
        return minecraft.gui.toastManager();
    }

    public static RenderTarget mainTarget(Minecraft minecraft) {
        return minecraft.gameRenderer.mainRenderTarget();
    }

    public static Camera camera(Minecraft minecraft) {
        return minecraft.gameRenderer.mainCamera();
    }

    public static TextureAtlasSprite blockSprite(Minecraft minecraft, Identifier id) {
        // Looks the sprite up in the block atlas only; ids from other atlases are not searched.
        return minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(id);
    }

    public static long windowHandle(Minecraft minecraft) {
        return minecraft.getWindow().handle();
    }

    public static GameRenderState gameRenderState(GameRenderer renderer) {
        return renderer.gameRenderState();
    }

    public static Lighting lighting(GameRenderer renderer) {
        return renderer.lighting();
    }

    /**
     * Returns the event's keycode, whatever the method name suggests.
     */
    public static int scan(KeyEvent event) {
        return event.keycode();
    }

    public static void message(LocalPlayer player, Component message) {
        player.sendSystemMessage(message);
    }

    public static Screen confirmLink(BooleanConsumer callback, String url, boolean trusted) {
        // URI.create throws IllegalArgumentException on a malformed url, and nothing here catches
        // it, unlike openUri below.
        return new ConfirmLinkScreen(callback, URI.create(url), trusted);
    }

    public static void openUri(String uri) {
        try {
            Blaze3D.openUri(new URI(uri));
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            // The exception is passed after the single placeholder argument, so SLF4J logs it with
            // its stack trace rather than formatting it into the message.
            LoggerFactory.getLogger("Simple Schematics").error("Couldn't open uri '{}'", uri, invalid);
        }
    }

    public static void openPath(Path path) {
        Blaze3D.openPath(path);
    }
}
