/*
 * Lets each loader resolve a named argument of a client command context into a world position.
 */
package com.norlavio.vlib.client;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_243;

/** Client command-source services the loaders differ on. */
@FunctionalInterface
public interface CommandSupport<S> {
    class_243 position(CommandContext<S> context, String name) throws CommandSyntaxException;
}
