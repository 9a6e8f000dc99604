/*
 * Runs uploaded schematic pastes, undos and history browsing, with one service per server
 * instance: get creates it, tick drives it and stop closes it. begin checks a request and
 * registers a Transfer, and part fills that Transfer's buffer. A complete upload is decoded on the
 * single decoder thread, then handed back through server.execute to start a CreativePaster job
 * held in running. advance times out stale uploads, steps history loads and inspections, drives
 * the running job within a time budget and reports progress. Final replies are cached per player
 * and request id, so a resent request gets the same answer again.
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
import java.nio.file.Path;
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

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class CreativeTransfers implements AutoCloseable {
    /**
     * Keyed by object identity, so each server instance has its own service.
     */
    private static final Map<MinecraftServer, CreativeTransfers> SERVICES = new IdentityHashMap<>();
    private final MinecraftServer server;
    /**
     * A single daemon thread runs upload decoding, history loads and the executor work passed to
     * each job, one task after another, and it does not keep the JVM alive.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "simple-schematics-import");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Uploads keyed by the sender's UUID; begin adds an entry only when this map is empty.
     */
    private final Map<UUID, Transfer> transfers = new HashMap<>();
    /**
     * Final replies keyed by player and request id, kept in insertion order so the oldest entry
     * beyond 256 is evicted first.
     */
    private final LinkedHashMap<Key, CreativeNetwork.Reply> recent = new LinkedHashMap<>();
    /**
     * Time of each player's last accepted begin or undo, used by throttle and capped at 4096
     * entries.
     */
    private final LinkedHashMap<UUID, Long> lastAction = new LinkedHashMap<>();
    /**
     * Set by close; a decode completion that finds it set does nothing.
     */
    private boolean closed;
    private Running running;
    /**
     * One pending history request per player; at most 8 may be open before a new player is told
     * busy.
     */
    private final Map<UUID, Browse> browsing = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, Long> lastHistory = new LinkedHashMap<>();

    /**
     * Result of one history load: the live records and the merged, trimmed rows shown to the
     * client.
     */
    private record HistoryData(List<CreativeRecord> records, List<HistoryNetwork.Row> rows) {
    }

    /**
     * State of one history request across several advance calls: rows stays null until the load is
     * consumed, and inspection is set only when a selected record is COMPLETE.
     */
    private static final class Browse {
        final HistoryNetwork.Request request;
        final class_3222 player;
        final long started = System.nanoTime();
        final CompletableFuture<HistoryData> load;
        List<HistoryNetwork.Row> rows;
        UndoSelection inspection;

        Browse(HistoryNetwork.Request request, class_3222 player,
            CompletableFuture<HistoryData> load) {
            this.request = request;
            this.player = player;
            this.load = load;
        }
    }

    // Decompresses the uploaded NBT with a 512 MiB accounting quota.
    private static class_2487 readUpload(byte[] uploaded) {
        // Any read failure, including going over the quota, becomes the same "upload" key that a
        // bad begin produces.
        try {
            return class_2507.method_10629(new ByteArrayInputStream(uploaded),
                class_2505.method_53899(536870912L));
        } catch (Exception exception) {
            throw new PasteException("upload");
        }
    }

    public int transferCount() {
        return transfers.size();
    }

    private CreativeTransfers(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Builds the service the first time a server asks for it, and returns that same instance until
     * stop removes it.
     */
    public static CreativeTransfers get(MinecraftServer server) {
        return SERVICES.computeIfAbsent(server, CreativeTransfers::new);
    }

    /**
     * After removal, tick finds no service, so advance no longer runs for this server.
     */
    public static void stop(MinecraftServer server) {
        CreativeTransfers service = SERVICES.remove(server);
        if (service != null) service.close();
    }

    public static void tick(MinecraftServer server) {
        CreativeTransfers service = SERVICES.get(server);
        if (service != null) service.advance();
    }

    private CreativePaster paster() {
        return new CreativePaster(history());
    }

    private CreativeHistory history() {
        // A new CreativeHistory is built on each call from the current settings, given in MiB and
        // converted to bytes; for example 8 gives 8388608.
        Path path = server.method_27050(class_5218.field_24188)
            .resolve("data/norlavio/creative");
        return new CreativeHistory(path, ServerSettings.HISTORY_MIB.get() * 1024L * 1024L,
            ServerSettings.GLOBAL_HISTORY_MIB.get() * 1024L * 1024L);
    }

    /**
     * The checks run in a set order. The cached reply and the same-request progress come first, so
     * a resent begin is answered without being throttled. Busy and refusal checks follow, then
     * validation, then the throttle, and the single-upload rule comes last. Every exception ends
     * in failure, which sends a reply and caches it.
     */
    public void begin(class_3222 player, CreativeNetwork.Begin begin) {
        try {
            CreativePaster.authorize(player);
            expire();
            if (replay(player, begin.id())) return;
            if (running != null && running.owner.equals(player.method_5667()) && running.request.equals(begin.id())) {
                progress(player);
                return;
            }
            if (running != null) throw new PasteException("busy");
            Transfer active = transfers.get(player.method_5667());
            // A repeated begin for an upload still in progress is ignored, so the client goes on
            // sending parts.
            if (active != null && active.intent.id().equals(begin.id())) return;
            String refused = SchematicSending.refusal(player);
            if (refused != null) throw new PasteException(refused);
            // Rotation must be 0 to 3 and the declared length from 1 to 67108864 bytes.
            if (begin.turns() < 0 || begin.turns() > 3 || begin.length() <= 0 || begin.length() > 67108864)
                throw new PasteException("upload");
            throttle(player.method_5667());
            if (!transfers.isEmpty()) throw new PasteException("busy");
            // The dimension id is stored so the decode completion can reject a player who has
            // since changed dimension.
            transfers.put(player.method_5667(),
                new Transfer(begin, player.method_51469().method_27983().method_29177().toString()));
        } catch (Exception exception) {
            failure(player, begin.id(), exception);
        }
    }

    /**
     * Parts that do not match the sender's current upload id are dropped without a reply.
     */
    public void part(class_3222 player, CreativeNetwork.Part part) {
        Transfer transfer = transfers.get(player.method_5667());
        if (transfer == null || !transfer.intent.id().equals(part.id())) return;
        try {
            CreativePaster.authorize(player);
            // Once decoding has started, late or duplicate parts are ignored.
            if (transfer.decoding) return;
            // An upload is allowed 60 seconds in total, counted from its begin and not from its
            // last part.
            if (System.nanoTime() - transfer.created > 60_000_000_000L) throw new PasteException("upload");
            // Processing continues only when append returns true; otherwise the code waits for
            // more parts.
            if (!transfer.buffer.append(part.offset(), part.bytes())) return;
            // Setting decoding first keeps expire from removing this transfer while it is being
            // decoded.
            transfer.decoding = true;
            byte[] uploaded = transfer.buffer.complete();
            transfer.buffer = null;
            // Decoding and material substitution run on the decoder thread; failures are wrapped
            // in CompletionException, and failure unwraps them again.
            CompletableFuture.supplyAsync(() -> {
                try {
                    return Substitutions.apply(SchematicReaders.read(readUpload(uploaded)),
                        transfer.intent.options());
                } catch (Exception exception) {
                    throw new CompletionException(exception);
                }
            }, decoder).whenComplete((schematic, error) -> server.execute(() -> {
                // If the service has closed, or this transfer was removed or replaced, the decoded
                // result is dropped.
                if (closed || transfers.get(player.method_5667()) != transfer) return;
                transfers.remove(player.method_5667());
                // The lookup by UUID must return this same player object; if the player left or
                // rejoined, nothing is sent.
                if (server.method_3760().method_14602(player.method_5667()) != player) return;
                try {
                    if (error != null) throw new CompletionException(error);
                    if (!player.method_51469().method_27983().method_29177().toString().equals(transfer.dimension))
                        throw new PasteException("dimension");
                    CreativeNetwork.Begin begin = transfer.intent;
                    class_2338 anchor = begin.anchor();
                    PlacementTransform transform = new PlacementTransform(
                            new GridPos(anchor.method_10263(), anchor.method_10264(), anchor.method_10260()),
                            begin.turns(), begin.mirrorX(), begin.mirrorZ());
                    // Busy and refusal are checked again, because another job or a change of state
                    // may have come in during decoding.
                    if (running != null) throw new PasteException("busy");
                    String refused = SchematicSending.refusal(player);
                    if (refused != null) throw new PasteException(refused);
                    // The supplier lets the job look up the player again later instead of holding
                    // on to this object.
                    CreativePaster.Job job = paster().startPaste(player, begin.id(), begin.name(),
                        schematic, transform, begin.includeAir(),
                        begin.omitEntities(), begin.copyContents(), begin.includeMobs(), decoder,
                        () -> server.method_3760().method_14602(player.method_5667()));
                    running = new Running(player.method_5667(), begin.id(), false, job);
                    progress(player);
                } catch (Exception exception) {
                    failure(player, transfer.intent.id(), exception);
                }
            }));
        } catch (Exception exception) {
            // Removing the transfer lets the client start a new upload after an error.
            transfers.remove(player.method_5667());
            failure(player, part.id(), exception);
        }
    }

    /**
     * Uses the same replay, busy, throttle and single-transfer order as begin, but skips expiry,
     * refusal and upload validation.
     */
    public void undo(class_3222 player, CreativeNetwork.Undo undo) {
        try {
            CreativePaster.authorize(player);
            if (replay(player, undo.id())) return;
            if (running != null && running.owner.equals(player.method_5667()) && running.request.equals(undo.id())) {
                progress(player);
                return;
            }
            if (running != null) throw new PasteException("busy");
            Transfer active = transfers.get(player.method_5667());
            if (active != null && active.intent.id().equals(undo.id())) return;
            throttle(player.method_5667());
            if (!transfers.isEmpty()) throw new PasteException("busy");
            CreativePaster.Job job = paster().startUndo(player, undo.record(), undo.partial(), decoder,
                () -> server.method_3760().method_14602(player.method_5667()));
            running = new Running(player.method_5667(), undo.id(), true, job);
            progress(player);
        } catch (Exception exception) {
            failure(player, undo.id(), exception);
        }
    }

    public void browse(class_3222 player, HistoryNetwork.Request request) {
        // A cancel takes effect only if its request id matches the current browse, so a stale
        // cancel cannot end a newer one. CompletableFuture.cancel marks the future as cancelled
        // but does not interrupt the loading task.
        if (request.cancel()) {
            Browse old = browsing.get(player.method_5667());
            if (old != null && old.request.request().equals(request.request())) {
                browsing.remove(player.method_5667());
                old.load.cancel(false);
            }
            return;
        }
        try {
            CreativePaster.authorize(player);
            Browse old = browsing.get(player.method_5667());
            // A player who started a browse less than 250 ms ago is told busy.
            if (old != null && System.nanoTime() - old.started < 250_000_000L) {
                historyReply(player, request.request(), "busy", List.of(), null);
                return;
            }
            long now = System.nanoTime();
            // This gap also applies after a browse has finished. For example, with a request at 0
            // s and another at 0.1 s, the second is refused before lastHistory is updated.
            if (now - lastHistory.getOrDefault(player.method_5667(), 0L) < 250_000_000L) {
                historyReply(player, request.request(), "busy", List.of(), null);
                return;
            }
            lastHistory.put(player.method_5667(), now);
            while (lastHistory.size() > 4096) lastHistory.remove(lastHistory.keySet().iterator().next());
            if (old != null) old.load.cancel(false);
            // Read as (old == null && size >= 8) || running || uploads, so a player who replaces
            // their own browse does not count against the cap of 8.
            if (old == null && browsing.size() >= 8 || running != null || !transfers.isEmpty()) {
                historyReply(player, request.request(), "busy", List.of(), null);
                return;
            }
            UUID owner = player.method_5667();
            CreativeHistory store = history();
            // Expired rows not matching a live record are added, all rows are sorted oldest first,
            // and the oldest are removed beyond 32; for example, 30 live plus 5 expired leaves 32
            // after the 3 oldest go.
            CompletableFuture<HistoryData> load = CompletableFuture.supplyAsync(() -> {
                try {
                    List<CreativeRecord> records = store.records(owner);
                    ArrayList<HistoryNetwork.Row> rows = new ArrayList<>(
                        records.stream().map(HistoryRecordView::row).toList());
                    HashSet<UUID> live = new HashSet<>();
                    records.forEach(r -> live.add(r.id()));
                    for (HistoryNetwork.Row expired : store.expired(owner)) {
                        if (!live.contains(expired.id())) rows.add(expired);
                    }
                    rows.sort(Comparator.comparingLong(HistoryNetwork.Row::created));
                    while (rows.size() > 32) rows.removeFirst();
                    return new HistoryData(records, List.copyOf(rows));
                } catch (Exception exception) { throw new CompletionException(exception); }
            }, decoder);
            // Replaces any earlier browse by this player; its load was cancelled above.
            browsing.put(owner, new Browse(request, player, load));
            historyReply(player, request.request(), "loading", List.of(), null);
        } catch (Exception exception) {
            // Any failure while starting the browse is reported as "unavailable".
            historyReply(player, request.request(), "unavailable", List.of(), null);
        }
    }

    private void advanceHistory() {
        // A 1 ms budget is shared by all browses and by the inspection ticks; entries not reached
        // in time wait for the next call.
        long deadline = System.nanoTime() + 1_000_000L;
        Iterator<Map.Entry<UUID, Browse>> iterator = browsing.entrySet().iterator();
        while (iterator.hasNext() && System.nanoTime() < deadline) {
            Browse browse = iterator.next().getValue();
            class_3222 player = server.method_3760()
                .method_14602(browse.player.method_5667());
            // If the player is no longer this same online object, the browse is dropped without a
            // reply.
            if (player != browse.player) {
                browse.load.cancel(false);
                iterator.remove();
                continue;
            }
            // A browse still open after 60 seconds ends with "expired", along with any rows
            // already loaded.
            if (System.nanoTime() - browse.started > 60_000_000_000L) {
                historyReply(player, browse.request.request(), "expired",
                    browse.rows == null ? List.of() : browse.rows, null);
                browse.load.cancel(false);
                iterator.remove();
                continue;
            }
            try {
                CreativePaster.authorize(player);
                if (!browse.load.isDone()) continue;
                if (browse.rows == null) {
                    // If the load failed, join throws CompletionException, which the generic
                    // handler below logs and reports as "unavailable".
                    HistoryData data = browse.load.join();
                    browse.rows = data.rows();
                    // Without a selected record, the loaded rows are the whole answer.
                    if (browse.request.selected() == null) {
                        historyReply(player, browse.request.request(), "ready", browse.rows, null);
                        iterator.remove();
                        continue;
                    }
                    HistoryNetwork.Row selectedRow = data.rows().stream()
                        .filter(r -> r.id().equals(browse.request.selected())).findFirst()
                        .orElseThrow(() -> new PasteException("no_history"));
                    // An expired row has no live record to inspect, so only that row is returned.
                    if (selectedRow.status().equals("EXPIRED")) {
                        historyReply(player, browse.request.request(), "expired_record",
                            List.of(selectedRow), null);
                        iterator.remove();
                        continue;
                    }
                    CreativeRecord record = data.records().stream()
                        .filter(r -> r.id().equals(browse.request.selected())).findFirst()
                        .orElseThrow(() -> new PasteException("no_history"));
                    // From here on, replies carry only the selected record's row.
                    browse.rows = data.rows().stream().filter(r -> r.id().equals(record.id())).toList();
                    if (!record.dimension().equals(player.method_51469().method_27983())) {
                        historyReply(player, browse.request.request(), "dimension", browse.rows, null);
                        iterator.remove();
                        continue;
                    }
                    // Maps UNDONE to "restored", ROLLED_BACK to "rolled_back" and any other
                    // non-COMPLETE status to "recovery".
                    if (record.status() != CreativeRecord.Status.COMPLETE) {
                        historyReply(player, browse.request.request(),
                            record.status() == CreativeRecord.Status.UNDONE
                                ? "restored"
                                : record.status() == CreativeRecord.Status.ROLLED_BACK
                                    ? "rolled_back"
                                    : "recovery",
                            browse.rows, null);
                        iterator.remove();
                        continue;
                    }
                    browse.inspection = new UndoSelection(record, player);
                }
                // Checked on every call, so a player who changes dimension during an inspection
                // ends it with "dimension".
                if (!browse.rows.getFirst().dimension()
                    .equals(player.method_51469().method_27983().method_29177().toString()))
                    throw new PasteException("dimension");
                browse.inspection.tick(deadline, 4096);
                if (browse.inspection.done()) {
                    historyReply(player, browse.request.request(), "inspected", browse.rows,
                        browse.inspection);
                    iterator.remove();
                } else if (server.method_3780() % 20 == 0) {
                    historyReply(player, browse.request.request(), "inspecting", browse.rows, null);
                }
            } catch (PasteException exception) {
                // Strips the "norlavio.paste." prefix from the message to get the status key, such
                // as "no_history".
                String key = exception.getMessage().substring("norlavio.paste.".length());
                // "chunks" keeps the browse open to retry on later calls, still limited by the
                // 60-second expiry.
                if (key.equals("chunks")) {
                    if (server.method_3780() % 20 == 0) {
                        historyReply(player, browse.request.request(), "chunks", browse.rows, null);
                    }
                    continue;
                }
                historyReply(player, browse.request.request(), key,
                    browse.rows == null ? List.of() : browse.rows, null);
                iterator.remove();
            } catch (Exception exception) {
                NorlaVio.LOGGER.warn("History inspection failed; records retained", exception);
                historyReply(player, browse.request.request(), "unavailable", List.of(), null);
                iterator.remove();
            }
        }
    }

    /**
     * Without an inspection, the counts are zero and the examples list is empty; only the
     * "inspected" reply passes one.
     */
    private void historyReply(class_3222 player, UUID request, String status,
        List<HistoryNetwork.Row> rows, UndoSelection inspection) {
        ServerPackets.sendToPlayer(player,
            new HistoryNetwork.Page(request, status, rows, inspection == null ? 0 : inspection.conflicts(),
                inspection == null ? 0 : inspection.selectedBlockCount(),
                inspection == null ? 0 : inspection.selectedEntities().cardinality(),
                inspection == null ? List.of() : inspection.examples()));
    }

    /**
     * Expiry runs first, then history, the running job and the upload waiting notices.
     */
    private void advance() {
        expire();
        advanceHistory();
        if (running != null) {
            // The budget converts TICK_MICROS to nanoseconds; for example, 2000 gives a deadline
            // 2,000,000 ns ahead.
            running.job.tick(System.nanoTime() + ServerSettings.TICK_MICROS.get() * 1000L,
                ServerSettings.TICK_STEPS.get());
            class_3222 player = server.method_3760().method_14602(running.owner);
            if (running.job.done()) {
                // If the owner is offline when the job ends, the result is neither sent nor
                // cached, but running is still cleared below so new work can start.
                if (player != null) {
                    if (running.job.failure() != null) failure(player, running.request, running.job.failure());
                    else {
                        CreativePaster.Result result = running.job.result();
                        // A paste reports changed, expired, entities and omittedMobs; an undo
                        // reports only changed and entities.
                        reply(player, running.request,
                            running.undo ? "norlavio.paste.undone" : "norlavio.paste.done",
                            running.undo
                                ? List.of("" + result.changed(), "" + result.entities())
                                : List.of("" + result.changed(), "" + result.expired(),
                                    "" + result.entities(),
                                    "" + result.omittedMobs()));
                    }
                }
                running = null;
            } else if (player != null && server.method_3780() % 20 == 0) progress(player);
        }
        // Waiting notices go out directly, not through reply, so they are never cached for replay.
        if (server.method_3780() % 20 == 0) {
            for (Map.Entry<UUID, Transfer> entry : transfers.entrySet()) {
                class_3222 player = server.method_3760().method_14602(entry.getKey());
                if (player != null) {
                    ServerPackets.sendToPlayer(player,
                        new CreativeNetwork.Reply(entry.getValue().intent.id(), "norlavio.paste.waiting",
                            List.of(), false));
                }
            }
        }
    }

    /**
     * Progress replies are not cached, so replay only ever returns a final outcome; negative
     * completed counts show as 0.
     */
    private void progress(class_3222 player) {
        ServerPackets.sendToPlayer(player,
            new CreativeNetwork.Reply(running.request, "norlavio.job." + running.job.progress(),
                List.of("" + Math.max(0, running.job.completed()), "" + running.job.total()), false));
    }

    /**
     * Shared by begin and undo: an action 0.4 s after the last accepted one is refused, and the
     * refusal leaves the stored time unchanged.
     */
    private void throttle(UUID owner) {
        long now = System.nanoTime();
        long last = lastAction.getOrDefault(owner, 0L);
        if (now - last < 1_000_000_000L) throw new PasteException("busy");
        lastAction.put(owner, now);
        while (lastAction.size() > 4096) lastAction.remove(lastAction.keySet().iterator().next());
    }
    // Drops uploads that are not decoding and have timed out or whose sender has left.
    private void expire() {
        // Transfers that are decoding are skipped because their completion callback removes them
        // itself.
        transfers.entrySet().removeIf(entry -> !entry.getValue().decoding && (System.nanoTime() - entry.getValue().created > 60_000_000_000L || server.method_3760().method_14602(entry.getKey()) == null));
    }
    /**
     * Sends the cached final reply for this player and request id and returns true, so a resent
     * request finished earlier has no other effect.
     */
    private boolean replay(class_3222 player, UUID id) {
        CreativeNetwork.Reply reply = recent.get(new Key(player.method_5667(), id));
        if (reply == null) return false;
        ServerPackets.sendToPlayer(player, reply);
        return true;
    }
    private void failure(class_3222 player, UUID id, Throwable exception) {
        // Unwraps nested CompletionException layers to reach the exception that was first thrown.
        Throwable cause = exception;
        while (cause instanceof CompletionException && cause.getCause() != null) cause = cause.getCause();
        // An ImportException keeps its message key and at most 4 arguments, each cut to 512
        // characters; for example, a 600-character argument keeps its first 512.
        if (cause instanceof PasteException paste) reply(player, id, paste.getMessage(), List.of());
        else if (cause instanceof ImportException imported)
            reply(player,
                id,
                imported.getMessage(),
                Arrays.stream(imported.arguments())
                    .limit(4)
                    .map(String::valueOf)
                    .map(text -> text.substring(0, Math.min(512, text.length()))).toList());
        else {
            // Unexpected errors are logged and shown to the player only as the "storage" key.
            NorlaVio.LOGGER.error(
                "Creative schematic operation failed; inspect retained history before retrying", cause);
            reply(player, id, "norlavio.paste.storage", List.of());
        }
    }
    private void reply(class_3222 player, UUID id, String key,
        List<String> args) {
        // Caching comes before sending, so a resend that arrives right after this call is answered
        // by replay.
        CreativeNetwork.Reply reply = new CreativeNetwork.Reply(id, key, args);
        recent.put(new Key(player.method_5667(), id), reply);
        while (recent.size() > 256) recent.remove(recent.keySet().iterator().next());
        ServerPackets.sendToPlayer(player, reply);
    }
    /**
     * Pending decode callbacks see closed and do nothing, and the running job is closed.
     * ExecutorService.shutdown accepts no new tasks but lets queued ones finish.
     */
    @Override public void close() {
        closed = true;
        transfers.clear();
        recent.clear();
        browsing.clear();
        if (running != null) running.job.close();
        running = null;
        decoder.shutdown();
    }
    private record Key(UUID owner, UUID id) {
    }
    /**
     * One upload in progress: created starts the 60-second limit, and the buffer is sized to the
     * length declared at begin.
     */
    private static final class Transfer {
        final CreativeNetwork.Begin intent;
        final String dimension;
        final long created = System.nanoTime();
        UploadBuffer buffer;
        boolean decoding;
        Transfer(CreativeNetwork.Begin intent, String dimension) {
            this.intent = intent;
            this.dimension = dimension;
            buffer = new UploadBuffer(intent.length());
        }
    }
    /**
     * undo decides which reply key and which arguments are sent when the job finishes.
     */
    private record Running(UUID owner, UUID request, boolean undo, CreativePaster.Job job) {
    }
}
