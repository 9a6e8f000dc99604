/*
 * Keeps the sending policy the server last reported, either from a policy event or inferred from a
 * refusal status, and ties it to the connection object current when it was recorded. current()
 * falls back to EVERYONE when there is no connection or it differs from the recorded one, so a
 * policy from an earlier session is ignored. allowed, refusal and blocked all derive their answers
 * from current(). gate disables widgets while sending is refused and remembers them, so their
 * tooltips can be restored once sending is allowed again.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.SendingPolicy;
import com.norlavio.neoforge.network.AccessNetwork;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_7919;

/** Client state derived from the server's access policy report. */
final class SendingClient {
    private static SendingPolicy policy = SendingPolicy.EVERYONE;
    /**
     * Held weakly so the recorded connection is not kept alive; the initial null never matches a
     * live connection, so current() yields EVERYONE until set runs.
     */
    private static WeakReference<Object> connection = new WeakReference<>(null);
    /**
     * Weak keys let widgets from closed screens drop out; the Boolean value is only a marker that
     * gate changed this widget.
     */
    private static final Map<class_339, Boolean> GATED = new WeakHashMap<>();

    static void receive(AccessNetwork.PolicyEvent event) { set(event.policy); }

    /**
     * Status strings other than these two leave the stored policy unchanged.
     */
    static void refused(String status) {
        if ("sending_nobody".equals(status)) set(SendingPolicy.NOBODY);
        else if ("sending_operators".equals(status)) set(SendingPolicy.OPERATORS);
    }
    /** Policy is connection-specific; a stale value must never survive rejoin. */
    private static void set(SendingPolicy next) {
        policy = next;
        // The policy is stamped with the connection at the time of the report; if method_1562 is
        // null here, current() still returns EVERYONE.
        connection = new WeakReference<>(class_310.method_1551().method_1562());
    }
    private static SendingPolicy current() {
        class_310 mc = class_310.method_1551();
        return mc.method_1562() == null || mc.method_1562() != connection.get()
                ? SendingPolicy.EVERYONE : policy;
    }
    /** Whether the local player may send under the current policy; permission level 2 counts as operator. */
    static boolean allowed() {
        class_310 mc = class_310.method_1551();
        // Without a player (field_1724 null) the operator flag passed to allows is false.
        return current().allows(mc.field_1724 != null && mc.field_1724.method_5687(2));
    }
    /**
     * Produces the same "sending_" prefix that refused() recognises, or null when sending is
     * allowed.
     */
    static String refusal() { return allowed() ? null : "sending_" + current().setting(); }
    static class_2561 blocked() {
        return allowed() ? null
                : class_2561.method_43471("norlavio.sending." + current().setting());
    }

    /** Disables a widget and shows the refusal reason while sending is not allowed. */
    static void gate(class_339 widget) {
        class_2561 reason = blocked();
        if (reason == null) {
            // Only widgets this class gated get their tooltip reset, so tooltips on never-gated
            // widgets are left alone.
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
    private SendingClient() {}
}
