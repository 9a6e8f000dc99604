/*
 * Connects each VClient client call to Fabric by registering the given action with a Fabric event
 * or registry, except clientSetup, which runs at once, configScreen, which registers nothing, and
 * modifierActive, which answers true. install hands a new instance to VClient.install, which
 * throws if a loader is already installed. Leaving a world is tracked by WorldLeave, whose one
 * joined field is shared by four listeners so that its action fires once per world left.
 */
package com.norlavio.vlib.fabric.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.context.CommandContext;
import com.norlavio.vlib.client.ClientCommandTree;
import com.norlavio.vlib.client.VClient;
import com.norlavio.vlib.client.VersionBridge;
import com.norlavio.vlib.client.WorldFrame;

import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * The loader's side of {@link VClient}, on Fabric.
 */
public final class VFabricClient implements VClient.ClientServices {

    private VFabricClient() {}

    /** Installs this loader. Called from the mod's client entrypoint. */
    public static void install() {
        // VClient.install throws on a second call, so this must run once, from the client
        // entrypoint.
        VClient.install(new VFabricClient());
    }

    @Override
    public void clientSetup(Runnable action) {
        // No setup event to wait for: the action runs at once.
        action.run();
    }

    @Override
    public void clientTick(VClient.Phase phase, Runnable action) {
        if (phase == VClient.Phase.START) {
            // Every call adds another listener, so registering the same action twice runs it twice
            // per tick.
            ClientTickEvents.START_CLIENT_TICK.register(minecraft -> action.run());
        } else {
            ClientTickEvents.END_CLIENT_TICK.register(minecraft -> action.run());
        }
    }

    @Override
    public void keyMapping(VClient.Key key) {
        Minecraft minecraft = Minecraft.getInstance();
        // Options already existing marks key registration as too late; key.make() then builds the
        // mapping from the factory, and until this line runs, Key.get throws.
        if (minecraft != null && minecraft.options != null) {
            throw new IllegalStateException("VClient.keyMapping was called after the game's options were built: register key mappings from the mod's client entrypoint");
        }
        KeyMappingHelper.registerKeyMapping(key.make());
    }

    @Override
    public InputConstants.Key boundKey(KeyMapping key) {
        return KeyMappingHelper.getBoundKeyOf(key);
    }

    @Override
    public boolean modifierActive(KeyMapping key) {
        // Always true on Fabric.
        return true;
    }

    @Override
    public void hud(Identifier id, VClient.HudLayer layer) {
        // addLast places this layer after any layer already added, so it renders after them.
        HudElementRegistry.addLast(id, (graphics, delta) -> {
            // The layer is skipped entirely while VersionBridge reports the HUD hidden.
            if (!VersionBridge.hudHidden()) {
                layer.render(graphics, delta.getGameTimeDeltaPartialTick(false));
            }
        });
    }

    @Override
    public void renderWorld(Consumer<WorldFrame> renderer) {
        // The camera comes from VersionBridge and the partial tick from the client's delta
        // tracker, not from the render context.
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(context -> {
            renderer.accept(new WorldFrame(
                    context.poseStack(),
                    VersionBridge.camera(),
                    Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)));
        });
    }

    @Override
    public void clientCommands(ClientCommandTree tree) {
        // The tree is built again each time the callback fires, with position answering its
        // coordinate questions.
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registries) -> dispatcher.register(tree.build(VFabricClient::position)));
    }

    @Override
    public void configScreen(Function<Screen, Screen> factory) {
        // Nothing to register on Fabric.
    }

    @Override
    public void disconnect(Runnable action) {
        new WorldLeave(action).register();
    }

    /**
     * Runs the action once per left world, watching the join, the disconnect,
     * every client tick and the game stopping.
     */
    private static final class WorldLeave {
        private final Runnable action;
        /**
         * The connection currently counted as joined; null means no world, which stops left from
         * firing twice for one world.
         */
        private ClientPacketListener joined;

        WorldLeave(Runnable action) {
            this.action = action;
        }

        void register() {
            ClientPlayConnectionEvents.JOIN.register((handler, sender, minecraft) -> {
                // For example, joining A and then B without A's disconnect runs the action once
                // for A, then joined becomes B.
                if (joined != null && joined != handler) {
                    // a new connection arriving while one is joined means the
                    // old one was left without its disconnect firing
                    left();
                }
                joined = handler;
            });
            ClientPlayConnectionEvents.DISCONNECT.register((handler, minecraft) -> {
                // A disconnect reported off the client thread is ignored here; the end-of-tick
                // check runs left once getConnection no longer returns the joined connection.
                if (minecraft.isSameThread() && handler == joined) {
                    left();
                }
            });
            ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
                if (joined != null && minecraft.getConnection() != joined) {
                    left();
                }
            });
            // The world is left when the game stops too.
            ClientLifecycleEvents.CLIENT_STOPPING.register(minecraft -> {
                // Without this check, stopping the game from the title screen would run the action
                // with no world joined.
                if (joined != null) {
                    left();
                }
            });
        }

        private void left() {
            // Cleared before the action runs, so the other listeners see no joined world and do
            // not fire again for the same leave.
            joined = null;
            action.run();
        }
    }

    /** The position a coordinates argument names, resolved against the player. */
    private static Vec3 position(CommandContext<FabricClientCommandSource> context, String argument) {
        // Relative coordinates such as ~ ~1 ~ resolve against the source VersionBridge builds from
        // the client player.
        CommandSourceStack source = VersionBridge.positionSource(context.getSource().getPlayer());
        return context.getArgument(argument, Coordinates.class).getPosition(source);
    }
}
