/*
 * Registers the /norlavio command tree. It has report, unlock and lock for scoreboard teams, FTB
 * teams or selected players, and unlocks, which lists one player's locks. Every branch except
 * report needs gamemaster permission. The three unlock and lock targets turn their target into
 * holder strings and pass them to apply, which runs BlueprintLockService.change once per holder.
 * apply then reports a single outcome from the combined results. No snapshot is sent here, so
 * players get the new lists from the service's next tick pass.
 */
package com.norlavio.neoforge.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.norlavio.core.locks.BlueprintIds;
import com.norlavio.core.locks.BlueprintLocks;
import com.norlavio.core.locks.UnlockGrants;

import java.net.URI;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.TeamArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.scores.PlayerTeam;

public final class BlueprintCommands {
    static final String ISSUES_URL = "https://tracker.example/issues";

    private BlueprintCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("norlavio")
                .then(Commands.literal("report")
                        .executes(BlueprintCommands::report))
                .then(change("unlock", true))
                .then(change("lock", false))
                .then(Commands.literal("unlocks")
                        .requires(BlueprintCommands::operator)
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(BlueprintCommands::list))));
    }

    /**
     * Each target branch ends in the greedy id argument, which must stay last because it takes the
     * rest of the input.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> change(String name, boolean unlock) {
        return Commands.literal(name)
                .requires(BlueprintCommands::operator)
                .then(Commands.literal("team")
                        .then(Commands.argument("team", TeamArgument.team())
                                .then(id().executes(c -> {
                                    PlayerTeam team = TeamArgument.getTeam(c, "team");
                                    String holder = UnlockGrants.team(team.getName());
                                    // A team name may not form a valid holder string; it is
                                    // rejected here before anything reaches the service.
                                    if (!UnlockGrants.validHolder(holder)) {
                                        c.getSource().sendFailure(text("team_name", team.getName()));
                                        return 0;
                                    }
                                    return apply(c, unlock, List.of(holder), Component.literal(team.getName()));
                                }))))
                .then(Commands.literal("ftbteam")
                        .requires(source -> FtbTeams.available())
                        .then(Commands.argument("team", StringArgumentType.string())
                                .then(id().executes(c -> {
                                    String teamName = StringArgumentType.getString(c, "team");
                                    Optional<UUID> id = FtbTeams.byName(teamName);
                                    if (id.isEmpty()) {
                                        c.getSource().sendFailure(text("ftb_missing", teamName));
                                        return 0;
                                    }
                                    return apply(c, unlock, List.of(UnlockGrants.ftb(id.get())), Component.literal(teamName));
                                }))))
                .then(Commands.argument("players", EntityArgument.players())
                        .then(id().executes(c -> {
                            Collection<ServerPlayer> players = EntityArgument.getPlayers(c, "players");
                            List<String> holders = players.stream()
                                    .map(p -> UnlockGrants.player(p.getUUID()))
                                    .toList();
                            // One player is named by display name; several are shown as a count.
                            return apply(c, unlock, holders, players.size() == 1
                                    ? players.iterator().next().getDisplayName()
                                    : text("players", players.size()));
                        })));
    }

    private static boolean operator(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static int report(CommandContext<CommandSourceStack> c) {
        MutableComponent link = Component.literal(ISSUES_URL)
                .withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(ISSUES_URL))));
        c.getSource().sendSuccess(() -> Component.translatable("norlavio.report", link), false);
        return 1;
    }

    private static ArgumentBuilder<CommandSourceStack, ?> id() {
        return Commands.argument("id", StringArgumentType.greedyString());
    }

    /**
     * Returns the number of holders actually changed, or 0 when the id is invalid, the file is
     * unreadable or nothing changed.
     */
    private static int apply(CommandContext<CommandSourceStack> c, boolean unlock, List<String> holders, Component who) {
        String raw = StringArgumentType.getString(c, "id");
        String pattern = BlueprintIds.pattern(raw);
        if (pattern == null) {
            c.getSource().sendFailure(text("invalid_id", raw));
            return 0;
        }
        BlueprintLockService service = BlueprintLockService.get(c.getSource().getServer());
        int changed = 0;
        EnumSet<BlueprintLockService.Result> results = EnumSet.noneOf(BlueprintLockService.Result.class);
        // Example: two players, one already unlocked for the pattern, give results ALREADY and
        // ADDED with changed = 1, which is reported as a success for one holder.
        for (String holder : holders) {
            BlueprintLockService.Result result = service.change(holder, pattern, unlock);
            results.add(result);
            if (result == BlueprintLockService.Result.ADDED || result == BlueprintLockService.Result.REMOVED) {
                changed++;
            }
        }
        // Errors are checked in a fixed priority: unreadable, then save failure, then full, then
        // nothing changed. Since loadError cannot change during the loop, an unreadable file
        // yields UNREADABLE for every holder.
        if (results.contains(BlueprintLockService.Result.UNREADABLE)) {
            c.getSource().sendFailure(text("unreadable", service.loadError()));
            return 0;
        }
        if (results.contains(BlueprintLockService.Result.SAVE_FAILED)) {
            c.getSource().sendFailure(text("save_failed"));
            return changed;
        }
        if (results.contains(BlueprintLockService.Result.FULL)) {
            c.getSource().sendFailure(text("full", 1024));
            return changed;
        }
        if (changed == 0) {
            c.getSource().sendFailure(text(unlock ? "already" : "missing", pattern, who));
            return 0;
        }
        int count = changed;
        c.getSource().sendSuccess(() -> text(unlock ? "unlocked" : "locked", pattern, who, count), true);
        // Also warns, privately, when the unlocked pattern overlaps none of the datapack-locked
        // patterns, since it then unlocks nothing.
        if (unlock && !BlueprintIds.overlapsAny(BlueprintLockService.packLocked(), pattern)) {
            c.getSource().sendSuccess(() -> text("unused", pattern), false);
        }
        return changed;
    }

    private static int list(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        BlueprintLockService service = BlueprintLockService.get(c.getSource().getServer());
        // Builds the same lists a sync would send, from the current grants and pack list.
        BlueprintLocks locks = service.locks(player);
        c.getSource().sendSuccess(() -> text("list", player.getDisplayName(), locks.locked().size(),
                patterns(locks.locked()), patterns(locks.unlocked())), false);
        if (!service.loadError().isEmpty()) {
            c.getSource().sendFailure(text("unreadable", service.loadError()));
        }
        // The command result is the number of unlocked patterns that apply to the player.
        return locks.unlocked().size();
    }

    private static Component patterns(List<String> list) {
        if (list.isEmpty()) {
            return text("none");
        }
        // Shows at most 20 entries. With 25, the first 20 are joined and the "more" key adds 5.
        MutableComponent shown = Component.literal(String.join(", ", list.subList(0, Math.min(20, list.size()))));
        return list.size() > 20 ? text("more", shown, list.size() - 20) : shown;
    }

    private static Component text(String key, Object... args) {
        // Every message key gets the "norlavio.locks." prefix, so "full" becomes
        // "norlavio.locks.full".
        return Component.translatable("norlavio.locks." + key, args);
    }
}
