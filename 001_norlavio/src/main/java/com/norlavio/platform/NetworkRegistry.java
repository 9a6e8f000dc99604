/*
 * Abstracts payload registration. A registrar is obtained for a protocol version string, and it
 * binds each payload type, in one direction, to a codec and a handler. The handler receives the
 * decoded payload plus a context.
 */
package com.norlavio.platform;

import java.util.function.BiConsumer;

import net.minecraft.class_1657;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public interface NetworkRegistry {
    Registrar registrar(String version);

    interface Context {
        /**
         * For client-bound payloads, the registry in this package returns null here.
         */
        class_1657 player();
    }

    interface Registrar {
        <T extends class_8710> void playToServer(class_8710.class_9154<T> type,
                                                 class_9139<? super class_9129, T> codec,
                                                 BiConsumer<T, Context> handler);

        <T extends class_8710> void playToClient(class_8710.class_9154<T> type,
                                                 class_9139<? super class_9129, T> codec,
                                                 BiConsumer<T, Context> handler);
    }
}
