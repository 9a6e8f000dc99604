/*
 * Registers network message types, each with a codec and handler per direction, under the version
 * string given to registrar; handlers get a Context that supplies the player.
 */
package com.norlavio.platform;

import java.util.function.BiConsumer;

import net.minecraft.class_1657;

public interface NetworkRegistry {

  Registrar registrar(String version);

  interface Context { class_1657 player(); }

  interface Registrar {
    <T extends Message> void playToServer(Message.Type<T> type, StreamCodec<? super NetworkBuffer, T> codec,
                                          BiConsumer<T, Context> handler);
    <T extends Message> void playToClient(Message.Type<T> type, StreamCodec<? super NetworkBuffer, T> codec,
                                          BiConsumer<T, Context> handler);
  }
}
