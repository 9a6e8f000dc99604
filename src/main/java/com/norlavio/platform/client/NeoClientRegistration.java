/*
 * Connects the preview client to NeoForge's client events. The constructor installs the V-Lib
 * client services on the mod bus, then passes this object to PreviewClient.initialize, and the
 * four overrides attach that code's callbacks to events. Scroll and interaction handlers get a
 * fresh wrapper for each event, and the event is canceled when the handler marks that wrapper.
 * World rendering is split into one prepare step and four render-stage listeners that drive
 * PreviewGpu through each frame.
 */
package com.norlavio.platform.client;

import com.norlavio.neoforge.client.PreviewClient;
import com.norlavio.neoforge.client.PreviewGpu;
import com.norlavio.vlib.neoforge.client.VNeoForgeClient;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side registrations on NeoForge: reload listener, input hooks and the preview's
 * world-render stages.
 */
@Mod(value = "norlavio", dist = Dist.CLIENT)
public final class NeoClientRegistration implements ClientRegistration {
  private final IEventBus bus;

  public NeoClientRegistration(IEventBus bus, ModContainer container) {
    this.bus = bus;
    // VNeoForgeClient has to be installed from the mod's constructor, before its one-shot key
    // mapping and client setup events fire, or its first-tick check treats the install as late; it
    // runs here before PreviewClient.initialize.
    VNeoForgeClient.install(bus, container);
    PreviewClient.initialize(this);
  }

  @Override
  public void reload(Runnable task) {
    // The reload listener is added on the mod bus under the id norlavio:preview, and the task runs
    // on each client resource reload.
    bus.addListener(
        (AddClientReloadListenersEvent event) ->
            event.addListener(
                Identifier.fromNamespaceAndPath("norlavio", "preview"),
                (ResourceManagerReloadListener) (manager) -> task.run()));
  }

  @Override
  public void scroll(Consumer<Scroll> handler) {
    NeoForge.EVENT_BUS.addListener(
        (InputEvent.MouseScrollingEvent event) -> {
          // The Scroll carries only the vertical delta. If the handler cancels it, the NeoForge
          // event is canceled as well, and the game's own scroll handling does not run.
          var scroll = new Scroll(event.getScrollDeltaY());
          handler.accept(scroll);
          if (scroll.isCanceled()) event.setCanceled(true);
        });
  }

  @Override
  public void interact(Consumer<Interaction> handler) {
    NeoForge.EVENT_BUS.addListener(
        (InputEvent.InteractionKeyMappingTriggered event) -> {
          var interaction =
              new Interaction(
                  event.isUseItem());
          handler.accept(interaction);
          if (interaction.isCanceled()) {
            event.setCanceled(true);
            // The swing choice is applied only when the interaction was canceled; otherwise the
            // event keeps its default swing behavior.
            event.setSwingHand(interaction.shouldSwingHand());
          }
        });
  }

  @Override
  public void world(Consumer<WorldRenderFrame> draw) {
    NeoForge.EVENT_BUS.addListener(
        (PrepareRenderBuffersEvent event) -> {
          // The transparency mode is read once per frame, before drawing, so the later stages of
          // PreviewGpu use the setting that was in effect for that frame.
          PreviewGpu.improvedTransparency =
              Minecraft.getInstance().gameRenderer.useImprovedTransparency();
          draw.accept(
              new WorldRenderFrame(
                  event.getLevelRenderState(),
                  Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)));
        });
    // Preview lines are drawn after solid features.
    NeoForge.EVENT_BUS.addListener(
        (RenderLevelStageEvent.AfterSolidFeatures event) ->
            PreviewGpu.executeLines(event.getRenderPass()));
    // Opaque preview geometry is drawn after opaque blocks with no OIT stage. Translucent geometry
    // is drawn after translucent blocks with the event's OIT stage, and endFrame runs after
    // translucent features as the last of these stages.
    NeoForge.EVENT_BUS.addListener(
        (RenderLevelStageEvent.AfterOpaqueBlocks event) ->
            PreviewGpu.execute(event.getRenderPass(), null));
    NeoForge.EVENT_BUS.addListener(
        (RenderLevelStageEvent.AfterTranslucentBlocks event) ->
            PreviewGpu.execute(event.getRenderPass(), event.getOitStage()));
    NeoForge.EVENT_BUS.addListener(
        (RenderLevelStageEvent.AfterTranslucentFeatures event) -> PreviewGpu.endFrame());
  }
}
