// Stand-in for Minecraft's TeamArgument (the game cannot be had here).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.scores.PlayerTeam;

/** An argument naming a scoreboard team. */
public final class TeamArgument implements ArgumentType<String> {
    private TeamArgument() {
    }

    public static TeamArgument team() {
        return new TeamArgument();
    }

    public static PlayerTeam getTeam(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String team = context.getArgument(name, String.class);
        PlayerTeam found = context.getSource().getServer().getScoreboard().getPlayerTeam(team);
        if (found == null) throw new CommandSyntaxException(() -> "Unknown team '" + team + "'");
        return found;
    }

    /**
     * No listSuggestions here, so no team names are offered while typing, unlike the game.
     */
    @Override
    public String parse(StringReader reader) {
        return reader.readUnquotedString();
    }
}
