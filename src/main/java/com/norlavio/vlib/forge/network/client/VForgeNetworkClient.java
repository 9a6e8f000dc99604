/*
 * Client-side checks and actions on the current server connection. connected and serverHasMod read
 * the client's current packet listener and treat a null one as no connection; disconnect and the
 * login watcher close the connection with a given reason.
 */
package com.norlavio.vlib.forge.network.client;

import com.norlavio.vlib.network.VNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkHooks;

/** The client-only half of {@code VForgeNetwork}. */
public final class VForgeNetworkClient {

    private VForgeNetworkClient() {}

    /**
     * On login to a vanilla connection, disconnects with the network's
     * server-missing reason.
     */
    public static void watch(final VNetwork network) {
        // Each call adds its own listener to the global Forge bus, so every watched network checks
        // each login.
        MinecraftForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingIn event) -> {
                    if (NetworkHooks.isVanillaConnection(event.getConnection())) {
                        event.getConnection()
                                .m_129507_(network.serverMissing());
                    }
                });
    }

    public static boolean connected() {
        return Minecraft.m_91087_().m_91403_() != null;
    }

    public static boolean serverHasMod() {
        final ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return connection != null
                && !NetworkHooks.isVanillaConnection(connection.m_104910_());
    }

    public static void disconnect(final Component reason) {
        final ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Without a current listener there is nothing to close, so the call is silently ignored.
        if (connection != null) {
            connection.m_104910_().m_129507_(reason);
        }
    }
}
