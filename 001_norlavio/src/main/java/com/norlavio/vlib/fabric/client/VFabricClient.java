/*
 * Adapts the VClient service interface to Fabric client hooks: most methods register a callback
 * with a Fabric event or registry, while clientSetup runs its action inline and configScreen does
 * nothing. install hands a single instance to VClient. Key mappings are refused once the game
 * options exist. Leaving a world is tracked by WorldLeave, which remembers the last joined
 * connection handler and clears it before running the action, so each leave is reported once.
 */
package com.norlavio.vlib.fabric.client;

import com.mojang.brigadier.context.CommandContext;
import com.norlavio.vlib.client.ClientCommandTree;
import com.norlavio.vlib.client.VClient;
import com.norlavio.vlib.client.WorldFrame;

import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2267;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_746;

/**
 * Fabric client surface. Key mappings must be registered before the game options exist; a
 * {@link VClient.Key} registered later throws.
 */
public final class VFabricClient implements VClient.ClientServices {

    private VFabricClient() {
    }

    public static void install() {
        VClient.install(new VFabricClient());
    }

    @Override
    public void clientSetup(Runnable runnable) {
        // The action runs inline.
        runnable.run();
    }

    @Override
    public void clientTick(VClient.Phase phase, Runnable runnable) {
        // Each call adds one more listener; START uses the start-of-tick event, and any other
        // phase, null included, falls to the end-of-tick event.
        if (phase == VClient.Phase.START) {
            ClientTickEvents.START_CLIENT_TICK.register(client -> runnable.run());
        } else {
            ClientTickEvents.END_CLIENT_TICK.register(client -> runnable.run());
        }
    }

    @Override
    public void keyMapping(VClient.Key key) {
        class_310 minecraft = class_310.method_1551();
        // Throws only when method_1551() returns a value whose field_1690 is already set; before
        // that, key.make() is handed to KeyBindingHelper.
        if (minecraft != null && minecraft.field_1690 != null) {
            throw new IllegalStateException("VClient.keyMapping was called after the game's options "
                    + "were built: register key mappings from the mod's client entrypoint");
        }
        KeyBindingHelper.registerKeyBinding(key.make());
    }

    @Override
    public class_3675.class_306 boundKey(class_304 mapping) {
        return KeyBindingHelper.getBoundKeyOf(mapping);
    }

    @Override
    public boolean modifierActive(class_304 mapping) {
        // No modifier state is checked; the binding is always treated as active.
        return true;
    }

    @Override
    public void hud(class_2960 id, VClient.HudLayer layer) {
        // Appended after existing HUD elements; the layer is skipped while field_1842 of
        // field_1690 is true, and receives tick.method_60637(false) as its second argument.
        HudElementRegistry.addLast(id, (graphics, tick) -> {
            if (!class_310.method_1551().field_1690.field_1842) {
                layer.render(graphics, tick.method_60637(false));
            }
        });
    }

    @Override
    public void renderWorld(Consumer<WorldFrame> listener) {
        VersionBridge.renderWorld(listener);
    }

    @Override
    public void clientCommands(ClientCommandTree tree) {
        // The tree is rebuilt each time the registration event fires, with position resolving its
        // coordinate arguments.
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> dispatcher.register(tree.build(VFabricClient::position)));
    }

    @Override
    public void configScreen(Function<class_437, class_437> factory) {
        // No config screen is registered; the factory is ignored.
    }

    @Override
    public void disconnect(Runnable action) {
        // Each call creates an independent tracker with its own joined state, so two registrations
        // run both actions on the same leave.
        new WorldLeave(action).register();
    }

    /**
     * Signals that the client left the world: when a different connection is joined, when the
     * connection to an integrated server drops, when the client's current connection changes
     * between ticks, and when the game stops mid-world.
     */
    private static final class WorldLeave {

        private final Runnable action;
        /**
         * Handler from the last JOIN; null before any join and after each left().
         */
        private class_634 joined;

        WorldLeave(Runnable action) {
            this.action = action;
        }

        /** Wires the join and disconnect events, the per-tick poll, and the shutdown hook. */
        void register() {
            ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
                // A repeated JOIN with the same handler is ignored; a different handler first
                // reports leaving the old one.
                if (joined != null && joined != handler) {
                    left();
                }
                joined = handler;
            });
            ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
                // Fires only when method_18854() is true and the handler is the joined one; other
                // cases are left to the tick poll.
                if (client.method_18854() && handler == joined) {
                    left();
                }
            });
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // Example: after joining handler A, if method_1562() returns null or handler B at
                // the end of a tick, left() runs once and joined becomes null, so later ticks stay
                // quiet until the next JOIN.
                if (joined != null && client.method_1562() != joined) {
                    left();
                }
            });
            ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
                if (joined != null) {
                    left();
                }
            });
        }

        private void left() {
            // Cleared before the action runs so the tick poll and shutdown hook cannot report the
            // same connection again.
            joined = null;
            action.run();
        }
    }

    private static class_243 position(CommandContext<FabricClientCommandSource> context, String name) {
        class_746 player = context.getSource().getPlayer();
        // Builds a class_2168 from the player's method_19538 and method_5802 values, name strings
        // and permission level 0, then resolves the named class_2267 argument against it.
        class_2168 source = new class_2168(class_2165.field_17395, player.method_19538(),
                player.method_5802(), null, 0, player.method_5477().getString(),
                player.method_5476(), null, player);
        return context.getArgument(name, class_2267.class).method_9708(source);
    }
}
