/*
 * Provides V-Lib's client services by adding listeners to NeoForge's mod bus and game event bus.
 * Key mappings and client setup actions are accepted only while their one-shot events are still
 * ahead. Listeners on RegisterKeyMappingsEvent and FMLClientSetupEvent close each window, and
 * requests check those flags under the instance lock. If install runs after an event has already
 * fired, that window's listener never runs, so the first client tick settles it instead: it marks
 * the window late and fails if a request already got through.
 */
package com.norlavio.vlib.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.norlavio.vlib.client.ClientCommandTree;
import com.norlavio.vlib.client.VClient;
import com.norlavio.vlib.client.VersionBridge;
import com.norlavio.vlib.client.WorldFrame;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * V-Lib's client services on NeoForge's events, installed from the mod's constructor with its
 * mod bus and container.
 *
 * <p>{@code RegisterKeyMappingsEvent} and {@code FMLClientSetupEvent} fire once; a
 * {@code keyMapping} or {@code clientSetup} call after its event has fired is an error, and so is
 * one made when the install itself came after the event.</p>
 */
public final class VNeoForgeClient implements VClient.ClientServices {
  private final IEventBus modBus;
  private final ModContainer container;
  /**
   * The Closed flags become true when their event fires or when checkLateInstall finds the window
   * late. installedLate and clientSetupLate record only the late case, and the Asked flags record
   * that a request passed the checks. Each of these is read and written under this object's lock.
   */
  private boolean keyMappingsClosed;
  private boolean installedLate;
  private boolean keyMappingsAsked;
  private boolean clientSetupClosed;
  private boolean clientSetupLate;
  private boolean clientSetupAsked;
  /**
   * Volatile so the tick listener can read it without taking the lock; once it is true, later
   * ticks skip checkLateInstall.
   */
  private volatile boolean lateInstallSettled;

  private VNeoForgeClient(IEventBus modBus, ModContainer container) {
    this.modBus = modBus;
    this.container = container;
  }

  public static void install(IEventBus modBus, ModContainer container) {
    var client =
        new VNeoForgeClient(
            Objects.requireNonNull(modBus, "modBus"),
            Objects.requireNonNull(container, "container"));
    VClient.install(client);
    // Both window-closing listeners sit on the mod bus. If the event fired before install, they
    // never run, and the flag stays false until the tick check.
    modBus.addListener(
        (RegisterKeyMappingsEvent event) -> {
          synchronized (client) {
            client.keyMappingsClosed = true;
          }
        });
    modBus.addListener(
        (FMLClientSetupEvent event) -> {
          synchronized (client) {
            client.clientSetupClosed = true;
          }
        });
    // At the first client tick, settle whether the one-shot events fired before this install.
    NeoForge.EVENT_BUS.addListener(
        (ClientTickEvent.Post event) -> {
          if (!client.lateInstallSettled) client.checkLateInstall();
        });
  }

  /**
   * Marks the registration windows whose event never reached this client as late, and fails if a
   * key mapping or client setup was requested for one of them. Skipped while the mod loader has
   * errors.
   */
  private synchronized void checkLateInstall() {
    // While the loader has errors, the check returns without settling, so it runs again on the
    // next tick; it raises no error of its own during that time.
    if (ModLoader.hasErrors()) return;
    lateInstallSettled = true;
    // A window still open at the first tick means its event fired before install. For example, an
    // install after RegisterKeyMappingsEvent leaves keyMappingsClosed false, so keysLate is true
    // and both installedLate and keyMappingsClosed get set.
    boolean keysLate = !keyMappingsClosed;
    boolean setupLate = !clientSetupClosed;
    if (keysLate) {
      installedLate = true;
      keyMappingsClosed = true;
    }
    if (setupLate) {
      clientSetupLate = true;
      clientSetupClosed = true;
    }
    // A request made before this tick passed the open-window check, but its listener was added
    // after the event had fired, so it would never have run; that case throws here.
    if (keysLate && keyMappingsAsked)
      throw new IllegalStateException(
          "VClient.keyMapping was called, but NeoForge's RegisterKeyMappingsEvent never reached "
              + container.getModId()
              + ": VNeoForgeClient.install came after the event, so the keys were never registered;"
              + " install it from the mod's constructor");
    if (setupLate && clientSetupAsked)
      throw new IllegalStateException(
          "VClient.clientSetup was called, but NeoForge's FMLClientSetupEvent never reached "
              + container.getModId()
              + ": VNeoForgeClient.install came after the event, so the setup never ran;"
              + " install it from the mod's constructor");
  }

  @Override
  public void clientSetup(Runnable action) {
    synchronized (this) {
      // The late check comes before the closed check because checkLateInstall sets
      // clientSetupClosed too; this order makes a late install get the message that names install.
      if (clientSetupLate)
        throw new IllegalStateException(
            "VClient.clientSetup was called after NeoForge's FMLClientSetupEvent, which fired"
                + " before VNeoForgeClient.install: install it, and call clientSetup, from the"
                + " mod's constructor");
      if (clientSetupClosed)
        throw new IllegalStateException(
            "VClient.clientSetup was called after NeoForge's FMLClientSetupEvent: call it from"
                + " the mod's constructor");
      // Recorded so that a late install found at the first tick fails rather than dropping this
      // action without notice.
      clientSetupAsked = true;
    }
    // The listener is added outside the lock. enqueueWork runs the action on the main thread
    // instead of during the parallel setup stage.
    modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(action));
  }

  @Override
  public void clientTick(VClient.Phase phase, Runnable action) {
    // START maps to ClientTickEvent.Pre, and any other phase maps to Post.
    if (phase == VClient.Phase.START)
      NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) -> action.run());
    else NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> action.run());
  }

  @Override
  public void keyMapping(VClient.Key key) {
    synchronized (this) {
      if (installedLate)
        throw new IllegalStateException(
            "VClient.keyMapping was called after NeoForge's RegisterKeyMappingsEvent, which"
                + " fired before VNeoForgeClient.install: install it, and register key mappings,"
                + " from the mod's constructor");
      if (keyMappingsClosed)
        throw new IllegalStateException(
            "VClient.keyMapping was called after NeoForge's RegisterKeyMappingsEvent: register"
                + " key mappings from the mod's constructor");
      keyMappingsAsked = true;
    }
    // key.make() runs only when the event fires, so the mapping object is built at registration
    // time.
    modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(key.make()));
  }

  @Override
  public InputConstants.Key boundKey(KeyMapping key) {
    return key.getKey();
  }

  @Override
  public boolean modifierActive(KeyMapping key) {
    // The mapping's own conflict context is passed to its modifier, so the result reflects whether
    // that modifier counts as active in that context.
    return key.getKeyModifier().isActive(key.getKeyConflictContext());
  }

  @Override
  public void hud(Identifier id, VClient.HudLayer layer) {
    NeoForge.EVENT_BUS.addListener(
        (RenderGuiEvent.Pre event) -> {
          // The layer is skipped while VersionBridge reports the HUD hidden.
          if (!VersionBridge.hudHidden())
            layer.render(event.getGuiGraphics(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
        });
  }

  @Override
  public void renderWorld(Consumer<WorldFrame> renderer) {
    NeoForge.EVENT_BUS.addListener(
        (RenderLevelStageEvent.AfterSolidFeatures event) -> {
          var minecraft = Minecraft.getInstance();
          // Each frame is built from the event's pose stack, VersionBridge's camera and the
          // game-time partial tick, after solid features have been drawn.
          renderer.accept(
              new WorldFrame(
                  event.getPoseStack(),
                  VersionBridge.camera(),
                  minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
        });
  }

  @Override
  public void clientCommands(ClientCommandTree tree) {
    // The tree is built again for each registration event, with Vec3Argument::getVec3 passed in to
    // read coordinate arguments.
    NeoForge.EVENT_BUS.addListener(
        (RegisterClientCommandsEvent event) ->
            event.getDispatcher().register(tree.build(Vec3Argument::getVec3)));
  }

  @Override
  public void configScreen(Function<Screen, Screen> factory) {
    // The screen factory ignores the mod argument and passes only the parent screen to the given
    // function.
    container.registerExtensionPoint(
        IConfigScreenFactory.class, (mod, parent) -> factory.apply(parent));
  }

  @Override
  public void disconnect(Runnable action) {
    NeoForge.EVENT_BUS.addListener(
        (ClientPlayerNetworkEvent.LoggingOut event) -> {
          // The action runs only when the logout event carries a player; a logout event without
          // one is ignored.
          if (event.getPlayer() != null) action.run();
        });
  }
}
