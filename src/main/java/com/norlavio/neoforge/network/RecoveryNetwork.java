/*
 * Carries recovery traffic on protocol version "1". A Request with a job UUID, a token UUID and an
 * Action goes from player to server. A View with a status, an action count and detail lines comes
 * back and is posted as a ViewEvent. On the server, each request from a ServerPlayer is handed
 * whole to the SurvivalService of that player's server, with no checks here.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.survival.SurvivalService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class RecoveryNetwork {
    public enum Action { INSPECT, NOT_APPLIED, APPLIED, CLOSE }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(final String id) {
        return new CustomPacketPayload.Type<>(Identifier.parse("norlavio:" + id));
    }

    public static void register(final NetworkRegistry e) {
        final NetworkRegistry.Registrar r = e.registrar("1");
        r.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> { if (context.player() instanceof ServerPlayer player) SurvivalService.get(player.level().getServer()).recovery(player, packet); });
        r.playToClient(View.TYPE, View.CODEC, (packet, context) -> Events.post(new ViewEvent(packet)));
    }

    public record Request(UUID job, UUID token, Action action) implements CustomPacketPayload {
        public static final Type<Request> TYPE = RecoveryNetwork.type("recovery_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            // The wire order is job, token, action, and encode writes the same order.
            @Override public Request decode(RegistryFriendlyByteBuf b){return new Request(b.readUUID(),b.readUUID(),b.readEnum(Action.class));}
            @Override public void encode(RegistryFriendlyByteBuf b,Request p){b.writeUUID(p.job);b.writeUUID(p.token);b.writeEnum(p.action);}
        };
        @Override public Type<Request> type(){return TYPE;}
    }

    /**
     * actions travels as one byte read unsigned, so only values 0 to 255 survive the round trip.
     */
    public record View(UUID job, UUID token, String status, int actions, List<String> details) implements CustomPacketPayload {
        /**
         * The list is copied before the size check, so later changes to the caller's list do not
         * reach the view. More than 64 lines fail on both sides, and a null line makes List.copyOf
         * throw.
         */
        public View { details = List.copyOf(details); if (details.size() > 64) throw new IllegalArgumentException("Recovery detail limit"); }

        public static final Type<View> TYPE = RecoveryNetwork.type("recovery_view");
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = new StreamCodec<>() {
            // The count is checked before any line is read, so a negative or oversized varint
            // fails before the loop. status is capped at 64 chars and each line at 512.
            @Override public View decode(RegistryFriendlyByteBuf b){UUID job=b.readUUID();UUID token=b.readUUID();String status=b.readUtf(64);int actions=b.readUnsignedByte();int count=b.readVarInt();if(count<0||count>64)throw new IllegalArgumentException("Recovery detail limit");ArrayList<String>lines=new ArrayList<>();for(int i=0;i<count;i++)lines.add(b.readUtf(512));return new View(job,token,status,actions,lines);}
            @Override public void encode(RegistryFriendlyByteBuf b,View p){b.writeUUID(p.job);b.writeUUID(p.token);b.writeUtf(p.status,64);b.writeByte(p.actions);b.writeVarInt(p.details.size());for(String line:p.details)b.writeUtf(line,512);}
        };
        @Override public Type<View> type(){return TYPE;}
    }

    public static final class ViewEvent extends Event { public final View view; public ViewEvent(View view){this.view=view;} }

    private RecoveryNetwork() {}
}
