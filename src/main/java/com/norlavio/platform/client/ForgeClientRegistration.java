/*
 * Bridges the platform-neutral ClientRegistration callbacks onto Forge events, wrapping each
 * callback in a listener. Registration-time events (key mappings, reload listeners) go to the
 * injected bus, while tick, input and render listeners go to the global Forge event bus. Scroll
 * and interaction callbacks receive mutable wrappers whose cancel flag is copied back onto the
 * Forge event.
 */
package com.norlavio.platform.client;

import com.norlavio.neoforge.client.PreviewClient;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ForgeClientRegistration implements ClientRegistration {
    private final IEventBus bus;

    /**
     * The bus is assigned before PreviewClient receives this instance, so registration calls made
     * during initialization can already reach it.
     */
    public ForgeClientRegistration(final IEventBus bus) {
        this.bus = bus;
        PreviewClient.initialize(this);
    }

    public void keys(final List<KeyMapping> keys) {
        // Every mapping in the list is registered when the event fires, not when this method is
        // called.
        this.bus.addListener((RegisterKeyMappingsEvent event) -> keys.forEach(event::register));
    }

    @Override
    public void reload(final Runnable callback) {
        this.bus.addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) manager -> callback.run()));
    }

    public void tick(final Runnable callback) {
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            // Client tick events fire at both START and END, so this filter makes the callback run
            // once per tick.
            if (event.phase == TickEvent.Phase.END) {
                callback.run();
            }
        });
    }

    @Override
    public void scroll(final Consumer<Scroll> callback) {
        MinecraftForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent event) -> {
            final Scroll input = new Scroll(event.getScrollDelta());
            callback.accept(input);
            // The callback signals cancellation through the wrapper, and only then is the scroll
            // event cancelled.
            if (input.isCanceled()) {
                event.setCanceled(true);
            }
        });
    }

    @Override
    public void interact(final Consumer<Interaction> callback) {
        MinecraftForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            final Interaction input = new Interaction(event.isUseItem());
            callback.accept(input);
            if (input.isCanceled()) {
                event.setCanceled(true);
                // The swing-hand choice is applied only for cancelled interactions.
                event.setSwingHand(input.shouldSwingHand());
            }
        });
    }

    public void hud(final Consumer<GuiGraphics> callback) {
        MinecraftForge.EVENT_BUS.addListener(
                (RenderGuiEvent.Post event) -> callback.accept(event.getGuiGraphics()));
    }

    @Override
    public void world(final Consumer<WorldRenderFrame> callback) {
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // The render event fires for many stages each frame, so the callback runs only after
            // translucent blocks.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                callback.accept(new WorldRenderFrame(
                        event.getCamera(),
                        event.getFrustum(),
                        event.getPoseStack(),
                        event.getPoseStack().m_85850_().m_252922_(),
                        event.getProjectionMatrix()));
            }
        });
    }
}
