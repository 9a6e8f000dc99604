/*
 * Tracks what the connected server allows this client to send or capture, and disables widgets
 * whose action is refused, giving them a tooltip with the reason. The policy and capture access
 * arrive in a server event or are inferred from a refusal status, and are tied to the connection
 * that was live when they were set. Once that connection is gone, sending falls back to EVERYONE
 * and capture to OPERATORS. Gated widgets are remembered in a weak map so a later gate call can
 * remove the tooltip again.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.CaptureAccess;
import com.norlavio.core.SendingPolicy;
import com.norlavio.neoforge.network.AccessNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.permissions.Permissions;

final class SendingClient {
    private static SendingPolicy policy = SendingPolicy.EVERYONE;
    private static CaptureAccess capture = CaptureAccess.OPERATORS;
    /**
     * Held weakly so a closed connection can be collected; a collected or different connection
     * reads as "no policy received".
     */
    private static WeakReference<Object> connection = new WeakReference<>(null);
    /**
     * Weak keys let widgets of closed screens drop out without an explicit removal.
     */
    private static final Map<AbstractWidget, Boolean> GATED = new WeakHashMap<>();

    static void receive(final AccessNetwork.PolicyEvent event) {
        set(event.policy);
        capture = event.capture;
    }

    /**
     * Only the two known refusal statuses change the policy; any other status is ignored.
     */
    static void refused(final String status) {
        if ("sending_nobody".equals(status)) set(SendingPolicy.NOBODY);
        else if ("sending_operators".equals(status)) set(SendingPolicy.OPERATORS);
    }

    /**
     * Capture is reset before policy and connection are replaced, because receive assigns the
     * event's capture value only after this call.
     */
    private static void set(final SendingPolicy next) {
        final Minecraft mc = Minecraft.getInstance();
        // A new connection falls back to the default capture access.
        if (mc.getConnection() != connection.get()) capture = CaptureAccess.OPERATORS;
        policy = next; connection = new WeakReference<>(mc.getConnection());
    }

    private static SendingPolicy current() {
        final Minecraft mc = Minecraft.getInstance();
        // A policy is honoured only while the connection it was stored with is still the live one.
        return mc.getConnection() != null && mc.getConnection() == connection.get() ? policy : SendingPolicy.EVERYONE;
    }

    /**
     * False when not connected, so single-player menus without a connection are not reported as
     * server_missing.
     */
    static boolean serverMissing() { return Minecraft.getInstance().getConnection() != null && !ClientPackets.serverHasMod(); }

    static boolean allowed() {
        final Minecraft mc = Minecraft.getInstance();
        // Operator status means the gamemaster command permission; with no player the policy is
        // asked with false.
        return !serverMissing() && current().allows(mc.player != null && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
    }

    /**
     * A missing server wins over the policy; null means sending is allowed, otherwise the code is
     * "sending_" plus the current setting.
     */
    static String refusal() { return serverMissing() ? "server_missing" : allowed() ? null : "sending_" + current().setting(); }
    static net.minecraft.network.chat.Component blocked() {
        return serverMissing() ? net.minecraft.network.chat.Component.translatable("norlavio.sending.server_missing") : allowed() ? null : net.minecraft.network.chat.Component.translatable("norlavio.sending." + current().setting());
    }

    static void gate(final AbstractWidget widget) {
        gate(widget, blocked());
    }

    /**
     * Checks only whether the server has the mod, not the sending policy.
     */
    static void gateServer(final AbstractWidget widget) {
        gate(widget, serverMissing() ? net.minecraft.network.chat.Component.translatable("norlavio.sending.server_missing") : null);
    }

    private static void gate(final AbstractWidget widget, final net.minecraft.network.chat.Component reason) {
        if (reason == null) {
            // Only widgets this class gated before get their tooltip handling undone; a widget
            // gated with a non-null reason stays inactive here.
            if (GATED.remove(widget) != null) {
                if (widget instanceof IconButton icon) icon.setMessage(icon.getMessage()); else widget.setTooltip(null);
            }
            return;
        }
        widget.active = false; GATED.put(widget, Boolean.TRUE);
        // IconButton takes the reason through its own tooltipContext instead of a standard
        // Tooltip.
        if (widget instanceof IconButton icon) icon.tooltipContext(reason); else widget.setTooltip(net.minecraft.client.gui.components.Tooltip.create(reason));
    }

    static CaptureAccess capture() {
        final Minecraft mc = Minecraft.getInstance();
        return mc.getConnection() != null && mc.getConnection() == connection.get() ? capture : CaptureAccess.OPERATORS;
    }

    /**
     * Checks run in order: server missing, no player (allowed), spectator, then capture access
     * given operator and creative status.
     */
    static net.minecraft.network.chat.Component captureBlocked() {
        final Minecraft mc = Minecraft.getInstance();
        if (serverMissing()) return net.minecraft.network.chat.Component.translatable("norlavio.sending.server_missing");
        final net.minecraft.client.player.LocalPlayer player = mc.player;
        if (player == null) return null; if (player.isSpectator()) return CaptureScreen.text("blocked.spectator");
        return capture().allows(player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER), player.isCreative()) ? null : CaptureScreen.text("blocked.operators");
    }

    static void gateCapture(final AbstractWidget widget) { gate(widget, captureBlocked()); }
    private SendingClient() {}
}
