/*
 * Holds the server's minimum seconds per group from the policy event, tied to the connection live
 * when it arrived. Reads while a different connection, or none, is live return 0.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.AccessNetwork;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;

final class ServerPace {
    private static int minSeconds;
    private static WeakReference<Object> connection = new WeakReference<>(null);

    static void receive(final AccessNetwork.PolicyEvent event) {
        minSeconds = event.minSecondsPerGroup;
        connection = new WeakReference<>(Minecraft.getInstance().getConnection());
    }

    static int minSeconds() {
        final Minecraft mc = Minecraft.getInstance();
        // The int field starts at 0, so before any event this also yields 0.
        return mc.getConnection() != null && mc.getConnection() == connection.get() ? minSeconds : 0;
    }

    private ServerPace() {}
}
