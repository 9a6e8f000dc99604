// Stand-in for Brigadier's Command (Brigadier cannot be had here).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command does when run; returns its result. */
@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier's Command also has the constant SINGLE_SUCCESS, 1, which this stub lacks.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
