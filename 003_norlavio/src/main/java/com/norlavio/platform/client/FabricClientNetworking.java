/*
 * Registers a client receiver for each client route in the registry and answers the server's login
 * query on the protocol channel. A play packet is decoded as it arrives, and its handler then runs
 * on the client thread with a supplier of the local player. The login answer either echoes the
 * challenge id with the fingerprint or is null, which Fabric treats as the query not being
 * understood.
 */
package com.norlavio.platform.client;

import com.norlavio.platform.FabricNetworkRegistry;
import com.norlavio.platform.FabricProtocol;
import com.norlavio.platform.Message;

import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;

public final class FabricClientNetworking {
    private FabricClientNetworking() {}

    public static void register(FabricNetworkRegistry registry) {
        for (FabricNetworkRegistry.Route<?> route : registry.clientRoutes()) {
            registerRoute(route);
        }
        String expected = FabricProtocol.fingerprint(registry);
        // Echo the server's login challenge back only when both sides share the same protocol fingerprint.
        ClientLoginNetworking.registerGlobalReceiver(FabricProtocol.ID,
                (client, handler, challenge, callbacks) -> {
                    // Challenges longer than 256 readable bytes are refused before any field is
                    // read, so an oversized packet is never parsed.
                    if (challenge.readableBytes() > 256) {
                        return CompletableFuture.completedFuture(null);
                    }
                    UUID id = challenge.method_10790();
                    // The fingerprint string is read with a 64-character cap, the same cap used
                    // when writing the reply.
                    String actual = challenge.method_10800(64);
                    // Bytes left over after the id and the string mean the challenge has an
                    // unexpected layout, so it is refused just like a fingerprint mismatch.
                    if (challenge.isReadable() || !expected.equals(actual)) {
                        return CompletableFuture.completedFuture(null);
                    }
                    // The reply repeats the challenge id and then the local fingerprint, in the
                    // same order they were read.
                    class_2540 response = new class_2540(Unpooled.buffer());
                    response.method_10797(id);
                    response.method_10788(expected, 64);
                    return CompletableFuture.completedFuture(response);
                });
    }

    private static <T extends Message> void registerRoute(FabricNetworkRegistry.Route<T> route) {
        boolean registered = ClientPlayNetworking.registerGlobalReceiver(route.type().id(),
                (client, handler, buffer, responses) -> {
                    T message = route.decode(buffer);
                    // Decoding happens on the receiving thread, but the handler is posted to the
                    // client executor. The player is passed as a supplier, so it is read only when
                    // the handler asks for it.
                    client.execute(() -> route.handler().accept(message, () -> client.field_1724));
                });
        // Fabric returns false when the id already has a receiver, so two routes sharing one id
        // fail at startup.
        if (!registered) {
            throw new IllegalStateException("Duplicate client payload " + route.type().id());
        }
    }
}
