/*
 * Carries printer screen traffic between client and server as two payloads: Request goes to the
 * server and View comes back. On the server, request checks that the position passes method_22340,
 * lies within 64.0 by method_5649 and holds a PrinterBlockEntity, then lets only the owner run
 * changing actions, hands those to PrinterService and answers with a View built from the printer's
 * fields. open sends the same kind of View without any Request, with the open flag set. On the
 * client each View is reposted as a ViewEvent. Both codecs write and read fields in one fixed
 * order, so an added field has to go into encode and decode at the same position.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.neoforge.server.PrinterService;
import com.norlavio.neoforge.survival.PaidWorld;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.ServerPackets;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PrinterNetwork {
    private PrinterNetwork() {}
    /**
     * OPEN and REFRESH change nothing and only lead to a View reply; the other six pass the owner
     * check in request first. START, PAUSE, RESUME and STOP reach PrinterService.control as their
     * name() strings, so renaming one changes what control receives.
     */
    public enum Action { OPEN, REFRESH, BIND, CONFIGURE, START, PAUSE, RESUME, STOP }
    /**
     * Builds the payload type from "norlavio" and the given id with method_60655; both records use
     * it for their TYPE.
     */
    private static <T extends class_8710> class_8710.class_9154<T> type(final String id) {
        return new class_8710.class_9154<>(class_2960.method_60655("norlavio", id));
    }
    /**
     * Each action reads only some fields: BIND uses source, name, draft and request, CONFIGURE
     * uses mode, spacing and batchLimit, and the control actions use only pos. Every field is
     * still encoded whatever the action.
     */
    public record Request(Action action, class_2338 pos, java.util.UUID source, String name,
                          MaterialNetwork.Draft draft, PrinterBlockEntity.Mode mode,
                          class_2338 spacing, int batchLimit,
                          java.util.UUID request) implements class_8710 {
        /**
         * Shorter form: batchLimit becomes 0 and request becomes EMPTY.
         */
        public Request(final Action action, final class_2338 pos, final java.util.UUID source,
                       final String name, final MaterialNetwork.Draft draft,
                       final PrinterBlockEntity.Mode mode, final class_2338 spacing) {
            this(action, pos, source, name, draft, mode, spacing, 0, PrinterNetwork.EMPTY);
        }
        /**
         * Keeps the given batchLimit and sets request to EMPTY.
         */
        public Request(final Action action, final class_2338 pos, final java.util.UUID source,
                       final String name, final MaterialNetwork.Draft draft,
                       final PrinterBlockEntity.Mode mode, final class_2338 spacing,
                       final int batchLimit) {
            this(action, pos, source, name, draft, mode, spacing, batchLimit, PrinterNetwork.EMPTY);
        }
        public static final class_8710.class_9154<Request> TYPE = type("printer_request");
        /**
         * decode reads the nine fields in exactly the order encode writes them: action, pos,
         * source, name, draft, mode, spacing, batchLimit, request. The 256 given to the name read
         * matches the 256 used when writing it, and the draft goes through MaterialNetwork on both
         * sides.
         */
        public static final class_9139<class_9129, Request> CODEC = new class_9139<>() {
            @Override
            public Request decode(final class_9129 buffer) {
                return new Request(buffer.method_10818(Action.class), buffer.method_10811(), buffer.method_10790(),
                        buffer.method_10800(256), MaterialNetwork.readDraft(buffer), buffer.method_10818(PrinterBlockEntity.Mode.class),
                        buffer.method_10811(), buffer.method_10816(), buffer.method_10790());
            }
            @Override
            public void encode(final class_9129 buffer, final Request value) {
                buffer.method_10817(value.action()); buffer.method_10807(value.pos()); buffer.method_10797(value.source());
                buffer.method_10788(value.name(), 256); MaterialNetwork.writeDraft(buffer, value.draft()); buffer.method_10817(value.mode()); buffer.method_10807(value.spacing());
                buffer.method_10804(value.batchLimit());
                buffer.method_10797(value.request());
            }
        };
        @Override public class_8710.class_9154<Request> method_56479() { return TYPE; }
    }
    /**
     * Snapshot of one printer for one player, built by send; canEdit depends on the receiving
     * player, so the owner and others get different Views of the same printer.
     */
    public record View(class_2338 pos, boolean open, boolean canEdit, String ownerName, String name, String status,
                       PrinterBlockEntity.Mode mode, class_2338 target, class_2338 spacing, boolean running, boolean powered,
                       java.util.UUID job, int batchLimit, int completed,
                       java.util.UUID request) implements class_8710 {
        /**
         * Form without the counters: batchLimit and completed become 0 and request becomes EMPTY.
         */
        public View(final class_2338 pos, final boolean open, final boolean canEdit, final String ownerName,
                    final String name, final String status, final PrinterBlockEntity.Mode mode,
                    final class_2338 target, final class_2338 spacing, final boolean running,
                    final boolean powered, final java.util.UUID job) {
            this(pos, open, canEdit, ownerName, name, status, mode, target, spacing, running, powered,
                    job, 0, 0, PrinterNetwork.EMPTY);
        }
        /**
         * Keeps both counters and sets request to EMPTY.
         */
        public View(final class_2338 pos, final boolean open, final boolean canEdit, final String ownerName,
                    final String name, final String status, final PrinterBlockEntity.Mode mode,
                    final class_2338 target, final class_2338 spacing, final boolean running,
                    final boolean powered, final java.util.UUID job, final int batchLimit,
                    final int completed) {
            this(pos, open, canEdit, ownerName, name, status, mode, target, spacing, running, powered,
                    job, batchLimit, completed, PrinterNetwork.EMPTY);
        }
        public static final class_8710.class_9154<View> TYPE = type("printer_view");
        /**
         * Field order on both sides is pos, open, canEdit, ownerName, name, status, mode, target,
         * spacing, running, powered, job, batchLimit, completed, request; the string limits 64,
         * 256 and 128 match between decode and encode.
         */
        public static final class_9139<class_9129, View> CODEC = new class_9139<>() {
            @Override
            public View decode(final class_9129 buffer) {
                return new View(buffer.method_10811(), buffer.readBoolean(), buffer.readBoolean(),
                        buffer.method_10800(64), buffer.method_10800(256), buffer.method_10800(128), buffer.method_10818(PrinterBlockEntity.Mode.class),
                        buffer.method_10811(), buffer.method_10811(), buffer.readBoolean(), buffer.readBoolean(), buffer.method_10790(),
                        buffer.method_10816(), buffer.method_10816(), buffer.method_10790());
            }
            @Override
            public void encode(final class_9129 buffer, final View value) {
                buffer.method_10807(value.pos()); buffer.method_52964(value.open()); buffer.method_52964(value.canEdit());
                buffer.method_10788(value.ownerName(), 64); buffer.method_10788(value.name(), 256); buffer.method_10788(value.status(), 128); buffer.method_10817(value.mode());
                buffer.method_10807(value.target()); buffer.method_10807(value.spacing());
                buffer.method_52964(value.running());
                buffer.method_52964(value.powered());
                buffer.method_10797(value.job()); buffer.method_10804(value.batchLimit());
                buffer.method_10804(value.completed());
                buffer.method_10797(value.request());
            }
        };
        @Override public class_8710.class_9154<View> method_56479() { return TYPE; }
    }
    /**
     * Used by the shorter constructors for request, by the three-argument send, and by the other
     * send whenever printer.job is null.
     */
    private static final java.util.UUID EMPTY = new java.util.UUID(0L, 0L);
    /**
     * Registers both payloads on the registrar obtained with "2"; a Request is handled only when
     * the sender is a class_3222, and each View arriving on the client is posted as a ViewEvent.
     */
    public static void register(final NetworkRegistry event) {
        final NetworkRegistry.Registrar registrar = event.registrar("2");
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
            if (context.player() instanceof class_3222 player) request(player, payload);
        });
        registrar.playToClient(View.TYPE, View.CODEC, (payload, context) -> Events.post(new ViewEvent(payload)));
    }
    /**
     * Drops the packet without reply when any check fails. A service call that throws
     * IllegalArgumentException or PaidWorld.Wait also ends without reply, so a View goes back only
     * after a successful action or for OPEN and REFRESH.
     */
    private static void request(final class_3222 player, final Request request) {
        // The position must pass method_22340 in the player's world, method_5649 against the block
        // centre (each coordinate plus 0.5) must not exceed 64.0, and the block entity there must
        // be a PrinterBlockEntity.
        if (!player.method_51469().method_22340(request.pos()) || player.method_5649(request.pos().method_10263() + 0.5, request.pos().method_10264() + 0.5,
                request.pos().method_10260() + 0.5) > 64.0
                || !(player.method_51469().method_8321(request.pos()) instanceof PrinterBlockEntity printer)) return;
        // Only the owner may change the printer; spectators never may
        if (request.action() != Action.OPEN && request.action() != Action.REFRESH
                && (player.method_7325() || printer.owner == null || !printer.owner.equals(player.method_5667()))) return;
        // OPEN and REFRESH fall to default and do nothing here; for them only the reply below
        // matters.
        try {
            switch (request.action()) {
                case BIND -> PrinterService.bind(
                        player, request.pos(), request.source(), request.name(), request.draft(),
                        request.request());
                case CONFIGURE -> PrinterService.configure(
                        player, request.pos(), request.mode(), request.spacing(), request.batchLimit());
                // The action travels as its name() string, e.g. PAUSE passes "PAUSE".
                case START, PAUSE, RESUME, STOP -> PrinterService.control(
                        player, request.pos(), request.action().name());
                default -> {}
            }
        } catch (final IllegalArgumentException | PaidWorld.Wait ignored) {
            return;
        }
        // Runs after the service call, so the View shows what it changed; open is true only for
        // OPEN, and the request id from the packet is echoed back.
        send(player, printer, request.action() == Action.OPEN, request.request());
    }
    /**
     * Shows the screen without a Request: same world and distance checks as request, no owner
     * check, and the View goes out with open true and request EMPTY. A block that is not a printer
     * sends nothing.
     */
    public static void open(final class_3222 player, final class_2338 position) {
        if (!player.method_51469().method_22340(position) || player.method_5649(position.method_10263() + 0.5,
                position.method_10264() + 0.5, position.method_10260() + 0.5) > 64.0) return;
        if (player.method_51469().method_8321(position) instanceof PrinterBlockEntity printer)
            send(player, printer, true);
    }
    public static void send(final class_3222 player, final PrinterBlockEntity printer, final boolean open) {
        send(player, printer, open, EMPTY);
    }
    /**
     * canEdit is true only when owner is set and equals the player's method_5667(). status becomes
     * "restart" when resumeRequired is set and the printer is running or holds a job:
     * resumeRequired true, running false and a job set gives "restart", while resumeRequired true
     * with no job and not running shows printer.status.
     */
    public static void send(final class_3222 player, final PrinterBlockEntity printer,
                            final boolean open, final java.util.UUID request) {
        ServerPackets.sendToPlayer(player, new View(printer.method_11016(), open,
                printer.owner != null && printer.owner.equals(player.method_5667()), printer.ownerName,
                printer.name, printer.resumeRequired && (printer.running || printer.job != null)
                        ? "restart" : printer.status, printer.mode,
                printer.target, printer.spacing, printer.running, printer.powered,
                printer.job == null ? EMPTY : printer.job,
                printer.batchLimit, printer.completed, request));
    }
    /**
     * Client-side wrapper that register posts on Events for each View received.
     */
    public static final class ViewEvent extends Event { public final View view; public ViewEvent(final View view) { this.view = view; } }
}
