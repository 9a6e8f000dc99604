package com.norlavio.vlib.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * A versionless client command tree.
 *
 * <p>The tree builds against {@link CommandSupport}, which answers
 * loader-specific questions.
 */
public interface ClientCommandTree {

    <S> LiteralArgumentBuilder<S> build(CommandSupport<S> support);
}
