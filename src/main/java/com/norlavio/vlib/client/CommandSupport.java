package com.norlavio.vlib.client;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.world.phys.Vec3;

/**
 * Loader-specific command questions, answered by the loader.
 */
@FunctionalInterface
public interface CommandSupport<S> {

    /** The position a coordinates argument names, as this loader resolves it. */
    Vec3 position(CommandContext<S> context, String argument) throws CommandSyntaxException;
}
