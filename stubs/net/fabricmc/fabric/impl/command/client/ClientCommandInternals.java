// Stand-in for Fabric API's client command runner (Fabric API cannot be had here).
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;

/**
 * The client's own command tree: built when the client joins a world, and tried before a command
 * line goes to the server.
 */
public final class ClientCommandInternals {

    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandInternals() {
    }

    /** Builds the tree afresh: the registration callbacks add their commands to it. */
    public static void build(CommandBuildContext context) {
        CommandDispatcher<FabricClientCommandSource> tree = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(tree, context);
        dispatcher = tree;
    }

    /**
     * Runs {@code command} (without its slash) as the client's player if its first word is a client
     * command, and says whether it was one.
     */
    public static boolean execute(String command) throws CommandSyntaxException {
        String name = command.split(" ", 2)[0];
        if (dispatcher == null || dispatcher.getRoot().getChild(name) == null) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        // Errors reach the caller here; Fabric API catches them and shows the player an error
        // message.
        dispatcher.execute(command, new Source(client, client.player));
        return true;
    }

    private record Source(Minecraft getClient, LocalPlayer getPlayer) implements FabricClientCommandSource {
    }
}
