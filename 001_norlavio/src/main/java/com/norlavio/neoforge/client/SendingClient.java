/*
 * Tracks the server's sending policy and capture access on the client, and uses them to disable
 * widgets and attach a reason tooltip. Values arrive through receive, or the policy is inferred
 * from a refusal status. Each is tied to the connection object current when it was set, held
 * weakly, so after the connection changes the readers fall back to EVERYONE and OPERATORS. The
 * gate methods compute a reason, or null when allowed. They either disable the widget and record
 * it in GATED, or restore the tooltip of a widget gated earlier.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.CaptureAccess;
import com.norlavio.core.SendingPolicy;
import com.norlavio.neoforge.network.AccessNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_746;
import net.minecraft.class_7919;

final class SendingClient {
    private static SendingPolicy policy = SendingPolicy.EVERYONE;
    private static CaptureAccess capture = CaptureAccess.OPERATORS;
    private static WeakReference<Object> connection = new WeakReference<>(null);
    /**
     * Weak keys let closed screens' widgets drop out without explicit removal; only membership
     * matters, the Boolean is a marker.
     */
    private static final Map<class_339, Boolean> GATED = new WeakHashMap<>();

    static void receive(AccessNetwork.PolicyEvent event) {
        set(event.policy);
        capture = event.capture;
    }

    /**
     * Only the two statuses shown change the policy; any other status, including server_missing,
     * is ignored.
     */
    static void refused(String status) {
        if ("sending_nobody".equals(status)) set(SendingPolicy.NOBODY);
        else if ("sending_operators".equals(status)) set(SendingPolicy.OPERATORS);
    }

    private static void set(SendingPolicy next) {
        class_310 mc = class_310.method_1551();
        // Capture is reset before the connection is replaced, so a refusal arriving on a new
        // connection does not keep the capture value from the old one.
        if (mc.method_1562() != connection.get()) capture = CaptureAccess.OPERATORS;
        policy = next;
        connection = new WeakReference<>(mc.method_1562());
    }

    private static SendingPolicy current() {
        class_310 mc = class_310.method_1551();
        // The null check matters: with no connection and a cleared reference both sides are null,
        // and without it a stale policy would be returned.
        return mc.method_1562() != null && mc.method_1562() == connection.get() ? policy : SendingPolicy.EVERYONE;
    }

    static boolean serverMissing() {
        return class_310.method_1551().method_1562() != null && !ClientPackets.serverHasMod();
    }

    static boolean allowed() {
        class_310 mc = class_310.method_1551();
        return !serverMissing()
                && current().allows(mc.field_1724 != null && mc.field_1724.method_64475(2));
    }

    static String refusal() {
        // Builds its status the same way as the strings refused() parses, with server_missing
        // taking precedence over the policy check.
        return serverMissing() ? "server_missing" : allowed() ? null : "sending_" + current().setting();
    }

    static class_2561 blocked() {
        return serverMissing()
                ? class_2561.method_43471("norlavio.sending.server_missing")
                : allowed() ? null : class_2561.method_43471("norlavio.sending." + current().setting());
    }

    static void gate(class_339 widget) {
        gate(widget, blocked());
    }

    static void gateServer(class_339 widget) {
        gate(widget, serverMissing() ? class_2561.method_43471("norlavio.sending.server_missing") : null);
    }

    private static void gate(class_339 widget, class_2561 reason) {
        if (reason == null) {
            // Only widgets this class gated get their tooltip reset, so tooltips set elsewhere on
            // never-gated widgets are left alone; IconButton re-applies its current message
            // instead of clearing.
            if (GATED.remove(widget) != null) {
                if (widget instanceof IconButton icon) icon.method_25355(icon.method_25369());
                else widget.method_47400(null);
            }
            return;
        }
        widget.field_22763 = false;
        GATED.put(widget, Boolean.TRUE);
        if (widget instanceof IconButton icon) icon.tooltipContext(reason);
        else widget.method_47400(class_7919.method_47407(reason));
    }

    static CaptureAccess capture() {
        class_310 mc = class_310.method_1551();
        return mc.method_1562() != null && mc.method_1562() == connection.get() ? capture : CaptureAccess.OPERATORS;
    }

    static class_2561 captureBlocked() {
        class_310 mc = class_310.method_1551();
        if (serverMissing()) return class_2561.method_43471("norlavio.sending.server_missing");
        class_746 player = mc.field_1724;
        if (player == null) return null;
        // Spectators are refused before capture access is consulted, whatever that access is.
        if (player.method_7325()) return CaptureScreen.text("blocked.spectator");
        return capture().allows(player.method_64475(2), player.method_68878())
                ? null : CaptureScreen.text("blocked.operators");
    }

    static void gateCapture(class_339 widget) {
        gate(widget, captureBlocked());
    }

    private SendingClient() {
    }
}
