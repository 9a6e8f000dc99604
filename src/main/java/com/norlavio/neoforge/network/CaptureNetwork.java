/*
 * Defines the capture exchange. The client sends a Request naming two corners, an origin and
 * whether to include fluids and block entities. The server replies with Parts, each holding a
 * status, an offset, the overall total and at most PART_BYTES bytes, where the total may not
 * exceed SpongeSchematicWriter.MAX_BYTES. Requests reach CaptureService only when the sender is a
 * server player, and parts are reposted on the client as PartEvents.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.schematic.SpongeSchematicWriter;
import com.norlavio.neoforge.server.CaptureService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class CaptureNetwork {
    /**
     * Largest byte array a single Part may carry; both the constructor and the decoder enforce it.
     */
    public static final int PART_BYTES = 24_576;

    /**
     * Every capture payload id uses the norlavio namespace and differs only in its path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) { return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("norlavio", name)); }

    public record Request(UUID id, BlockPos first, BlockPos second, BlockPos origin, boolean fluids, boolean blockEntities) implements CustomPacketPayload {
        public static final Type<Request> TYPE = CaptureNetwork.type("capture_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            @Override public Request decode(RegistryFriendlyByteBuf b) {
                // Reads follow the write order: id, first corner, second corner, origin, then the
                // fluids and block entity flags.
                return new Request(b.readUUID(), b.readBlockPos(), b.readBlockPos(), b.readBlockPos(), b.readBoolean(), b.readBoolean());
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Request p) {
                b.writeUUID(p.id); b.writeBlockPos(p.first); b.writeBlockPos(p.second); b.writeBlockPos(p.origin);
                b.writeBoolean(p.fluids); b.writeBoolean(p.blockEntities);
            }
        };
        @Override public Type<Request> type() { return TYPE; }
    }

    public static final class PartEvent extends Event {
        public final Part part;
        public PartEvent(Part part) { this.part = part; }
    }

    public record Part(UUID id, String status, int offset, int total, byte[] bytes) implements CustomPacketPayload {
        public static final Type<Part> TYPE = CaptureNetwork.type("capture_part");
        public static final StreamCodec<RegistryFriendlyByteBuf, Part> CODEC = new StreamCodec<>() {
            @Override public Part decode(RegistryFriendlyByteBuf b) {
                // Decoding caps status at 32 characters and the array at PART_BYTES before the
                // constructor checks its bounds.
                return new Part(b.readUUID(), b.readUtf(32), b.readVarInt(), b.readVarInt(), b.readByteArray(PART_BYTES));
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Part p) {
                b.writeUUID(p.id); b.writeUtf(p.status, 32); b.writeVarInt(p.offset);
                b.writeVarInt(p.total); b.writeByteArray(p.bytes);
            }
        };
        public Part {
            // The last test rejects a slice that would end past the total. With total 50000 and
            // 24576 bytes, offset 24576 passes and 30000 fails. Short-circuiting means the
            // subtraction only runs once length and total are already bounded.
            if (bytes.length > PART_BYTES || offset < 0 || total < 0 || total > SpongeSchematicWriter.MAX_BYTES || offset > total - bytes.length) throw new IllegalArgumentException("capture bounds");
            // Copying here and in bytes() keeps the array private to the record, so no caller can
            // change a part after the bounds check.
            bytes = bytes.clone();
        }
        public byte[] bytes() { return bytes.clone(); }
        @Override public Type<Part> type() { return TYPE; }
    }

    public static void register(NetworkRegistry e) {
        NetworkRegistry.Registrar r = e.registrar("1");
        r.playToServer(Request.TYPE, Request.CODEC, (p, c) -> {
            // A request from a context without a ServerPlayer is ignored.
            if (c.player() instanceof ServerPlayer s) CaptureService.request(s, p);
        });
        r.playToClient(Part.TYPE, Part.CODEC, (p, c) -> Events.post(new PartEvent(p)));
    }
}
