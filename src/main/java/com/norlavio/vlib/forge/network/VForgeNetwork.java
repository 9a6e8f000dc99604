/*
 * Supplies the Forge side of VNetwork: install binds it to the installing mod's event bus, and
 * each network opened through it gets a Transport that carries all its channels over one Forge
 * SimpleChannel. Networks must be created before common setup; setup then queues open, which
 * closes the network to get a fingerprint and snapshot per-channel size limits, and only after
 * that can messages be sent. Each message is an Envelope of channel id and raw bytes, and received
 * envelopes are handed back to the network on the main thread.
 */
package com.norlavio.vlib.forge.network;

import com.norlavio.vlib.forge.network.client.VForgeNetworkClient;
import com.norlavio.vlib.network.VChannel;
import com.norlavio.vlib.network.VNetwork;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VForgeNetwork implements VNetwork.Services {

    private static final Logger LOG = LoggerFactory.getLogger(VForgeNetwork.class);

    private final IEventBus modBus;
    /**
     * Set once common setup begins and read by later Transport constructors; volatile so that
     * write is seen by them.
     */
    private volatile boolean setupStarted;

    private VForgeNetwork(final IEventBus modBus) {
        this.modBus = modBus;
        modBus.addListener((FMLCommonSetupEvent setup) -> this.setupStarted = true);
    }

    public static void install(final String modId) {
        Objects.requireNonNull(modId, "modId");
        final String active = ModLoadingContext.get().getActiveContainer().getModId();
        // Matching Forge's active container ensures getModEventBus below returns this mod's bus
        // rather than another mod's.
        if (!active.equals(modId)) {
            throw new IllegalStateException("VForgeNetwork.install(" + modId
                    + ") was called while Forge's active mod is " + active
                    + ": call it from that mod's @Mod constructor");
        }
        VNetwork.install(new VForgeNetwork(FMLJavaModLoadingContext.get().getModEventBus()));
    }

    @Override
    public VNetwork.Transport open(final VNetwork network) {
        return new Transport(network);
    }

    @Override
    public String displayName(final String modId) {
        // Falls back to the raw mod id when no loaded mod has that id; version falls back to "?"
        // the same way.
        return ModList.get()
                .getModContainerById(modId)
                .map(mod -> mod.getModInfo().getDisplayName())
                .orElse(modId);
    }

    @Override
    public String version(final String modId) {
        return ModList.get()
                .getModContainerById(modId)
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("?");
    }

    /**
     * Bytes is null when decoding failed, so received is handed a null array instead of partial
     * data.
     */
    private record Envelope(ResourceLocation id, byte[] bytes) {
    }

    private final class Transport implements VNetwork.Transport {

        private final VNetwork network;
        private volatile SimpleChannel channel;
        /**
         * Starts empty and is replaced by an unmodifiable snapshot when open runs, so a channel
         * missing from that snapshot gets the default cap in decode.
         */
        private volatile Map<ResourceLocation, Integer> limits = Map.of();

        Transport(final VNetwork net) {
            this.network = net;
            if (VForgeNetwork.this.setupStarted) {
                throw new IllegalStateException(net.modId()
                        + "'s network was created after Forge's common setup started:"
                        + " create it from the mod's @Mod constructor");
            }
            // enqueueWork runs open on the main thread after setup rather than on the thread the
            // setup event arrives on.
            VForgeNetwork.this.modBus.addListener(
                    (FMLCommonSetupEvent setup) -> setup.enqueueWork(this::open));
            if (FMLEnvironment.dist.isClient()) {
                VForgeNetworkClient.watch(net);
            }
        }

        private void open() {
            // The fingerprint from close serves as the protocol version and as both acceptance
            // checks, so a client and server connect only when their fingerprints are equal.
            final String fingerprint = this.network.close();
            this.limits = this.network.channels().stream()
                    .collect(Collectors.toUnmodifiableMap(VChannel::id, VChannel::limit));
            final SimpleChannel made = NetworkRegistry.newSimpleChannel(
                    new ResourceLocation(this.network.modId(), "vigenere"),
                    () -> fingerprint,
                    fingerprint::equals,
                    fingerprint::equals);
            // Only one message type, index 0, is registered; the channel id inside each Envelope
            // does the routing instead.
            made.registerMessage(0, Envelope.class, this::encode, this::decode, this::handle);
            this.channel = made;
        }

        private void encode(final Envelope msg, final FriendlyByteBuf buf) {
            // The id is put into the buffer before the bytes, the same order decode reads them
            // back.
            buf.m_130085_(msg.id());
            buf.m_130087_(msg.bytes());
        }

        private Envelope decode(final FriendlyByteBuf buf) {
            final ResourceLocation id;
            try {
                id = buf.m_130281_();
            } catch (RuntimeException malformed) {
                // The channel id could not be read.
                return new Envelope(new ResourceLocation(this.network.modId(), "unreadable"), null);
            }
            // Channels without a registered limit fall back to a fixed size cap.
            final int limit =
                    this.limits.getOrDefault(id, 1047552);
            try {
                final byte[] bytes = buf.m_130101_(limit);
                // Anything still readable after the array means trailing data: a 10-byte array
                // followed by 2 extra bytes yields an envelope with the id but null bytes.
                return new Envelope(id, buf.isReadable() ? null : bytes);
            } catch (RuntimeException malformed) {
                // Over the channel's limit or truncated.
                return new Envelope(id, null);
            }
        }

        private void handle(
                final Envelope msg, final Supplier<NetworkEvent.Context> ctx) {
            final NetworkEvent.Context context = ctx.get();
            // getSender is null for messages arriving on the client, so received gets a null
            // player there.
            final ServerPlayer from = context.getSender();
            // The network callback runs on the main thread; a thrown exception is logged with the
            // channel id instead of escaping, and the packet is marked handled either way.
            context.enqueueWork(() -> this.network.received(msg.id(), msg.bytes(), from))
                    .exceptionally(failure -> {
                        LOG.error("Handling {} failed", msg.id(), failure);
                        return null;
                    });
            context.setPacketHandled(true);
        }

        private SimpleChannel channel() {
            // Reads the volatile field once so the null check and the returned value use the same
            // reference.
            final SimpleChannel made = this.channel;
            if (made == null) {
                throw new IllegalStateException(this.network.modId()
                        + "'s network is not open before Forge's common setup");
            }
            return made;
        }

        @Override
        public void added(final VChannel<?> ch) {}

        @Override
        public void sendTo(
                final ServerPlayer player, final VChannel<?> ch, final byte[] bytes) {
            this.channel().send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new Envelope(ch.id(), bytes));
        }

        @Override
        public void sendToServer(final VChannel<?> ch, final byte[] bytes) {
            this.channel().sendToServer(new Envelope(ch.id(), bytes));
        }

        @Override
        public boolean clientConnected() {
            // A non-client distribution never counts as connected, and VForgeNetworkClient is
            // consulted only in a client one.
            return FMLEnvironment.dist.isClient() && VForgeNetworkClient.connected();
        }

        @Override
        public boolean serverHasMod() {
            // Outside a client distribution this answers true, so server-side callers never reach
            // the client-only class.
            return !FMLEnvironment.dist.isClient() || VForgeNetworkClient.serverHasMod();
        }

        @Override
        public void disconnectFromServer(final Component reason) {
            VForgeNetworkClient.disconnect(reason);
        }
    }
}
