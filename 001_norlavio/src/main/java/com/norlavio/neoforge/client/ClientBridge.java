/*
 * Thin forwarders that each wrap a single call or field access on the Minecraft client, its
 * options, or screen utilities, giving the mod one place for this client-only API. None of them
 * keep state of their own.
 */
package com.norlavio.neoforge.client;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.nio.file.Path;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_374;
import net.minecraft.class_407;
import net.minecraft.class_4071;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;

/** The client-only surface of Minecraft. */
public final class ClientBridge {
    private ClientBridge() {
    }

    public static @Nullable class_437 screen(class_310 minecraft) {
        return minecraft.field_1755;
    }

    /**
     * Passing null closes the current screen, which is how CaptureClient.choose hands input back
     * to the world.
     */
    public static void setScreen(class_310 minecraft, @Nullable class_437 screen) {
        minecraft.method_1507(screen);
    }

    public static boolean hudHidden(class_310 minecraft) {
        return minecraft.field_1690.field_1842;
    }

    public static void hideHud(class_310 minecraft, boolean hidden) {
        // This writes the shared game option directly, so the change affects the HUD everywhere,
        // not just for this mod.
        minecraft.field_1690.field_1842 = hidden;
    }

    public static @Nullable class_4071 overlay(class_310 minecraft) {
        return minecraft.method_18506();
    }

    public static class_338 chat(class_310 minecraft) {
        return minecraft.field_1705.method_1743();
    }

    public static class_374 toasts(class_310 minecraft) {
        return minecraft.method_1566();
    }

    public static class_276 mainTarget(class_310 minecraft) {
        return minecraft.method_1522();
    }

    public static class_4184 camera(class_310 minecraft) {
        return minecraft.field_1773.method_19418();
    }

    public static void outline(class_332 graphics, int x, int y, int width, int height, int color) {
        graphics.method_49601(x, y, width, height, color);
    }

    public static class_1058 blockSprite(class_310 minecraft, class_2960 id) {
        return minecraft.method_1549(class_1059.field_5275).apply(id);
    }

    public static long windowHandle(class_310 minecraft) {
        return minecraft.method_22683().method_4490();
    }

    public static class_308 lighting(class_757 renderer) {
        return renderer.method_71114();
    }

    public static class_304 key(String name, int keyCode) {
        // Every key made here is filed under the mod's own key category.
        return new class_304(
                name, keyCode, "key.categories.norlavio");
    }

    public static boolean shiftDown() {
        return class_437.method_25442();
    }

    public static boolean controlDown() {
        return class_437.method_25441();
    }

    public static void message(class_746 player, class_2561 message) {
        // Same call as overlayMessage except that the second argument is false.
        player.method_7353(message, false);
    }

    public static void overlayMessage(class_746 player, class_2561 message) {
        // Differs from message only in passing true as the second argument.
        player.method_7353(message, true);
    }

    public static class_437 confirmLink(BooleanConsumer callback, String url, boolean trusted) {
        // The callback, URL and trusted flag are passed straight to the screen's constructor.
        return new class_407(callback, url, trusted);
    }

    public static void openUri(String uri) {
        // The URI string goes to the platform helper from class_156.method_668, unchecked here.
        class_156.method_668().method_670(uri);
    }

    public static void openPath(Path path) {
        class_156.method_668().method_60932(path);
    }
}
