/*
 * Checks that a NetworkHello encodes to bytes that decode back equal, while bytes one short, one
 * extra, or null decode to empty, and that NetworkFingerprint's value changes with the game
 * version or a channel's flow but not with channel order.
 */
package com.norlavio.vlib.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NetworkHelloTest {
    @Test
    void helloRoundTripsAndRejectsAnythingElse() {
        var hello = new NetworkHello(UUID.randomUUID(), "abc", "1.2.0");
        byte[] bytes = hello.encode();
        assertEquals(Optional.of(hello), NetworkHello.decode(bytes));
        assertTrue(NetworkHello.decode(Arrays.copyOf(bytes, bytes.length - 1)).isEmpty());
        assertTrue(NetworkHello.decode(Arrays.copyOf(bytes, bytes.length + 1)).isEmpty());
        assertTrue(NetworkHello.decode(null).isEmpty());
    }

    @Test
    void fingerprintDependsOnVersionAndChannelsNotTheirOrder() {
        var a = new NetworkFingerprint.Channel("norlavio:a", "1", NetworkFingerprint.Flow.TO_CLIENT);
        var b = new NetworkFingerprint.Channel("norlavio:b", "1", NetworkFingerprint.Flow.TO_SERVER);
        String print = NetworkFingerprint.of("1.21.10", List.of(a, b));
        assertEquals(print, NetworkFingerprint.of("1.21.10", List.of(b, a)));
        assertNotEquals(print, NetworkFingerprint.of("1.21.11", List.of(a, b)));
        // Only b's flow differs here, TO_SERVER becoming TO_CLIENT, so the flow counts in the
        // fingerprint.
        assertNotEquals(print, NetworkFingerprint.of("1.21.10",
                List.of(a, new NetworkFingerprint.Channel("norlavio:b", "1", NetworkFingerprint.Flow.TO_CLIENT))));
    }
}
