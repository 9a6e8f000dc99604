/*
 * Defines the recovery exchange: the client sends a Request naming a job, a token and an Action,
 * and the server passes it to the SurvivalService of the sender's server. Replies are Views
 * holding a status, an actions value and up to 64 detail lines, which the client receives as a
 * ViewEvent. The 64-line limit is enforced both when a View is built and while decoding, before
 * any detail string is read.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.survival.SurvivalService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class RecoveryNetwork {
    /** Do not reorder without bumping the network protocol. */
    public enum Action { INSPECT, NOT_APPLIED, APPLIED, CLOSE }

    /**
     * Builds the payload type from the id string "norlavio:" plus path.
     */
    private static <T extends class_8710> class_8710.class_9154<T> type(final String path) {
        return new class_8710.class_9154<>(class_2960.method_60654("norlavio:" + path));
    }

    /**
     * Encoded as job, token, then action; decode reads them back in that order.
     */
    public record Request(UUID job, UUID token, Action action)
            implements class_8710 {
        public static final class_8710.class_9154<Request> TYPE = type("recovery_request");
        public static final class_9139<class_9129, Request> CODEC =
                new class_9139<>() {
                    @Override public Request decode(final class_9129 buf) {
                        return new Request(buf.method_10790(), buf.method_10790(),
                                buf.method_10818(Action.class));
                    }
                    @Override public void encode(final class_9129 buf,
                            final Request request) {
                        buf.method_10797(request.job()); buf.method_10797(request.token());
                        buf.method_10817(request.action());
                    }
                };
        @Override public class_8710.class_9154<Request> method_56479() { return TYPE; }
    }

    public record View(UUID job, UUID token, String status, int actions, List<String> details)
            implements class_8710 {
        /**
         * Copies details with List.copyOf, so the record holds an unmodifiable list and a null
         * element throws; more than 64 entries throw IllegalArgumentException, on the server
         * building the View and on the client decoding it alike.
         */
        public View {
            details = List.copyOf(details);
            if (details.size() > 64) throw new IllegalArgumentException("Recovery detail limit");
        }
        public static final class_8710.class_9154<View> TYPE = type("recovery_view");
        public static final class_9139<class_9129, View> CODEC =
                new class_9139<>() {
                    @Override public View decode(final class_9129 buf) {
                        final UUID job = buf.method_10790();
                        final UUID token = buf.method_10790();
                        final String status = buf.method_10800(64);
                        // actions is written with method_52997 and read back through
                        // readUnsignedByte, so the decoded value lies in 0 to 255.
                        final int rawActions = buf.readUnsignedByte();
                        final int count = buf.method_10816();
                        // The count is checked before the loop, so a negative or oversized count
                        // fails before any string is read or the list grows.
                        if (count < 0 || count > 64)
                            throw new IllegalArgumentException("Recovery detail limit");
                        final ArrayList<String> details = new ArrayList<>();
                        for (int i = 0; i < count; i++) details.add(buf.method_10800(512));
                        return new View(job, token, status, rawActions, details);
                    }
                    @Override public void encode(final class_9129 buf,
                            final View view) {
                        buf.method_10797(view.job()); buf.method_10797(view.token());
                        buf.method_10788(view.status(), 64); buf.method_52997(view.actions());
                        buf.method_10804(view.details().size());
                        for (final String detail : view.details()) buf.method_10788(detail, 512);
                    }
                };
        @Override public class_8710.class_9154<View> method_56479() { return TYPE; }
    }

    public static final class ViewEvent extends Event {
        public final View view;
        public ViewEvent(final View view) { this.view = view; }
    }

    public static void register(final NetworkRegistry registry) {
        final NetworkRegistry.Registrar registrar = registry.registrar("1");
        // Handled only when the sender is a class_3222; the SurvivalService is looked up from that
        // player's server for each packet.
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
            if (context.player() instanceof class_3222 player) SurvivalService.get(player.method_51469().method_8503())
                    .recovery(player, payload);
        });
        registrar.playToClient(View.TYPE, View.CODEC,
                (view, context) -> Events.post(new ViewEvent(view)));
    }

    private RecoveryNetwork() {}
}
