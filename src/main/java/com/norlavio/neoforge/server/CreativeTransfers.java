/*
 * One instance per server coordinates chunked schematic uploads, a single running paste or undo
 * job, and history browsing. Instances are kept in a static map and driven by tick. For an upload,
 * begin registers a Transfer and part appends chunks until the buffer is complete. The bytes are
 * then decoded on one background thread, and the result comes back to the server thread to start a
 * paste job. Each tick, advance expires stale uploads, steps history browses within a
 * one-millisecond budget, ticks the running job and sends progress every 20 ticks. Final replies
 * are cached per player and request id, so a repeated request gets the same answer.
 */
package com.norlavio.neoforge.server;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.network.CreativeNetwork;
import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.neoforge.network.UploadBuffer;
import com.norlavio.neoforge.schematic.ImportException;
import com.norlavio.neoforge.schematic.SchematicReaders;
import com.norlavio.platform.ServerPackets;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Server-wide upload slot, single paste/undo job slot and history browsing. */
public final class CreativeTransfers implements AutoCloseable {
    /**
     * IdentityHashMap matches servers by reference, not by equals.
     */
    private static final Map<MinecraftServer, CreativeTransfers> SERVICES = new IdentityHashMap<>();
    private final MinecraftServer server;
    /**
     * One daemon thread shared by upload decoding, history loading and the paster jobs. Because it
     * is single-threaded, these tasks run one at a time in submission order.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "simple-schematics-import"); t.setDaemon(true); return t; });
    /**
     * Pending uploads by player UUID. Both begin and undo refuse while any entry exists, so at
     * most one upload is pending server-wide.
     */
    private final Map<UUID, Transfer> transfers = new HashMap<>();
    /**
     * Final replies in insertion order, trimmed to 256 oldest-first by reply and used by replay.
     */
    private final LinkedHashMap<Key, CreativeNetwork.Reply> recent = new LinkedHashMap<>();
    /**
     * Time of each player's last accepted begin or undo, used by throttle and capped at 4096
     * entries.
     */
    private final LinkedHashMap<UUID, Long> lastAction = new LinkedHashMap<>();
    private boolean closed;
    private Running running;
    /**
     * Open history browses by player. A player without one may open one only while fewer than 8
     * exist.
     */
    private final Map<UUID, Browse> browsing = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, Long> lastHistory = new LinkedHashMap<>();

    private record HistoryData(List<CreativeRecord> records, List<HistoryNetwork.Row> rows) {}

    /**
     * Goes through three stages: the async load, then rows once the load has been consumed (null
     * until then), then an inspection of the selected record.
     */
    private static final class Browse {
        final HistoryNetwork.Request request;
        final ServerPlayer player;
        final long started = System.nanoTime();
        final CompletableFuture<HistoryData> load;
        List<HistoryNetwork.Row> rows;
        UndoSelection inspection;

        Browse(HistoryNetwork.Request request, ServerPlayer player, CompletableFuture<HistoryData> load) {
            this.request = request; this.player = player; this.load = load;
        }
    }

    private record Running(UUID owner, UUID request, boolean undo, CreativePaster.Job job) {}

    private CreativeTransfers(MinecraftServer server) { this.server = server; }
    /**
     * Creates the service on first use for a server.
     */
    public static CreativeTransfers get(MinecraftServer server) {
        return SERVICES.computeIfAbsent(server, CreativeTransfers::new);
    }
    public static void stop(MinecraftServer server) {
        CreativeTransfers service = SERVICES.remove(server);
        if (service != null) service.close();
    }
    public static void tick(MinecraftServer server) {
        CreativeTransfers service = SERVICES.get(server);
        if (service != null) service.advance();
    }

    /**
     * Paster and history are built fresh on each call, so setting changes apply to the next
     * operation. The MiB settings become bytes, for example 64 becomes 67,108,864.
     */
    private CreativePaster paster() { return new CreativePaster(history()); }

    private CreativeHistory history() {
        return new CreativeHistory(server.getWorldPath(LevelResource.ROOT).resolve("data/norlavio/creative"),
                ServerSettings.HISTORY_MIB.get() * 1024L * 1024L,
                ServerSettings.GLOBAL_HISTORY_MIB.get() * 1024L * 1024L);
    }

    /**
     * The order of checks matters. A cached final reply is resent first. The same request already
     * running only gets progress. Any other running job is busy. A duplicate begin for the pending
     * upload is ignored. Only after that come refusal, validation and throttling. Every failure
     * goes through failure, which replies and caches the reply.
     */
    public void begin(ServerPlayer player, CreativeNetwork.Begin begin) {
        try {
            CreativePaster.authorize(player); expire();
            if (replay(player, begin.id())) return;
            if (running != null && running.owner.equals(player.getUUID()) && running.request.equals(begin.id())) {
                progress(player);
                return;
            }
            if (running != null) throw new PasteException("busy");
            Transfer active = transfers.get(player.getUUID());
            if (active != null && active.intent.id().equals(begin.id())) return;
            String refused = SchematicSending.refusal(player);
            if (refused != null) throw new PasteException(refused);
            // The turns value must be 0 to 3, and the length 1 to MAX_UPLOAD bytes.
            if (begin.turns() < 0 || begin.turns() > 3 || begin.length() <= 0
                    || begin.length() > CreativeNetwork.MAX_UPLOAD) throw new PasteException("upload");
            // Throttle records the time before the busy check, so a refused attempt still counts
            // toward the one-second limit.
            throttle(player.getUUID()); if (!transfers.isEmpty()) throw new PasteException("busy");
            // The dimension is captured now and compared again after decoding.
            transfers.put(player.getUUID(), new Transfer(begin, player.level().dimension().identifier().toString()));
        } catch (Exception ex) { failure(player, begin.id(), ex); }
    }

    public void part(ServerPlayer player, CreativeNetwork.Part part) {
        Transfer transfer = transfers.get(player.getUUID());
        // Parts for another request id, or with no pending upload, are dropped silently.
        if (transfer == null || !transfer.intent.id().equals(part.id())) return;
        try {
            CreativePaster.authorize(player);
            // Parts that arrive after decoding has started are ignored.
            if (transfer.decoding) return;
            // 60 seconds in nanoseconds, measured from begin.
            if (System.nanoTime() - transfer.created > 60_000_000_000L)
                throw new PasteException("upload");
            // A false result leaves the transfer waiting for more parts.
            if (!transfer.buffer.append(part.offset(), part.bytes())) return;
            transfer.decoding = true;
            // The buffer is released once its bytes have been taken.
            byte[] uploaded = transfer.buffer.complete(); transfer.buffer = null;
            // Decode off-thread, then finish on the server thread.
            CompletableFuture.supplyAsync(() -> {
                try {
                    return Substitutions.apply(
                            SchematicReaders.read(readUpload(uploaded)), transfer.intent.options());
                } catch (Exception ex) { throw new CompletionException(ex); }
            }, decoder).whenComplete((schematic, error) -> server.execute(() -> {
                // Runs on the server thread. If the service was closed, or this transfer was
                // removed or replaced, the result is dropped. expire skips decoding transfers, so
                // the entry is still present here.
                if (closed || transfers.get(player.getUUID()) != transfer) return;
                transfers.remove(player.getUUID());
                // A player who reconnected has a new object. Their result is dropped without a
                // reply, and the entry is already removed.
                if (server.getPlayerList().getPlayer(player.getUUID()) != player) return;
                try {
                    if (error != null) throw new CompletionException(error);
                    if (!player.level().dimension().identifier().toString()
                            .equals(transfer.dimension)) throw new PasteException("dimension");
                    CreativeNetwork.Begin b = transfer.intent;
                    BlockPos p = b.anchor();
                    PlacementTransform transform = new PlacementTransform(
                            new GridPos(p.getX(), p.getY(), p.getZ()),
                            b.turns(), b.mirrorX(), b.mirrorZ());
                    // Busy and refusal are checked again because state may have changed while
                    // decoding ran.
                    if (running != null) throw new PasteException("busy");
                    String refused = SchematicSending.refusal(player);
                    if (refused != null) throw new PasteException(refused);
                    // The supplier lets the job look up the owner's current player object on later
                    // ticks.
                    CreativePaster.Job job = paster().startPaste(player, b.id(), b.name(),
                            schematic, transform, b.includeAir(), b.omitEntities(),
                            b.copyContents(), b.includeMobs(), decoder,
                            () -> server.getPlayerList().getPlayer(player.getUUID()));
                    running = new Running(player.getUUID(), b.id(), false, job);
                    progress(player);
                } catch (Exception ex) { failure(player, transfer.intent.id(), ex); }
            }));
        } catch (Exception ex) { transfers.remove(player.getUUID()); failure(player, part.id(), ex); }
    }

    /**
     * Reads gzip-compressed NBT with a 512 MiB accounting limit. Any failure becomes the generic
     * upload error and the cause is discarded.
     */
    private static CompoundTag readUpload(byte[] uploaded) {
        try {
            return NbtIo.readCompressed(new ByteArrayInputStream(uploaded),
                    NbtAccounter.create(512L * 1024 * 1024));
        } catch (Exception ex) { throw new PasteException("upload"); }
    }

    /**
     * Follows the same checks as begin, but the job starts at once because there is nothing to
     * upload.
     */
    public void undo(ServerPlayer player, CreativeNetwork.Undo undo) {
        try {
            CreativePaster.authorize(player);
            if (replay(player, undo.id())) return;
            if (running != null && running.owner.equals(player.getUUID()) && running.request.equals(undo.id())) {
                progress(player);
                return;
            }
            if (running != null) throw new PasteException("busy");
            Transfer active = transfers.get(player.getUUID());
            if (active != null && active.intent.id().equals(undo.id())) return;
            // Undo is also refused while any upload is pending.
            throttle(player.getUUID()); if (!transfers.isEmpty()) throw new PasteException("busy");
            CreativePaster.Job job = paster().startUndo(player, undo.record(), undo.partial(), decoder,
                    () -> server.getPlayerList().getPlayer(player.getUUID()));
            running = new Running(player.getUUID(), undo.id(), true, job);
            progress(player);
        } catch (Exception ex) { failure(player, undo.id(), ex); }
    }

    public void browse(ServerPlayer player, HistoryNetwork.Request request) {
        // A cancel removes the browse only when its request id matches the open one.
        if (request.cancel()) {
            Browse old = browsing.get(player.getUUID());
            if (old != null && old.request.request().equals(request.request())) {
                browsing.remove(player.getUUID()); old.load.cancel(false);
            }
            return;
        }
        try {
            CreativePaster.authorize(player);
            Browse old = browsing.get(player.getUUID());
            // Two 250 ms limits apply: one against a browse that started recently, and one against
            // the player's last accepted browse.
            if (old != null && System.nanoTime() - old.started < 250_000_000L) {
                historyReply(player, request.request(), "busy", List.of(), null);
                return;
            }
            long now = System.nanoTime();
            if (now - lastHistory.getOrDefault(player.getUUID(), 0L) < 250_000_000L) {
                historyReply(player, request.request(), "busy", List.of(), null);
                return;
            }
            lastHistory.put(player.getUUID(), now);
            while (lastHistory.size() > 4096) lastHistory.remove(lastHistory.keySet().iterator().next());
            // cancel(false) does not interrupt a load already running on the decoder thread. Its
            // result is simply never read.
            if (old != null) old.load.cancel(false);
            // Because && binds tighter, the limit of 8 applies only to players without a browse,
            // so replacing your own browse is always allowed. Any job or pending upload blocks
            // browsing.
            if (old == null && browsing.size() >= 8 || running != null
                    || !transfers.isEmpty()) {
                historyReply(player, request.request(), "busy", List.of(), null);
                return;
            }
            UUID owner = player.getUUID();
            CreativeHistory store = history();
            // The loader joins live records with expired rows whose ids are no longer live. It
            // sorts oldest first and keeps the newest 32, so 40 rows lose the 8 oldest.
            var load = CompletableFuture.<HistoryData>supplyAsync(() -> {
                try {
                    List<CreativeRecord> records = store.records(owner);
                    var rows = new ArrayList<HistoryNetwork.Row>(
                            records.stream().map(HistoryRecordView::row).toList());
                    var live = new HashSet<UUID>(); records.forEach(r -> live.add(r.id()));
                    for (HistoryNetwork.Row expired : store.expired(owner))
                        if (!live.contains(expired.id())) rows.add(expired);
                    rows.sort(Comparator.comparingLong(HistoryNetwork.Row::created));
                    while (rows.size() > 32) rows.removeFirst();
                    return new HistoryData(records, List.copyOf(rows));
                } catch (Exception ex) { throw new CompletionException(ex); }
            }, decoder);
            // Replaces any previous browse entry for this player.
            browsing.put(owner, new Browse(request, player, load));
            historyReply(player, request.request(), "loading", List.of(), null);
        } catch (Exception ex) {
            historyReply(player, request.request(), "unavailable", List.of(), null);
        }
    }

    private void advanceHistory() {
        // One millisecond shared by every browse and its inspection step. Entries not reached
        // before the deadline wait for the next tick, in insertion order.
        long deadline = System.nanoTime() + 1_000_000L;
        Iterator<Map.Entry<UUID, Browse>> iterator = browsing.entrySet().iterator();
        while (iterator.hasNext() && System.nanoTime() < deadline) {
            Browse b = iterator.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(b.player.getUUID());
            // If the player left or reconnected, the browse is dropped without a reply.
            if (player != b.player) {
                b.load.cancel(false); iterator.remove(); continue;
            }
            if (System.nanoTime() - b.started > 60_000_000_000L) {
                historyReply(player, b.request.request(), "expired",
                        b.rows == null ? List.of() : b.rows, null);
                b.load.cancel(false); iterator.remove(); continue;
            }
            try {
                CreativePaster.authorize(player);
                if (!b.load.isDone()) continue;
                // This block runs once per browse, because it either sets rows or removes the
                // entry. A failed load makes join throw, and that ends in unavailable.
                if (b.rows == null) {
                    HistoryData data = b.load.join();
                    b.rows = data.rows();
                    if (b.request.selected() == null) {
                        historyReply(player, b.request.request(), "ready", b.rows, null);
                        iterator.remove(); continue;
                    }
                    // The selected record must be among the 32 rows kept.
                    HistoryNetwork.Row selectedRow = data.rows().stream()
                            .filter(r -> r.id().equals(b.request.selected())).findFirst()
                            .orElseThrow(() -> new PasteException("no_history"));
                    if (selectedRow.status().equals("EXPIRED")) {
                        historyReply(player, b.request.request(), "expired_record", List.of(selectedRow), null);
                        iterator.remove(); continue;
                    }
                    CreativeRecord record = data.records().stream()
                            .filter(r -> r.id().equals(b.request.selected())).findFirst()
                            .orElseThrow(() -> new PasteException("no_history"));
                    // Rows narrow to the selected record alone, so getFirst below is that record's
                    // row.
                    b.rows = data.rows().stream().filter(r -> r.id().equals(record.id())).toList();
                    if (!record.dimension().equals(player.level().dimension())) {
                        historyReply(player, b.request.request(), "dimension", b.rows, null);
                        iterator.remove(); continue;
                    }
                    // Only COMPLETE records are inspected. Other statuses are reported and end the
                    // browse.
                    if (record.status() != CreativeRecord.Status.COMPLETE) {
                        historyReply(player, b.request.request(), record.status()
                                == CreativeRecord.Status.UNDONE ? "restored"
                                : record.status() == CreativeRecord.Status.ROLLED_BACK
                                ? "rolled_back" : "recovery", b.rows, null);
                        iterator.remove(); continue;
                    }
                    b.inspection = new UndoSelection(record, player);
                }
                // Checked on every pass because the player can change dimension while the
                // inspection runs.
                if (!b.rows.getFirst().dimension().equals(
                        player.level().dimension().identifier().toString()))
                    throw new PasteException("dimension");
                b.inspection.tick(deadline, 4096);
                if (b.inspection.done()) {
                    historyReply(player, b.request.request(), "inspected", b.rows, b.inspection);
                    iterator.remove();
                } else if (server.getTickCount() % 20 == 0) {
                    historyReply(player, b.request.request(), "inspecting", b.rows, null);
                }
            } catch (PasteException ex) {
                // The reply status is the message without the length of the norlavio.paste.
                // prefix. The chunks status keeps the browse alive and is retried next tick. Any
                // other status ends it.
                String key = ex.getMessage().substring("norlavio.paste.".length());
                if (key.equals("chunks")) {
                    if (server.getTickCount() % 20 == 0)
                        historyReply(player, b.request.request(), "chunks", b.rows, null);
                    continue;
                }
                historyReply(player, b.request.request(), key, b.rows == null ? List.of() : b.rows, null);
                iterator.remove();
            } catch (Exception ex) {
                NorlaVio.LOGGER.warn("History inspection failed; records retained", ex);
                historyReply(player, b.request.request(), "unavailable", List.of(), null);
                iterator.remove();
            }
        }
    }

    private void historyReply(ServerPlayer player, UUID request, String status,
            List<HistoryNetwork.Row> rows, UndoSelection inspection) {
        // Inspection counts and examples are zero or empty unless an inspection has finished.
        ServerPackets.sendToPlayer(player, new HistoryNetwork.Page(request, status, rows,
                inspection == null ? 0 : inspection.conflicts(),
                inspection == null ? 0 : inspection.selectedBlockCount(),
                inspection == null ? 0 : inspection.selectedEntities().cardinality(),
                inspection == null ? List.of() : inspection.examples()));
    }

    private void advance() {
        expire(); advanceHistory();
        if (running != null) {
            // The job budget converts the microsecond setting to nanoseconds, so 2000 becomes
            // 2,000,000.
            running.job.tick(System.nanoTime() + ServerSettings.TICK_MICROS.get() * 1000L,
                    ServerSettings.TICK_STEPS.get());
            ServerPlayer player = server.getPlayerList().getPlayer(running.owner);
            // The job slot is cleared even when the owner is offline. In that case no reply is
            // sent or cached, so a later replay finds nothing.
            if (running.job.done()) {
                if (player != null) {
                    if (running.job.failure() != null) failure(player, running.request, running.job.failure());
                    else {
                        CreativePaster.Result result = running.job.result();
                        // A paste sends four arguments: changed, expired, entities and omitted
                        // mobs. An undo sends changed and entities.
                        reply(player, running.request, running.undo
                                ? "norlavio.paste.undone"
                                : "norlavio.paste.done", running.undo
                                ? List.of(result.changed() + "", result.entities() + "")
                                : List.of(result.changed() + "", "" + result.expired(),
                                        result.entities() + "", "" + result.omittedMobs()));
                    }
                }
                running = null;
            } else if (player != null && server.getTickCount() % 20 == 0) progress(player);
        }
        // Pending uploads get a waiting notice every 20 ticks. These notices are sent directly and
        // not cached.
        if (server.getTickCount() % 20 == 0) {
            for (var entry : transfers.entrySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) ServerPackets.sendToPlayer(player, new CreativeNetwork.Reply(
                        entry.getValue().intent.id(), "norlavio.paste.waiting", List.of(), false));
            }
        }
    }
    private void progress(ServerPlayer player) {
        ServerPackets.sendToPlayer(player, new CreativeNetwork.Reply(running.request,
                "norlavio.job." + running.job.progress(),
                List.of(Math.max(0, running.job.completed()) + "", "" + running.job.total()), false));
    }

    /**
     * Allows one begin or undo per player per second. put on an existing key keeps its place in a
     * LinkedHashMap, so trimming removes the earliest-inserted players, not the least recently
     * active.
     */
    private void throttle(UUID owner) {
        long now = System.nanoTime(), last = lastAction.getOrDefault(owner, 0L);
        if (now - last < 1_000_000_000L) throw new PasteException("busy");
        lastAction.put(owner, now);
        while (lastAction.size() > 4096) lastAction.remove(lastAction.keySet().iterator().next());
    }

    private void expire() {
        // Decoding transfers are skipped because the decode callback removes them itself.
        transfers.entrySet().removeIf(e -> !e.getValue().decoding
                && (System.nanoTime() - e.getValue().created > 60_000_000_000L
                || server.getPlayerList().getPlayer(e.getKey()) == null));
    }

    private boolean replay(ServerPlayer player, UUID id) {
        CreativeNetwork.Reply reply = recent.get(new Key(player.getUUID(), id));
        if (reply == null) return false;
        ServerPackets.sendToPlayer(player, reply); return true;
    }

    private void failure(ServerPlayer player, UUID id, Throwable ex) {
        while (ex instanceof CompletionException && ex.getCause() != null) ex = ex.getCause();
        // An ImportException passes at most four arguments, each cut to 512 characters. Unknown
        // failures are logged and reported as storage.
        if (ex instanceof PasteException) reply(player, id, ex.getMessage(), List.of());
        else if (ex instanceof ImportException imported)
            reply(player, id, imported.getMessage(), Arrays.stream(imported.arguments()).limit(4)
                    .map(String::valueOf).map(s -> s.substring(0, Math.min(512, s.length()))).toList());
        else {
            NorlaVio.LOGGER.error("Creative schematic operation failed; inspect retained history before retrying", ex);
            reply(player, id, "norlavio.paste.storage", List.of());
        }
    }

    private void reply(ServerPlayer player, UUID id, String key, List<String> args) {
        CreativeNetwork.Reply reply = new CreativeNetwork.Reply(id, key, args);
        recent.put(new Key(player.getUUID(), id), reply);
        while (recent.size() > 256) recent.remove(recent.keySet().iterator().next());
        ServerPackets.sendToPlayer(player, reply);
    }

    @Override public void close() {
        // Setting closed makes pending decode callbacks drop their results. shutdown still lets
        // queued decoder tasks finish, and browse loads are forgotten without being cancelled.
        closed = true; transfers.clear(); recent.clear(); browsing.clear();
        if (running != null) running.job.close(); running = null;
        decoder.shutdown();
    }

    private record Key(UUID owner, UUID id) {}

    private static final class Transfer {
        final CreativeNetwork.Begin intent; final String dimension; final long created = System.nanoTime();
        UploadBuffer buffer; boolean decoding;
        Transfer(CreativeNetwork.Begin intent, String dimension) {
            this.intent = intent; this.dimension = dimension; buffer = new UploadBuffer(intent.length());
        }
    }

    /**
     * Reports how many uploads are pending, which is at most one.
     */
    public int transferCount() {
        return transfers.size();
    }
}
