/*
 * Implements the client hooks on Fabric events. Keys, reload, end-of-tick, HUD and
 * after-translucent world rendering each forward directly to the given callback. Scroll and use
 * have no Fabric event here, so their listeners are kept in static fields. Other code fires them
 * through onScroll and onUse, which return whether a listener canceled the action.
 */
package com.norlavio.platform.client;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_332;

public final class FabricClientRegistration implements ClientRegistration {
    /**
     * No-op defaults let onScroll and onUse run before any listener is set. Each scroll or
     * interact call replaces the previous listener rather than adding one.
     */
    private static Consumer<ClientRegistration.Scroll> scrolling = event -> { };
    private static Consumer<ClientRegistration.Interaction> interacting = event -> { };

    @Override
    public void keys(List<class_304> bindings) { bindings.forEach(KeyBindingHelper::registerKeyBinding); }

    @Override
    public void reload(Runnable callback) {
        // A synchronous listener that runs the callback on every reload it takes part in. The id
        // below is the name Fabric knows it by.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    public class_2960 getFabricId() {
                        return new class_2960("norlavio:preview");
                    }

                    public void method_14491(class_3300 manager) { callback.run(); }
                });
    }

    @Override
    public void tick(Runnable callback) { ClientTickEvents.END_CLIENT_TICK.register(client -> callback.run()); }

    @Override
    public void scroll(Consumer<ClientRegistration.Scroll> listener) { scrolling = listener; }

    @Override
    public void interact(Consumer<ClientRegistration.Interaction> listener) { interacting = listener; }

    @Override
    public void hud(Consumer<class_332> listener) {
        HudRenderCallback.EVENT.register((graphics, delta) -> listener.accept(graphics));
    }

    @Override
    public void world(Consumer<WorldRenderFrame> listener) {
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            // Frames without a frustum or matrix stack are skipped, so listeners always receive
            // both as non-null.
            if (context.frustum() != null && context.matrixStack() != null) {
                listener.accept(new WorldRenderFrame(context.camera(), context.frustum(), context.matrixStack(),
                        context.matrixStack().method_23760().method_23761(), context.projectionMatrix()));
            }
        });
    }

    /**
     * A fresh event is built on each call, so a cancel never carries over. A true result means the
     * caller should drop the scroll.
     */
    public static boolean onScroll(double delta) {
        ClientRegistration.Scroll event = new ClientRegistration.Scroll(delta);
        scrolling.accept(event);
        return event.isCanceled();
    }

    /**
     * Each call reports a use interaction. Only the canceled flag goes back to the caller.
     */
    public static boolean onUse() {
        ClientRegistration.Interaction event = new ClientRegistration.Interaction(true);
        interacting.accept(event);
        return event.isCanceled();
    }
}
