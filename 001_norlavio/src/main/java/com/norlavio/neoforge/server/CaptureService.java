/*
 * Runs block captures on the server. request checks a player's two corners and origin, then queues
 * one Capture per player UUID under that player's server. Each call to tick advances the queued
 * captures within one shared time and step budget. A capture reads every block of its box in the
 * writer's order, compresses the result off-thread, then streams it to the player as Part packets
 * of up to 24 KiB. A failure sends one Part that carries only a code and drops the capture; stop
 * discards a server's captures without telling anyone.
 */
package com.norlavio.neoforge.server;

import com.norlavio.core.GridPos;
import com.norlavio.core.capture.CaptureAim;
import com.norlavio.neoforge.network.CaptureNetwork;
import com.norlavio.neoforge.schematic.SpongeSchematicWriter;
import com.norlavio.platform.ServerPackets;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_155;
import net.minecraft.class_156;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class CaptureService {
    /**
     * Keyed by server identity. Each inner LinkedHashMap holds at most two captures keyed by
     * player UUID, in arrival order, which is the order tick serves them.
     */
    private static final Map<MinecraftServer, Map<UUID, Capture>> ACTIVE = new IdentityHashMap<>();

    private static final class Capture {
        final class_3222 player;
        final class_3218 level;
        final CaptureNetwork.Request request;
        final class_2338 min;
        final SpongeSchematicWriter writer;
        final long started = System.nanoTime();
        /**
         * Index of the next block to read, from 0 up to writer.volume(); offset counts the
         * compressed bytes already sent.
         */
        int cursor;
        int offset;
        /**
         * Set once when reading ends; bytes keeps its joined result so join runs only once.
         */
        CompletableFuture<byte[]> encoded;
        byte[] bytes;

        Capture(class_3222 player, CaptureNetwork.Request request) {
            this.player = player;
            this.level = player.method_51469();
            this.request = request;
            // Corners are normalised per axis, so the two request points may come in any order;
            // e.g. x values 10 and 4 give min 4 and max 10.
            min = new class_2338(
                    Math.min(request.first().method_10263(), request.second().method_10263()),
                    Math.min(request.first().method_10264(), request.second().method_10264()),
                    Math.min(request.first().method_10260(), request.second().method_10260()));
            class_2338 max = new class_2338(
                    Math.max(request.first().method_10263(), request.second().method_10263()),
                    Math.max(request.first().method_10264(), request.second().method_10264()),
                    Math.max(request.first().method_10260(), request.second().method_10260()));
            // min, max and origin must each pass both level checks, else 'bounds'; the range check
            // comes after and throws 'too_far', and request turns these messages back into codes.
            for (class_2338 pos : List.of(min, max, request.origin()))
                if (level.method_31606(pos) || !level.method_8621().method_11952(pos))
                    throw new IllegalArgumentException("bounds");
            var at = grid(player.method_24515());
            for (class_2338 pos : List.of(min, max, request.origin()))
                if (!CaptureAim.inRange(at, grid(pos))) throw new IllegalArgumentException("too_far");
            writer = new SpongeSchematicWriter(min, max, request.origin(), class_155.method_16673().comp_4026().comp_4038());
        }
    }

    private static GridPos grid(class_2338 pos) {
        return new GridPos(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    private static boolean allowed(class_3222 player) {
        return ServerSettings.captureAccess().allows(player.method_64475(2), player.method_68878())
                && player.method_5805() && !player.method_7325();
    }

    public static void request(class_3222 player, CaptureNetwork.Request request) {
        // Returns with no reply at all when the server's method_18854 is false.
        if (!(player.method_51469().method_8503().method_18854())) return;
        if (!allowed(player)) {
            fail(player, request.id(), "denied");
            return;
        }
        var captures = ACTIVE.computeIfAbsent(player.method_51469().method_8503(), __ -> new LinkedHashMap<>());
        // One capture per player and two per server; a new request while one is running gets
        // 'busy' and does not replace it.
        if (captures.containsKey(player.method_5667()) || captures.size() >= 2) {
            fail(player, request.id(), "busy");
            return;
        }
        try {
            captures.put(player.method_5667(), new Capture(player, request));
        } catch (RuntimeException e) {
            // Any other constructor failure, including one thrown by the writer, is reported as
            // 'bounds'.
            fail(player, request.id(), "too_far".equals(e.getMessage()) ? "too_far" : "bounds");
        }
    }

    public static void tick(MinecraftServer server) {
        var captures = ACTIVE.get(server);
        if (captures == null) return;
        // The 2 ms deadline and 1024 reads are shared by all captures in this call, so the first
        // capture in order can use the whole budget while later ones only read on a later tick.
        long deadline = System.nanoTime() + 2_000_000L;
        int steps = 1024;
        for (Iterator<Capture> it = captures.values().iterator(); it.hasNext(); ) {
            var c = it.next();
            // A capture whose player object was replaced, or whose player changed level, is
            // dropped without any failure packet.
            if (server.method_3760().method_14602(c.player.method_5667()) != c.player
                    || c.player.method_51469() != c.level) {
                it.remove();
                continue;
            }
            try {
                if (!allowed(c.player)) throw new IllegalArgumentException("denied");
                // The limit is 60 seconds from construction, checked only on ticks that reach this
                // capture.
                if (System.nanoTime() - c.started > 60_000_000_000L) throw new IllegalArgumentException("expired");
                while (c.cursor < c.writer.volume() && steps > 0 && System.nanoTime() < deadline) {
                    steps--;
                    // writer.local turns the cursor into an offset from min, so blocks are
                    // appended in the writer's own order.
                    class_2338 pos = c.min.method_10081(c.writer.local(c.cursor));
                    // Column coordinates are block x and z shifted right by 4; e.g. x -1 gives -1
                    // and x 17 gives 1.
                    if (c.level.method_14178().method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4) == null)
                        throw new IllegalArgumentException("unloaded");
                    if (!c.level.method_8505(c.player, pos)) throw new IllegalArgumentException("protected");
                    class_2680 state = c.level.method_8320(pos);
                    // Excluded content is written as class_2246.field_10124's method_9564 state,
                    // so the appended count still equals volume.
                    if ((!c.request.blockEntities() && state.method_31709())
                            || (!c.request.fluids() && !state.method_26227().method_15769()))
                        state = class_2246.field_10124.method_9564();
                    c.writer.append(state);
                    c.cursor++;
                }
                // Reading is unfinished, so this capture resumes here on the next tick.
                if (c.cursor < c.writer.volume()) continue;
                // Compression starts once, on the class_156 executor, so the tick never waits for
                // it; the exception is wrapped so the handler below can unwrap its message.
                if (c.encoded == null) c.encoded = CompletableFuture.supplyAsync(() -> {
                    try { return SpongeSchematicWriter.compress(c.writer.finish()); }
                    catch (Exception e) { throw new CompletionException(e); }
                }, class_156.method_27958());
                if (!c.encoded.isDone()) continue;
                if (c.bytes == null) c.bytes = c.encoded.join();
                // At most four 24 KiB slices go out per tick; e.g. 100,000 bytes go as four slices
                // ending at 98,304, then a last 1,696-byte slice on the next tick.
                for (int i = 0; i < 4 && c.offset < c.bytes.length; i++) {
                    int end = Math.min(c.bytes.length, c.offset + 24 * 1024);
                    ServerPackets.sendToPlayer(c.player,
                            new CaptureNetwork.Part(c.request.id(), "", c.offset, c.bytes.length,
                                    Arrays.copyOfRange(c.bytes, c.offset, end)));
                    c.offset = end;
                }
                if (c.offset == c.bytes.length) it.remove();
            } catch (RuntimeException e) {
                Throwable root = e;
                // supplyAsync and join wrap failures in CompletionException; the loop walks down
                // to the exception that carries the real message.
                while (root instanceof CompletionException && root.getCause() != null)
                    root = root.getCause();
                String message = root.getMessage();
                // Only the listed codes pass through; a null or any other message becomes 'error'.
                fail(c.player, c.request.id(), Set.of("denied", "protected", "unloaded", "expired",
                        "palette_limit", "limit").contains(Objects.toString(message, "")) ? message : "error");
                it.remove();
            }
        }
        // An empty server entry is removed; the next request creates it again through
        // computeIfAbsent.
        if (captures.isEmpty()) ACTIVE.remove(server);
    }

    private static void fail(class_3222 player, UUID id, String code) {
        // Failures reuse the Part packet with a non-empty code, zero offset and length and no
        // payload; data parts carry an empty code.
        ServerPackets.sendToPlayer(player,
                new CaptureNetwork.Part(id, code, 0, 0, new byte[0]));
    }

    public static void stop(MinecraftServer server) {
        // Pending captures are discarded without sending any Part to their players.
        ACTIVE.remove(server);
    }

    private CaptureService() {}
}
