// Stand-in for Fabric API's PayloadTypeRegistry (Fabric API cannot be had here).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The codecs of the payload types that may travel in one direction and phase. A payload whose type
 * is not registered here cannot be sent that way.
 */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {

    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistry<>("clientbound configuration");
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new PayloadTypeRegistry<>("serverbound configuration");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");

    private final String name;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CLIENTBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return SERVERBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /** Registers the codec of {@code type}; a type can be registered once. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException(type.id() + " is already registered as a " + name + " payload");
        }
    }

    /** Writes {@code payload} into {@code buf} with the codec of its type. */
    public void encode(B buf, CustomPacketPayload payload) {
        encode(buf, payload, codec(payload.type().id()));
    }

    @SuppressWarnings("unchecked")
    private static <B, T extends CustomPacketPayload> void encode(B buf, CustomPacketPayload payload, StreamCodec<? super B, T> codec) {
        codec.encode(buf, (T) payload);
    }

    /** Reads a payload of the type {@code id} from {@code buf}. */
    public CustomPacketPayload decode(Identifier id, B buf) {
        return codec(id).decode(buf);
    }

    private StreamCodec<? super B, ? extends CustomPacketPayload> codec(Identifier id) {
        StreamCodec<? super B, ? extends CustomPacketPayload> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException(id + " is not a registered " + name + " payload");
        }
        return codec;
    }
}
