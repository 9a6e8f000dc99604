// Stand-in for Minecraft's EntitySelector (the game cannot be had here).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Which players a command names: @s (the source), @p (the nearest), @r (a random one), @a
 * (all), or one player by name or UUID.
 */
public class EntitySelector {
    private final String selector;

    public EntitySelector(String selector) {
        this.selector = selector;
    }

    /** Whether the selector can name more than one player. */
    public boolean allowsMultiple() {
        return selector.equals("@a");
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        return switch (selector) {
            case "@a" -> players;
            case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case "@p" -> players.stream().filter(player -> player.level() == source.getLevel())
                    .min(Comparator.comparingDouble(player -> player.position().distanceToSqr(source.getPosition())))
                    .map(List::of).orElse(List.of());
            case "@r" -> {
                List<ServerPlayer> shuffled = new ArrayList<>(players);
                Collections.shuffle(shuffled);
                yield shuffled.isEmpty() ? List.of() : List.of(shuffled.get(0));
            }
            default -> players.stream().filter(player -> player.getGameProfile().name().equalsIgnoreCase(selector)
                    || player.getUUID().toString().equalsIgnoreCase(selector)).limit(1).toList();
        };
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw new CommandSyntaxException(() -> "No player was found");
        return players.get(0);
    }
}
