// Stand-in for Fabric API's ClientCommandRegistrationCallback (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandBuildContext;

/** Fired when the client builds its own command tree, on joining a world; callbacks add their commands. */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {

    Event<ClientCommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(ClientCommandRegistrationCallback.class,
            callbacks -> (dispatcher, registryAccess) -> {
                for (ClientCommandRegistrationCallback callback : callbacks) {
                    callback.register(dispatcher, registryAccess);
                }
            });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext registryAccess);
}
