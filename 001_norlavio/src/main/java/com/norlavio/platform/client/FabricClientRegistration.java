/*
 * Connects the ClientRegistration hooks to Fabric. reload callbacks run from a resource reload
 * listener, and world callbacks run from the after-translucent world render event. Scroll and use
 * callbacks sit in two static slots, which mixins reach through onScroll and onUse. Each setter
 * replaces the previous handler rather than adding another, and the no-op defaults leave every
 * event uncanceled until a handler is set.
 */
package com.norlavio.platform.client;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

/**
 * Client-event wiring on Fabric. Scroll and right-click arrive through mixins, which hand them to
 * the callbacks registered here.
 */
public final class FabricClientRegistration implements ClientRegistration {

    /**
     * Static so that the mixin entry points below can reach them without an instance.
     */
    private static Consumer<Scroll> scrolling = ignored -> {};
    private static Consumer<Interaction> interacting = ignored -> {};

    @Override
    public void reload(Runnable callback) {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return class_2960.method_60654("norlavio:preview");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        callback.run();
                    }
                });
    }

    @Override
    public void scroll(Consumer<Scroll> scrolled) {
        scrolling = scrolled;
    }

    @Override
    public void interact(Consumer<Interaction> interaction) {
        interacting = interaction;
    }

    @Override
    public void world(Consumer<WorldRenderFrame> render) {
        // Builds a new WorldRenderFrame for each event from the Fabric context's camera, frustum
        // and tick counter.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> render.accept(
                new WorldRenderFrame(context.camera(), context.frustum(),
                        context.tickCounter().method_60637(false))));
    }

    /** Offered by the {@code MouseHandler} mixin; true when a handler canceled the scroll. */
    public static boolean onScroll(double delta) {
        Scroll event = new Scroll(delta);
        scrolling.accept(event);
        // The handler cancels through the event it was given, so the flag is only read after
        // accept returns.
        return event.isCanceled();
    }

    /** Offered on a right-click use; true cancels the vanilla use. */
    public static boolean onUse() {
        Interaction event = new Interaction(true);
        interacting.accept(event);
        return event.isCanceled();
    }
}
