/*
 * Defines the custom payloads for survival jobs and connects them to handlers. The client sends
 * Start to begin a job and Control to act on a job by id. The server answers with Progress and
 * ManualPage, and the client handler posts each of these as a ProgressEvent or ManualEvent through
 * Events. Every payload follows one pattern: a TYPE in the norlavio namespace and a CODEC built by
 * codec() from a read lambda and a write lambda, whose field orders must match exactly. register()
 * must run against the NetworkRegistry before these channels can be used.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.survival.SurvivalService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class SurvivalNetwork {
    private SurvivalNetwork() {}

    /**
     * Actions travel by ordinal through writeEnum and readEnum, so the order of these constants is
     * part of the wire format.
     */
    public enum Action { LIST, PAUSE, RESUME, CANCEL, STATUS, MANUAL }

    public record Start(UUID id, UUID source, String name, MaterialNetwork.Draft draft) implements CustomPacketPayload {
        /**
         * The 256-character cap matches the readUtf and writeUtf limit in the codec, so any Start
         * that can be built can also be encoded.
         */
        public Start { if (name.length() > 256) throw new IllegalArgumentException("Invalid name"); }
        static final Type<Start> TYPE = SurvivalNetwork.type("survival_start");
        /**
         * Fields are read and written in the same order: id, source, name, then the draft handled
         * by MaterialNetwork.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Start> CODEC = codec(
            buffer -> new Start(buffer.readUUID(), buffer.readUUID(), buffer.readUtf(256), MaterialNetwork.readDraft(buffer)),
            (buffer, value) -> { buffer.writeUUID(value.id); buffer.writeUUID(value.source); buffer.writeUtf(value.name, 256); MaterialNetwork.writeDraft(buffer, value.draft); });
        @Override public Type<Start> type() { return TYPE; }
    }

    public record Control(UUID id, Action action) implements CustomPacketPayload {
        static final Type<Control> TYPE = SurvivalNetwork.type("survival_control");
        public static final StreamCodec<RegistryFriendlyByteBuf, Control> CODEC = codec(
            buffer -> new Control(buffer.readUUID(), buffer.readEnum(Action.class)),
            (buffer, value) -> { buffer.writeUUID(value.id); buffer.writeEnum(value.action); });
        @Override public Type<Control> type() { return TYPE; }
    }

    public record Progress(UUID id, String name, String status, String reason, int done, int total,
                           int matched, int owed, int manualCount) implements CustomPacketPayload {
        /**
         * Shorter form for senders with no manual entries; manualCount becomes 0.
         */
        public Progress(UUID id, String name, String status, String reason, int done, int total,
                        int matched, int owed) {
            this(id, name, status, reason, done, total, matched, owed, 0);
        }
        static final Type<Progress> TYPE = SurvivalNetwork.type("survival_progress");
        /**
         * Status is capped at 32 characters on the wire, while name and reason allow 256; a longer
         * string fails to encode rather than being cut short. The five counters are VarInts, so
         * each value from 0 to 127 takes one byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Progress> CODEC = codec(
            buffer -> new Progress(buffer.readUUID(), buffer.readUtf(256), buffer.readUtf(32), buffer.readUtf(256),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()),
            (buffer, value) -> { buffer.writeUUID(value.id); buffer.writeUtf(value.name, 256); buffer.writeUtf(value.status, 32);
                buffer.writeUtf(value.reason, 256); buffer.writeVarInt(value.done); buffer.writeVarInt(value.total);
                buffer.writeVarInt(value.matched); buffer.writeVarInt(value.owed); buffer.writeVarInt(value.manualCount); });
        @Override public Type<Progress> type() { return TYPE; }
    }

    public static final class ProgressEvent extends Event {
        public final Progress progress;
        public ProgressEvent(Progress progress) { this.progress = progress; }
    }

    public record ManualPage(UUID id, int page, int pages, boolean available, List<EntityCosts.Manual> entries)
            implements CustomPacketPayload {
        /**
         * The list is copied before the checks, so the record holds an immutable snapshot and the
         * size limit applies to that copy. A valid page satisfies 0 <= page < pages <= 64 and has
         * at most 64 entries: with pages = 3, page 0, 1 or 2 is accepted and page 3 throws. The
         * decoder calls this constructor too, so a malformed incoming page is rejected during
         * decoding.
         */
        public ManualPage(UUID id, int page, int pages, boolean available, List<EntityCosts.Manual> entries) {
            entries = List.copyOf(entries);
            if (page < 0 || pages < 1 || pages > 64 || page >= pages || entries.size() > 64)
                throw new IllegalArgumentException("Invalid manual page");
            this.id = id; this.page = page; this.pages = pages; this.available = available; this.entries = entries;
        }
        static final Type<ManualPage> TYPE = SurvivalNetwork.type("survival_manual");
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualPage> CODEC = codec(
            buffer -> new ManualPage(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), MaterialNetwork.readManual(buffer)),
            (buffer, value) -> { buffer.writeUUID(value.id); buffer.writeVarInt(value.page); buffer.writeVarInt(value.pages); buffer.writeBoolean(value.available); MaterialNetwork.writeManual(buffer, value.entries); });
        @Override public Type<ManualPage> type() { return TYPE; }
    }

    public static final class ManualEvent extends Event { public final ManualPage page; public ManualEvent(ManualPage page) { this.page = page; } }

    /**
     * All payload ids share the norlavio namespace, so each path must be distinct from the others.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("norlavio", path));
    }

    /**
     * Wraps a pair of lambdas as a StreamCodec. decode and encode only delegate to them, so all
     * field ordering lives in the lambdas passed in.
     */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> codec(
            Function<RegistryFriendlyByteBuf, T> read,
            BiConsumer<RegistryFriendlyByteBuf, T> write) {
        return new StreamCodec<RegistryFriendlyByteBuf, T>() {
            @Override public T decode(RegistryFriendlyByteBuf buffer) { return read.apply(buffer); }
            @Override public void encode(RegistryFriendlyByteBuf buffer, T value) { write.accept(buffer, value); }
        };
    }

    public static void register(NetworkRegistry r) {
        var n = r.registrar("6");
        // RecoveryNetwork registers its own payloads on the same registry before these four are
        // added.
        RecoveryNetwork.register(r);
        // The server-bound handlers act only when the sender is a ServerPlayer, and pass the
        // payload to that server's SurvivalService.
        n.playToServer(Start.TYPE, Start.CODEC,
            (p, c) -> { if (c.player() instanceof ServerPlayer s) SurvivalService.get(s.level().getServer()).start(s, p); });
        n.playToServer(Control.TYPE, Control.CODEC,
            (p, c) -> { if (c.player() instanceof ServerPlayer s) SurvivalService.get(s.level().getServer()).control(s, p); });
        // Client-bound payloads are not processed here; they are posted as events for listeners to
        // handle.
        n.playToClient(Progress.TYPE, Progress.CODEC, (p, c) -> Events.post(new ProgressEvent(p)));
        n.playToClient(ManualPage.TYPE, ManualPage.CODEC, (p, c) -> Events.post(new ManualEvent(p)));
    }
}
