// Stand-in for Minecraft's EntityArgument (the game cannot be had here).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** An argument naming one player or several: a selector (@s, @p, @r, @a), a name or a UUID. */
public final class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException(() -> "No player was found");
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            text = "@" + reader.readUnquotedString();
            // Only @s, @p, @r and @a are taken here, with no bracketed options after them; the
            // game also parses @e and filters such as [limit=1].
            if (!List.of("@s", "@p", "@r", "@a").contains(text)) {
                reader.setCursor(start);
                throw reader.error("Unknown selector type '" + text + "'");
            }
        } else {
            text = reader.readUnquotedString();
            if (text.isEmpty()) throw reader.error("Invalid name or UUID");
        }
        EntitySelector selector = new EntitySelector(text);
        // With player(), @e gets the unknown selector error here instead of the game's
        // players-only error.
        if (single && selector.allowsMultiple()) {
            reader.setCursor(start);
            throw reader.error("Only one player is allowed, but the provided selector allows more than one");
        }
        return selector;
    }
}
