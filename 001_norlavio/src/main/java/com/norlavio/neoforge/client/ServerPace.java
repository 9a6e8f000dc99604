/*
 * Holds the server's minimum seconds per group for the connection it arrived on, and reports 0
 * once that connection is gone or replaced.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.AccessNetwork;

import java.lang.ref.WeakReference;

import net.minecraft.class_310;

final class ServerPace {
    private static int minSeconds;
    private static WeakReference<Object> connection = new WeakReference<>(null);

    static void receive(AccessNetwork.PolicyEvent event) {
        minSeconds = event.minSecondsPerGroup;
        connection = new WeakReference<>(class_310.method_1551().method_1562());
    }

    static int minSeconds() {
        class_310 mc = class_310.method_1551();
        // The non-null check keeps a cleared reference from matching a missing connection.
        return mc.method_1562() != null && mc.method_1562() == connection.get() ? minSeconds : 0;
    }

    private ServerPace() {
    }
}
