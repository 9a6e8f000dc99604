/*
 * Carries printer traffic on protocol version "2". Players send a Request that names an action and
 * a printer position. The server answers with a View snapshot of that printer, and the client
 * posts it as a ViewEvent. Each request must pass a reach check. Changing actions must also pass
 * an ownership check before they go to PrinterService. A failed check, or a thrown
 * IllegalArgumentException or PaidWorld.Wait, ends the exchange with no reply. Replies copy the
 * request UUID back, and open pushes a view using the same reach check.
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

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class PrinterNetwork {
    public enum Action { OPEN, REFRESH, BIND, CONFIGURE, START, PAUSE, RESUME, STOP }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(final String name) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("norlavio", name));
    }

    public static void register(final NetworkRegistry event) {
        final NetworkRegistry.Registrar registrar = event.registrar("2");
        // Server-bound packets from a context without a ServerPlayer are dropped, and client-bound
        // views are only posted as an event.
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> { if (context.player() instanceof ServerPlayer player) request(player, packet); });
        registrar.playToClient(View.TYPE, View.CODEC, (packet, context) -> Events.post(new ViewEvent(packet)));
    }

    private static void request(final ServerPlayer player, final Request packet) {
        // 64 is a squared distance, so the player must be within 8 blocks of the block centre: at
        // 8 blocks 64 passes, at 8.1 the 65.61 fails. The chunk test comes first, so
        // getBlockEntity is never reached for an unloaded position.
        if (!player.level().hasChunkAt(packet.pos()) || player.distanceToSqr(packet.pos().getX() + .5D, packet.pos().getY() + .5D, packet.pos().getZ() + .5D) > 64D || !(player.level().getBlockEntity(packet.pos()) instanceof PrinterBlockEntity printer)) return;
        // OPEN and REFRESH are allowed for anyone in reach, spectators included. Every other
        // action needs a non-spectator player whose UUID equals the printer's owner, so a printer
        // with no owner accepts no changes.
        if (packet.action() != Action.OPEN && packet.action() != Action.REFRESH && (player.isSpectator() || printer.owner == null || !printer.owner.equals(player.getUUID()))) return;
        try {
            switch (packet.action()) {
                case BIND -> PrinterService.bind(player, packet.pos(), packet.source(), packet.name(), packet.draft(), packet.request());
                case CONFIGURE -> PrinterService.configure(player, packet.pos(), packet.mode(), packet.spacing(), packet.batchLimit());
                // The service receives the enum constant's name, for example "PAUSE", not the enum
                // itself.
                case START, PAUSE, RESUME, STOP -> PrinterService.control(player, packet.pos(), packet.action().name());
                // OPEN and REFRESH change nothing and go straight to the reply.
                default -> {}
            }
        } catch (final IllegalArgumentException | PaidWorld.Wait ignored) {
            return;
        }
        // Only OPEN sets the open flag, so REFRESH and the changing actions resend state without
        // it.
        send(player, printer, packet.action() == Action.OPEN, packet.request());
    }

    /**
     * Same chunk, reach and block entity checks as request, but with no owner check and no client
     * request UUID.
     */
    public static void open(final ServerPlayer player, final BlockPos position) {
        if (!player.level().hasChunkAt(position) || player.distanceToSqr(position.getX() + .5D, position.getY() + .5D, position.getZ() + .5D) > 64D || !(player.level().getBlockEntity(position) instanceof PrinterBlockEntity printer)) return;
        send(player, printer, true);
    }

    public static void send(final ServerPlayer player, final PrinterBlockEntity printer, final boolean open) {
        send(player, printer, open, new UUID(0L, 0L));
    }

    public static void send(final ServerPlayer player, final PrinterBlockEntity printer, final boolean open, final UUID request) {
        // canEdit is true only when the owner equals this player. status becomes "restart" while
        // resumeRequired holds and the printer is running or has a job. A null job is sent as a
        // UUID of two zero longs, because writeUUID needs a value.
        ServerPackets.sendToPlayer(player, new View(printer.getBlockPos(), open, printer.owner != null && printer.owner.equals(player.getUUID()), printer.ownerName, printer.name, printer.resumeRequired && (printer.running || printer.job != null) ? "restart" : printer.status, printer.mode, printer.target, printer.spacing, printer.running, printer.powered, printer.job == null ? new UUID(0L, 0L) : printer.job, printer.batchLimit, printer.completed, request));
    }

    /**
     * encode and decode must keep one order: action, pos, source, name (256 chars), draft via
     * MaterialNetwork, mode, spacing, batchLimit as a varint, request. Every action carries every
     * field.
     */
    public record Request(Action action, BlockPos pos, UUID source, String name, MaterialNetwork.Draft draft, PrinterBlockEntity.Mode mode, BlockPos spacing, int batchLimit, UUID request) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = PrinterNetwork.type("printer_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            @Override public Request decode(final RegistryFriendlyByteBuf buffer) { return new Request(buffer.readEnum(Action.class), buffer.readBlockPos(), buffer.readUUID(), buffer.readUtf(256), MaterialNetwork.readDraft(buffer), buffer.readEnum(PrinterBlockEntity.Mode.class), buffer.readBlockPos(), buffer.readVarInt(), buffer.readUUID()); }
            @Override public void encode(final RegistryFriendlyByteBuf buffer, final Request packet) { buffer.writeEnum(packet.action); buffer.writeBlockPos(packet.pos); buffer.writeUUID(packet.source); buffer.writeUtf(packet.name, 256); MaterialNetwork.writeDraft(buffer, packet.draft); buffer.writeEnum(packet.mode); buffer.writeBlockPos(packet.spacing); buffer.writeVarInt(packet.batchLimit); buffer.writeUUID(packet.request); }
        };
        /**
         * Shorter forms set batchLimit to 0 and request to a UUID of two zero longs.
         */
        public Request(final Action action, final BlockPos pos, final UUID source, final String name, final MaterialNetwork.Draft draft, final PrinterBlockEntity.Mode mode, final BlockPos spacing) { this(action, pos, source, name, draft, mode, spacing, 0, new UUID(0L, 0L)); }
        public Request(final Action action, final BlockPos pos, final UUID source, final String name, final MaterialNetwork.Draft draft, final PrinterBlockEntity.Mode mode, final BlockPos spacing, final int batchLimit) { this(action, pos, source, name, draft, mode, spacing, batchLimit, new UUID(0L, 0L)); }
        @Override public CustomPacketPayload.Type<Request> type() { return TYPE; }
    }

    /**
     * On the wire ownerName is capped at 64 chars, name at 256 and status at 128, with encode and
     * decode in the same field order.
     */
    public record View(BlockPos pos, boolean open, boolean canEdit, String ownerName, String name, String status, PrinterBlockEntity.Mode mode, BlockPos target, BlockPos spacing, boolean running, boolean powered, UUID job, int batchLimit, int completed, UUID request) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> TYPE = PrinterNetwork.type("printer_view");
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = new StreamCodec<>() {
            @Override public View decode(final RegistryFriendlyByteBuf buffer) { return new View(buffer.readBlockPos(), buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf(64), buffer.readUtf(256), buffer.readUtf(128), buffer.readEnum(PrinterBlockEntity.Mode.class), buffer.readBlockPos(), buffer.readBlockPos(), buffer.readBoolean(), buffer.readBoolean(), buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readUUID()); }
            @Override public void encode(final RegistryFriendlyByteBuf buffer, final View packet) { buffer.writeBlockPos(packet.pos); buffer.writeBoolean(packet.open); buffer.writeBoolean(packet.canEdit); buffer.writeUtf(packet.ownerName, 64); buffer.writeUtf(packet.name, 256); buffer.writeUtf(packet.status, 128); buffer.writeEnum(packet.mode); buffer.writeBlockPos(packet.target); buffer.writeBlockPos(packet.spacing); buffer.writeBoolean(packet.running); buffer.writeBoolean(packet.powered); buffer.writeUUID(packet.job); buffer.writeVarInt(packet.batchLimit); buffer.writeVarInt(packet.completed); buffer.writeUUID(packet.request); }
        };
        /**
         * Shorter forms set batchLimit and completed to 0 and request to a UUID of two zero longs.
         */
        public View(final BlockPos pos, final boolean open, final boolean canEdit, final String ownerName, final String name, final String status, final PrinterBlockEntity.Mode mode, final BlockPos target, final BlockPos spacing, final boolean running, final boolean powered, final UUID job) { this(pos, open, canEdit, ownerName, name, status, mode, target, spacing, running, powered, job, 0, 0, new UUID(0L, 0L)); }
        public View(final BlockPos pos, final boolean open, final boolean canEdit, final String ownerName, final String name, final String status, final PrinterBlockEntity.Mode mode, final BlockPos target, final BlockPos spacing, final boolean running, final boolean powered, final UUID job, final int batchLimit, final int completed) { this(pos, open, canEdit, ownerName, name, status, mode, target, spacing, running, powered, job, batchLimit, completed, new UUID(0L, 0L)); }
        @Override public CustomPacketPayload.Type<View> type() { return TYPE; }
    }

    public static final class ViewEvent extends Event {
        public final View view;
        public ViewEvent(final View view) { this.view = view; }
    }

    private PrinterNetwork() {
    }
}
