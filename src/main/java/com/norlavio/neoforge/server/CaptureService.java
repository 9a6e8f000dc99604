/*
 * Captures a player-chosen box of blocks into a Sponge schematic, spread across server ticks, then
 * sends the compressed bytes back in parts. request checks permission, capacity, world bounds and
 * reach, then queues a Capture per player, with at most two per server. Each tick shares one time
 * and block budget across the queued captures in order. A capture that has read every block is
 * compressed on the IO pool and then sent four parts per tick. Any failure sends a Part that
 * carries an error code and no bytes, and removes the capture.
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

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Captures a bounded number of blocks per tick and streams the compressed schematic in chunks. */
public final class CaptureService {
    /**
     * Keyed by server identity; request only touches it on the server thread.
     */
    private static final Map<MinecraftServer, Map<UUID, Capture>> ACTIVE = new IdentityHashMap<>();

    private static final class Capture {
        final ServerPlayer player;
        final ServerLevel level;
        final CaptureNetwork.Request request;
        final BlockPos min;
        final SpongeSchematicWriter writer;
        /**
         * Start time in nanoseconds, used for the 60-second limit in tick.
         */
        final long started = System.nanoTime();
        /**
         * cursor is the index of the next block in the writer's order; offset is the next byte of
         * the compressed output to send.
         */
        int cursor;
        int offset;
        CompletableFuture<byte[]> encoded;
        byte[] bytes;

        Capture(ServerPlayer player, CaptureNetwork.Request request) {
            this.player = player;
            this.level = player.level();
            this.request = request;
            // Corners are normalised, so the two request points may come in either order.
            min = new BlockPos(Math.min(request.first().getX(), request.second().getX()),
                    Math.min(request.first().getY(), request.second().getY()),
                    Math.min(request.first().getZ(), request.second().getZ()));
            BlockPos max = new BlockPos(Math.max(request.first().getX(), request.second().getX()),
                    Math.max(request.first().getY(), request.second().getY()),
                    Math.max(request.first().getZ(), request.second().getZ()));
            // Constructor failures use the messages "bounds" and "too_far", which request turns
            // into failure codes.
            for (BlockPos pos : List.of(min, max, request.origin()))
                if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) throw new IllegalArgumentException("bounds");
            GridPos at = grid(player.blockPosition());
            for (BlockPos pos : List.of(min, max, request.origin()))
                if (!CaptureAim.inRange(at, grid(pos))) throw new IllegalArgumentException("too_far");
            writer = new SpongeSchematicWriter(min, max, request.origin(), SharedConstants.getCurrentVersion().dataVersion().version());
        }
    }

    private static GridPos grid(BlockPos pos) { return new GridPos(pos.getX(), pos.getY(), pos.getZ()); }

    private static boolean allowed(ServerPlayer p) {
        // Checked at request time and again on every tick, so losing permission, dying or becoming
        // a spectator cancels a capture.
        return ServerSettings.captureAccess().allows(p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER), p.isCreative()) && p.isAlive() && !p.isSpectator();
    }

    public static void request(ServerPlayer player, CaptureNetwork.Request request) {
        if (!player.level().getServer().isSameThread()) return;
        if (!allowed(player)) { fail(player, request.id(), "denied"); return; }
        Map<UUID, Capture> captures = ACTIVE.computeIfAbsent(player.level().getServer(), s -> new LinkedHashMap<>());
        // Refuses a second capture from the same player, or any capture while two are already
        // active on this server.
        if (captures.containsKey(player.getUUID()) || captures.size() >= 2) { fail(player, request.id(), "busy"); return; }
        try { captures.put(player.getUUID(), new Capture(player, request)); }
        catch (RuntimeException e) { fail(player, request.id(), "too_far".equals(e.getMessage()) ? "too_far" : "bounds"); }
    }

    public static void tick(MinecraftServer server) {
        Map<UUID, Capture> captures = ACTIVE.get(server);
        if (captures == null) return;
        // The budget of 2,000,000 ns (2 ms) and 1024 blocks is shared by all captures, so the
        // first in insertion order can use all of it and leave later ones waiting.
        long deadline = System.nanoTime() + 2_000_000L;
        int steps = 1024;
        Iterator<Capture> it = captures.values().iterator();
        while (it.hasNext()) {
            Capture c = it.next();
            // A player who logged out, was replaced or changed level is dropped without a failure
            // message.
            if (server.getPlayerList().getPlayer(c.player.getUUID()) != c.player || c.player.level() != c.level) { it.remove(); continue; }
            try {
                if (!allowed(c.player)) throw new IllegalArgumentException("denied");
                // 60_000_000_000 ns is 60 seconds from the request.
                if (System.nanoTime() - c.started > 60_000_000_000L) throw new IllegalArgumentException("expired");
                while (c.cursor < c.writer.volume() && steps > 0 && System.nanoTime() < deadline) {
                    --steps; BlockPos pos = c.min.offset(c.writer.local(c.cursor));
                    // Shifting right by 4 gives the chunk coordinate (x = 37 gives chunk 2);
                    // getChunkNow does not load chunks, so an unloaded chunk ends the capture.
                    if (c.level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) throw new IllegalArgumentException("unloaded");
                    if (!c.level.mayInteract(c.player, pos)) throw new IllegalArgumentException("protected");
                    BlockState state = c.level.getBlockState(pos);
                    // Blocks with block entities or fluids that the request excludes are written
                    // as air.
                    if ((!c.request.blockEntities() && state.hasBlockEntity()) || (!c.request.fluids() && !state.getFluidState().isEmpty()))
                        state = Blocks.AIR.defaultBlockState();
                    c.writer.append(state); ++c.cursor;
                }
                // Not every block has been read yet; the capture moves on to the next one.
                if (c.cursor < c.writer.volume()) continue;
                // Compression starts only once; checked exceptions are wrapped so that the future
                // fails.
                if (c.encoded == null) c.encoded = CompletableFuture.supplyAsync(() -> {
                    try { return SpongeSchematicWriter.compress(c.writer.finish()); }
                    catch (Exception e) { throw new CompletionException(e); }
                }, Util.ioPool());
                if (!c.encoded.isDone()) continue;
                // The future is already done here, so join does not block; a failed future throws
                // a CompletionException, handled below.
                if (c.bytes == null) c.bytes = c.encoded.join();
                // Sends up to 4 parts per tick, each at most PART_BYTES long and carrying its
                // offset and the total length.
                for (int i = 0; i < 4 && c.offset < c.bytes.length; ++i) {
                    int end = Math.min(c.bytes.length, c.offset + CaptureNetwork.PART_BYTES);
                    ServerPackets.sendToPlayer(c.player,
                            new CaptureNetwork.Part(c.request.id(), "", c.offset, c.bytes.length, Arrays.copyOfRange(c.bytes, c.offset, end)));
                    c.offset = end;
                }
                if (c.offset == c.bytes.length) it.remove();
            } catch (RuntimeException e) {
                Throwable root = e;
                while (root instanceof CompletionException && root.getCause() != null) root = root.getCause();
                String message = root.getMessage();
                // Only the listed messages are passed through; anything else, including null, is
                // reported as "error".
                fail(c.player, c.request.id(), Set.of("denied", "protected", "unloaded", "expired", "palette_limit", "limit").contains(Objects.toString(message, "")) ? message : "error");
                it.remove();
            }
        }
        if (captures.isEmpty()) ACTIVE.remove(server);
    }

    private static void fail(ServerPlayer p, UUID id, String code) {
        // The code is non-empty only here; successful parts send an empty code.
        ServerPackets.sendToPlayer(p, new CaptureNetwork.Part(id, code, 0, 0, new byte[0]));
    }

    public static void stop(MinecraftServer server) { ACTIVE.remove(server); }

    private CaptureService() {}
}
