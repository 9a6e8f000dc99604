package com.norlavio.platform.client;

import com.norlavio.neoforge.client.ClientBridge;
import com.norlavio.platform.VigenereNetworkRegistry;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.minecraft.class_634;
import net.minecraft.class_8710;

/** The client's guard on outgoing packets: connection and mod presence first, then the size limit. */
public final class ClientPackets {

    private ClientPackets() {
    }

    /** Whether this client's server runs {@code norlavio}. */
    public static boolean serverHasMod() {
        return VigenereNetworkRegistry.serverHasMod();
    }

    /** Sends if deliverable, otherwise toasts the reason while connected. */
    public static boolean sendToServer(class_8710 payload) {
        class_2561 refusal = refusal(payload);
        if (refusal == null) {
            VigenereNetworkRegistry.sendToServer(payload);
            return true;
        }
        // When not connected, the refusal is the lost-connection text; it is returned but not
        // toasted.
        if (class_310.method_1551().method_1562() != null) {
            show(refusal);
        }
        return false;
    }

    /** Why this packet cannot be sent, or {@code null} when it can. */
    public static class_2561 refusal(class_8710 payload) {
        class_634 connection = class_310.method_1551().method_1562();
        // Checked first because the size check below needs the connection.
        if (connection == null) {
            return class_2561.method_43471("disconnect.lost");
        }
        if (!serverHasMod()) {
            return class_2561.method_43471("norlavio.network.not_on_server");
        }
        int size = VigenereNetworkRegistry.encodedSize(payload, connection.method_29091());
        int limit = VigenereNetworkRegistry.limit(payload);
        // A size equal to the limit still passes; only a strictly larger size is refused.
        return size > limit ? tooLarge(size, limit) : null;
    }

    public static class_2561 tooLarge(int size, int limit) {
        // Size rounds up and limit rounds down to KiB: 1030 bytes over a 1029-byte limit shows as
        // 2 over 1.
        return class_2561.method_43469("norlavio.network.too_large",
                (size + 1023) / 1024, limit / 1024);
    }

    private static void show(class_2561 refusal) {
        class_310 mc = class_310.method_1551();
        class_370.method_1990(ClientBridge.toasts(mc), class_370.class_9037.field_47588,
                class_2561.method_43471("norlavio.network.title"), refusal);
    }
}
