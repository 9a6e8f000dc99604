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

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class BlueprintCommands {
    static final String ISSUES_URL = "https://tracker.example/issues";

    private BlueprintCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("norlavio")
                .then(class_2170.method_9247("report")
                        .executes(BlueprintCommands::report))
                .then(change("unlock", true))
                .then(change("lock", false))
                .then(class_2170.method_9247("unlocks")
                        .requires(BlueprintCommands::operator)
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(BlueprintCommands::list))));
    }

    private static ArgumentBuilder<class_2168, ?> change(String name, boolean unlock) {
        return class_2170.method_9247(name)
                .requires(BlueprintCommands::operator)
                .then(class_2170.method_9247("team")
                        .then(class_2170.method_9244("team", class_2243.method_9482())
                                .then(id().executes(c -> {
                                    class_268 team = class_2243.method_9480(c, "team");
                                    String holder = UnlockGrants.team(team.method_1197());
                                    if (!UnlockGrants.validHolder(holder)) {
                                        c.getSource().method_9213(text("team_name", team.method_1197()));
                                        return 0;
                                    }
                                    return apply(c, unlock, List.of(holder), class_2561.method_43470(team.method_1197()));
                                }))))
                .then(class_2170.method_9247("ftbteam")
                        .requires(source -> FtbTeams.available())
                        .then(class_2170.method_9244("team", StringArgumentType.string())
                                .then(id().executes(c -> {
                                    String teamName = StringArgumentType.getString(c, "team");
                                    Optional<UUID> id = FtbTeams.byName(teamName);
                                    if (id.isEmpty()) {
                                        c.getSource().method_9213(text("ftb_missing", teamName));
                                        return 0;
                                    }
                                    return apply(c, unlock, List.of(UnlockGrants.ftb(id.get())), class_2561.method_43470(teamName));
                                }))))
                .then(class_2170.method_9244("players", class_2186.method_9308())
                        .then(id().executes(c -> {
                            Collection<class_3222> players = class_2186.method_9312(c, "players");
                            List<String> holders = players.stream()
                                    .map(p -> UnlockGrants.player(p.method_5667()))
                                    .toList();
                            return apply(c, unlock, holders, players.size() == 1
                                    ? players.iterator().next().method_5476()
                                    : text("players", players.size()));
                        })));
    }

    private static boolean operator(class_2168 source) {
        return source.method_9259(2);
    }

    private static int report(CommandContext<class_2168> c) {
        class_5250 link = class_2561.method_43470(ISSUES_URL)
                .method_27694(style -> style.method_10977(class_124.field_1075).method_30938(true)
                        .method_10958(new class_2558.class_10608(URI.create(ISSUES_URL))));
        c.getSource().method_9226(() -> class_2561.method_43469("norlavio.report", link), false);
        return 1;
    }

    private static ArgumentBuilder<class_2168, ?> id() {
        return class_2170.method_9244("id", StringArgumentType.greedyString());
    }

    private static int apply(CommandContext<class_2168> c, boolean unlock, List<String> holders, class_2561 who) {
        String raw = StringArgumentType.getString(c, "id");
        String pattern = BlueprintIds.pattern(raw);
        if (pattern == null) {
            c.getSource().method_9213(text("invalid_id", raw));
            return 0;
        }
        BlueprintLockService service = BlueprintLockService.get(c.getSource().method_9211());
        int changed = 0;
        EnumSet<BlueprintLockService.Result> results = EnumSet.noneOf(BlueprintLockService.Result.class);
        for (String holder : holders) {
            BlueprintLockService.Result result = service.change(holder, pattern, unlock);
            results.add(result);
            if (result == BlueprintLockService.Result.ADDED || result == BlueprintLockService.Result.REMOVED) {
                changed++;
            }
        }
        if (results.contains(BlueprintLockService.Result.UNREADABLE)) {
            c.getSource().method_9213(text("unreadable", service.loadError()));
            return 0;
        }
        if (results.contains(BlueprintLockService.Result.SAVE_FAILED)) {
            c.getSource().method_9213(text("save_failed"));
            return changed;
        }
        if (results.contains(BlueprintLockService.Result.FULL)) {
            c.getSource().method_9213(text("full", 1024));
            return changed;
        }
        if (changed == 0) {
            c.getSource().method_9213(text(unlock ? "already" : "missing", pattern, who));
            return 0;
        }
        int count = changed;
        c.getSource().method_9226(() -> text(unlock ? "unlocked" : "locked", pattern, who, count), true);
        if (unlock && !BlueprintIds.overlapsAny(BlueprintLockService.packLocked(), pattern)) {
            c.getSource().method_9226(() -> text("unused", pattern), false);
        }
        return changed;
    }

    private static int list(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_3222 player = class_2186.method_9315(c, "player");
        BlueprintLockService service = BlueprintLockService.get(c.getSource().method_9211());
        BlueprintLocks locks = service.locks(player);
        c.getSource().method_9226(() -> text("list", player.method_5476(), locks.locked().size(),
                patterns(locks.locked()), patterns(locks.unlocked())), false);
        if (!service.loadError().isEmpty()) {
            c.getSource().method_9213(text("unreadable", service.loadError()));
        }
        return locks.unlocked().size();
    }

    private static class_2561 patterns(List<String> list) {
        if (list.isEmpty()) {
            return text("none");
        }
        class_5250 shown = class_2561.method_43470(String.join(", ", list.subList(0, Math.min(20, list.size()))));
        return list.size() > 20 ? text("more", shown, list.size() - 20) : shown;
    }

    private static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.locks." + key, args);
    }
}
