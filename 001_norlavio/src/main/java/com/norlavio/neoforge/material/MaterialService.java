/*
 * Runs one materials session per player for each server. The client announces an upload and
 * streams its parts. Once the buffer is complete, the bytes are decoded on a background thread,
 * substitutions are applied, and the result is inspected, sent as pages and optionally verified.
 * Session maps and flags are read and written from the server thread. Background jobs are queued,
 * tick starts at most one per call, and each reply returns to the server thread through
 * server.execute. Sessions are acted on only while current, and shared byte budgets cap cached and
 * uploaded data across all sessions.
 */
package com.norlavio.neoforge.material;

import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.network.UploadBuffer;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicReaders;
import com.norlavio.neoforge.server.BlueprintLockService;
import com.norlavio.neoforge.server.CaptureService;
import com.norlavio.neoforge.server.SchematicSending;
import com.norlavio.neoforge.survival.JournalIdentity;
import com.norlavio.neoforge.survival.RestartIdentity;
import com.norlavio.neoforge.survival.SurvivalService;
import com.norlavio.platform.ServerPackets;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.class_1937;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class MaterialService implements AutoCloseable {
    /**
     * Keyed by server object identity. get creates an entry on demand, and stop removes the entry
     * and closes it.
     */
    private static final Map<MinecraftServer, MaterialService> SERVICES = new IdentityHashMap<>();
    private final MinecraftServer server;
    /**
     * A single daemon thread, so decode and substitution jobs run one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "schematic-materials");
        t.setDaemon(true);
        return t;
    });
    private static final int MAX_SESSIONS = 8;
    /**
     * Cap on the sum of every session's bytes charge; part() also passes it as the size quota for
     * decoding.
     */
    private static final long CACHE_BYTES = 512L * 1024 * 1024;
    /**
     * Cap on the sum of declared upload lengths still pending decode across sessions.
     */
    private static final long UPLOAD_BYTES = 64L * 1024 * 1024;
    /**
     * Keyed by owner UUID, so a player has at most one session and a new begin replaces the old
     * one.
     */
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    /**
     * Grows on every use; Math.floorMod in tick keeps the index in range even after it overflows
     * to negative.
     */
    private int roundRobin;
    /**
     * Set when tick dequeues a Work and cleared when that job's reply runs or it bails out early,
     * so only one job is in flight.
     */
    private boolean workerBusy;
    private record Work(Session session, Runnable action) {
    }
    private final ArrayDeque<Work> queued = new ArrayDeque<>();
    private boolean closed;

    /**
     * A session moves through upload, decode, compile, inspection, snapshot paging and
     * verification; busy() is true while any of these is pending.
     */
    private static final class Session {
        final class_3222 player;
        String sourceHash = "";
        /**
         * The current charge against CACHE_BYTES, set by retain and reset to originalBytes when
         * the cached result is dropped.
         */
        long bytes;
        /**
         * Declared upload length; zeroed when the decode reply runs so the upload budget is
         * released.
         */
        long uploadBytes;
        long originalBytes;
        long computedBytes;
        SchematicData cached;
        MaterialOptions cachedOptions;
        final UUID owner;
        final UUID source;
        final class_5321<class_1937> dimension;
        UUID request;
        MaterialNetwork.Draft draft;
        long touched = System.nanoTime();
        UploadBuffer upload;
        boolean working;
        SchematicData original;
        MaterialInspection inspection;
        MaterialSnapshot snapshot;
        int page;
        VerificationScan verification;
        long lastVerify;

        Session(class_3222 player, MaterialNetwork.Begin message) {
            this.player = player;
            this.uploadBytes = message.length();
            owner = player.method_5667();
            source = message.source();
            request = message.request();
            draft = message.draft();
            dimension = player.method_51469().method_27983();
            upload = new UploadBuffer(message.length());
        }

        /**
         * While true, begin and refresh answer "busy", verify refuses, and tick keeps the session
         * out of idle expiry unless it is still uploading.
         */
        boolean busy() {
            return upload != null || working || inspection != null || snapshot != null || verification != null;
        }
    }

    /**
     * Returns null when the stored session belongs to another player object or another dimension.
     * A reconnected player or one who changed dimension therefore sees no session.
     */
    private Session session(class_3222 player) {
        Session s = sessions.get(player.method_5667());
        return s != null && s.player == player && s.dimension == player.method_51469().method_27983() ? s : null;
    }

    /**
     * False once the service is closed, the session was replaced or removed, the owner's player
     * object changed, or the player left the session's dimension.
     */
    private boolean current(Session s) {
        return !closed && sessions.get(s.owner) == s &&
            server.method_3760().method_14602(s.owner) == s.player &&
            s.player.method_51469().method_27983() == s.dimension;
    }

    /**
     * Two-argument remove only drops the map entry if it still points to s, so a newer session for
     * the same owner survives.
     */
    private void discard(Session s) {
        sessions.remove(s.owner, s);
        queued.removeIf(w -> w.session() == s);
    }

    /**
     * Computes the charge for s and checks it against the budget left by the other sessions.
     * Example: a 100 MB original already kept plus an 80 MB substituted copy gives wanted = 180
     * MB. The check is written as a subtraction, wanted > CACHE_BYTES - used, and fails when more
     * than 332 MB is held elsewhere.
     */
    private boolean retain(Session s, SchematicData data, boolean original) {
        var wanted = s.computedBytes + (original ? 0 : s.originalBytes);
        var used = sessions.values().stream()
            .filter(other -> other != s)
            .mapToLong(other -> other.bytes)
            .sum();
        if (wanted > CACHE_BYTES - used) return false;
        s.bytes = wanted;
        return true;
    }

    /**
     * Only enqueues the job; tick starts it. If the session is no longer current by then, flags
     * are reset and nothing is submitted, so the next tick can dequeue another job.
     */
    private <T> void work(
        Session s,
        Supplier<T> action,
        BiConsumer<T, Throwable> reply
    ) {
        s.working = true;
        queued.add(new Work(s, () -> {
            if (!current(s)) {
                s.working = false;
                workerBusy = false;
                return;
            }
            CompletableFuture.supplyAsync(action, worker).whenComplete((data, error) ->
                server.execute(() -> {
                    workerBusy = false;
                    s.working = false;
                    if (current(s)) {
                        reply.accept(data, error);
                    } else discard(s);
                }));
        }));
    }

    private MaterialService(MinecraftServer server) {
        this.server = server;
    }
    public int sessionCount() {
        return sessions.size();
    }

    public static MaterialService get(MinecraftServer server) {
        return SERVICES.computeIfAbsent(server, MaterialService::new);
    }

    /**
     * Also drives the capture and blueprint-lock services, even when no materials service exists
     * for this server.
     */
    public static void tick(MinecraftServer server) {
        CaptureService.tick(server);
        BlueprintLockService.tick(server);
        MaterialService service = SERVICES.get(server);
        if (service != null) service.tick();
    }

    public static void stop(MinecraftServer server) {
        CaptureService.stop(server);
        BlueprintLockService.stop(server);
        MaterialService service = SERVICES.remove(server);
        if (service != null) service.close();
        // The chunk tracking is stopped last, after this service has been closed.
        LoadedChunks.stop(server);
    }

    /**
     * Validates the caller against the session and refreshes its idle timer. It throws "expired"
     * until a decoded original exists.
     */
    public SchematicData source(class_3222 player, UUID id) {
        authorize(player);
        SchematicSending.require(player);
        Session session = session(player);
        if (session == null || !session.owner.equals(player.method_5667()) ||
            !session.source.equals(id) ||
            session.dimension != player.method_51469().method_27983() ||
            session.original == null) {
            throw new IllegalArgumentException("expired");
        }
        session.touched = System.nanoTime();
        return session.original;
    }

    public String restartKey(class_3222 player, UUID id, MaterialNetwork.Draft draft) {
        // Called only for its checks and its throw; the session lookup below relies on it having
        // succeeded.
        source(player, id);
        Session session = session(player);
        // Built from the decoded source hash, the dimension id and the draft, so restart receipts
        // follow the upload's content and settings rather than the session instance.
        return RestartIdentity.key(
            session.sourceHash,
            session.dimension.method_29177().toString(),
            draft.transform(),
            draft.options()
        );
    }

    /**
     * Opens or replaces the caller's session after permission, refusal, concurrency and
     * upload-budget checks. Each outcome is reported back as a status page.
     */
    public void begin(class_3222 player, MaterialNetwork.Begin message) {
        try {
            authorize(player);
            String refused = SchematicSending.refusal(player);
            if (refused != null) {
                status(player, message.request(), refused);
                return;
            }
            Session previous = session(player);
            // An idle previous session can be replaced; the session cap applies only to players
            // who have no session yet.
            if (previous != null && previous.busy() ||
                previous == null && sessions.size() >= MAX_SESSIONS) {
                status(player, message.request(), "busy");
                return;
            }
            long uploads = sessions.values().stream()
                .mapToLong(s -> s.uploadBytes)
                .sum();
            // Example: with 40 MB declared and still pending, a 30 MB request fails because 30 >
            // 64 - 40 = 24.
            if (message.length() > UPLOAD_BYTES - uploads) {
                status(player, message.request(), "busy");
                return;
            }
            Session next = new Session(player, message);
            sessions.put(player.method_5667(), next);
            status(player, message.request(), "checking");
        } catch (Exception ex) {
            fail(player, message.request(), ex);
        }
    }

    /**
     * Parts that do not match the caller's pending upload are dropped silently.
     */
    public void part(class_3222 player, MaterialNetwork.Part message) {
        Session session = session(player);
        if (session == null || !session.owner.equals(player.method_5667()) ||
            !session.source.equals(message.source()) || session.upload == null) return;
        var s = session;
        try {
            authorize(player);
            s.touched = System.nanoTime();
            // While append returns false, this part causes nothing further.
            if (!s.upload.append(message.offset(), message.bytes())) return;
            var bytes = s.upload.complete();
            s.upload = null;
            // From here on the session counts as busy through the working flag, even though upload
            // has been cleared.
            s.working = true;
            work(s, () -> {
                try {
                    // Decoding is bounded by CACHE_BYTES as its size quota.
                    var root = class_2507.method_10629(
                        new ByteArrayInputStream(bytes),
                        class_2505.method_53899(CACHE_BYTES)
                    );
                    var decoded = SchematicReaders.read(root);
                    s.sourceHash = JournalIdentity.hash(decoded.source());
                    s.computedBytes = decoded.cacheBytes();
                    return decoded;
                } catch (Exception ex) {
                    // Wrapping lets checked decode errors complete the future exceptionally; fail
                    // unwraps back to the innermost cause.
                    throw new CompletionException(ex);
                }
            }, (data, error) -> {
                s.uploadBytes = 0;
                if (error != null) {
                    fail(player, s.request, error);
                    discard(s);
                    return;
                }
                // Passing true charges only the decoded size, because originalBytes is not set
                // until the charge is accepted.
                if (!retain(s, data, true)) {
                    fail(player, s.request, new IllegalArgumentException(
                        "Materials cache budget exceeded"
                    ));
                    discard(s);
                    return;
                }
                s.original = data;
                s.originalBytes = s.computedBytes;
                // A first compile immediately follows a successful decode.
                compile(player, s);
            });
        } catch (Exception ex) {
            discard(s);
            fail(player, s.request, ex);
        }
    }

    /**
     * Starts a verification of the cached compile result for the caller's current draft. Refusals
     * are passed through; any other error is reported as "expired".
     */
    public void verify(class_3222 player, MaterialNetwork.Verify request) {
        try {
            source(player, request.source());
            Session s = session(player);
            if (s.busy()) {
                ServerPackets.sendToPlayer(player, new MaterialNetwork.Verified(
                    request.request(), "busy", 0, false, List.of()
                ));
                return;
            }
            // Verification needs a compiled result that matches exactly the draft the client sent.
            if (s.cached == null || !s.draft.equals(request.draft())) {
                throw new IllegalArgumentException("expired");
            }
            // Throttles verifications to one per 250 ms per session.
            if (System.nanoTime() - s.lastVerify < 250_000_000L) {
                ServerPackets.sendToPlayer(player, new MaterialNetwork.Verified(
                    request.request(), "busy", 0, false, List.of()
                ));
                return;
            }
            s.lastVerify = System.nanoTime();
            // Only creates the scan; tick steps it and sends the result when it is done.
            s.verification = new VerificationScan(
                player,
                s.cached,
                request
            );
        } catch (Exception ex) {
            ServerPackets.sendToPlayer(player, new MaterialNetwork.Verified(
                request.request(),
                SchematicSending.isRefusal(ex.getMessage()) ?
                    ex.getMessage() : "expired",
                0, false, List.of()
            ));
        }
    }

    /**
     * Recompiles with a new draft on an existing upload, without sending the bytes again.
     */
    public void refresh(class_3222 player, MaterialNetwork.Refresh message) {
        try {
            authorize(player);
            String refused = SchematicSending.refusal(player);
            if (refused != null) {
                status(player, message.request(), refused);
                return;
            }
            Session session = session(player);
            if (session == null || !session.owner.equals(player.method_5667()) ||
                !session.source.equals(message.source()) ||
                !session.dimension.equals(player.method_51469().method_27983())) {
                status(player, message.request(), "expired");
                return;
            }
            // Also refuses within 250 ms of the last activity on the session.
            if (session.busy() ||
                System.nanoTime() - session.touched < 250_000_000L) {
                status(player, message.request(), "busy");
                return;
            }
            session.request = message.request();
            session.draft = message.draft();
            session.touched = System.nanoTime();
            compile(player, session);
        } catch (Exception ex) {
            fail(player, message.request(), ex);
        }
    }

    /**
     * Turns the original into the substituted result, reusing the cached one when substitutions
     * and data choices are unchanged, then starts an inspection.
     */
    private void compile(class_3222 player, Session s) {
        if (!current(s)) {
            discard(s);
            return;
        }
        String refused = SchematicSending.refusal(player);
        if (refused != null) {
            status(player, s.request, refused);
            discard(s);
            return;
        }
        status(player, s.request, "checking");
        var options = s.draft.options();
        // cachedOptions is set together with cached, so it is non-null here. The transform is not
        // compared, because inspect receives it separately.
        if (s.cached != null &&
            s.cachedOptions.substitutions().equals(options.substitutions()) &&
            s.cachedOptions.dataChoices().equals(options.dataChoices())) {
            inspect(s, s.cached);
            return;
        }
        s.cached = null;
        s.cachedOptions = null;
        // Dropping the cached result returns the charge to just the original's size.
        s.bytes = s.originalBytes;
        work(s, () -> {
            var result = Substitutions.apply(s.original, options);
            s.computedBytes = result.cacheBytes();
            return result;
        }, (data, error) -> {
            if (error != null) {
                fail(player, s.request, error);
                return;
            }
            // When Substitutions returns the original itself, the bytes are shared and no extra
            // charge is made.
            if (data != s.original && !retain(s, data, false)) {
                fail(player, s.request, new IllegalArgumentException(
                    "Materials cache budget exceeded"
                ));
                return;
            }
            s.cached = data;
            s.cachedOptions = options;
            inspect(s, data);
        });
    }

    private void inspect(Session s, SchematicData data) {
        try {
            // The inspection is stepped in tick. restartKey runs source's checks again, so an
            // expired session surfaces through fail here.
            s.inspection = new MaterialInspection(
                s.player,
                data,
                s.draft.transform(),
                s.draft.options(),
                SurvivalService.get(server).restartReceipts(
                    s.owner,
                    restartKey(s.player, s.source, s.draft)
                ),
                true
            );
        } catch (Exception ex) {
            fail(s.player, s.request, ex);
        }
    }

    /**
     * Order per tick: prune stale queued work, expire or ping sessions, start at most one
     * background job, then step active stages within a shared 3 ms budget.
     */
    private void tick() {
        long now = System.nanoTime();
        queued.removeIf(w -> !current(w.session()));
        // Iterates over a copy because discard removes entries from the map.
        for (Session s : List.copyOf(sessions.values())) {
            // Sessions with queued or running work never time out; the rest expire after a minute idle
            if (!current(s) || !(s.busy() && s.upload == null) &&
                now - s.touched > 60_000_000_000L) {
                discard(s);
            } else if (s.busy() && server.method_3780() % 20 == 0) {
                status(s.player, s.request, "checking");
            }
        }
        if (!workerBusy && !queued.isEmpty()) {
            workerBusy = true;
            queued.remove().action().run();
        }
        List<Session> active = sessions.values().stream()
            .filter(entry -> entry.inspection != null ||
                entry.snapshot != null || entry.verification != null)
            .toList();
        // 3,000,000 ns gives 3 ms for all sessions. Each gets a slice: with 3 active sessions,
        // each has about 1 ms and an inspection allowance of 8192 / 3 = 2730.
        long deadline = System.nanoTime() + 3_000_000;
        for (int n = 0; n < active.size() && System.nanoTime() < deadline; n++) {
            // roundRobin carries across ticks, so when the budget runs out a different session
            // goes first the next time.
            Session s = active.get(
                Math.floorMod(roundRobin++, active.size())
            );
            var player = s.player;
            try {
                if (s.verification != null) {
                    s.verification.tick(Math.min(
                        deadline,
                        System.nanoTime() + 3_000_000 / active.size()
                    ));
                    if (s.verification.done()) {
                        ServerPackets.sendToPlayer(player, s.verification.result());
                        s.verification = null;
                        s.touched = System.nanoTime();
                    }
                }
                if (s.inspection != null) {
                    s.inspection.tick(
                        Math.min(deadline, System.nanoTime() + 3_000_000 / active.size()),
                        8_192 / active.size()
                    );
                    if (s.inspection.done()) {
                        s.snapshot = s.inspection.result();
                        s.inspection = null;
                        s.page = 0;
                        s.touched = System.nanoTime();
                    }
                }
                if (s.snapshot != null) {
                    var snapshot = s.snapshot;
                    int rowLimit = 32;
                    // The page count is the largest ceiling among the lists, with at least one
                    // page. Example: 70 rows at 32 per page gives 3, and 200 sources at 128 gives
                    // 2, so 3 pages.
                    int pages = Math.max(1, Math.max(
                        (snapshot.manualMobs().size() + 63) / 64,
                    Math.max(
                        (snapshot.rows().size() + rowLimit - 1) / rowLimit,
                        Math.max(
                            (snapshot.sources().size() + 127) / 128,
                            (snapshot.problems().size() + 63) / 64
                        )
                    )));
                    // Sends one page per session per tick.
                    int i = s.page++;
                    ServerPackets.sendToPlayer(player, new MaterialNetwork.Page(
                        s.request, "ready", i, pages,
                        page(snapshot.rows(), i, rowLimit), page(snapshot.sources(), i, 128),
                        page(snapshot.problems(), i, 64),
                        snapshot.operations(), snapshot.matched(),
                        snapshot.obstructions(), snapshot.unresolved(), snapshot.unavailable(),
                        page(snapshot.manualMobs(), i, 64)
                    ));
                    // Clearing the snapshot after the last page ends the session's busy state.
                    if (s.page == pages) s.snapshot = null;
                }
            } catch (Exception ex) {
                // Clearing every stage lets the session become idle again after a failure.
                s.inspection = null;
                s.verification = null;
                s.snapshot = null;
                fail(player, s.request, ex);
            }
        }
    }

    private static <T> List<T> page(List<T> list, int index, int size) {
        // The start is clamped, so an index past the end yields an empty list. Example: 70 items,
        // index 2, size 32 gives items 64 to 69.
        int start = Math.min(list.size(), index * size);
        return list.subList(start, Math.min(list.size(), start + size));
    }

    /**
     * Throws unless all three conditions on the player and its server hold; callers report the
     * exception through fail or as a status.
     */
    private static void authorize(class_3222 player) {
        if (!player.method_51469().method_8503().method_18854() ||
            player.method_7325() || !player.method_7294()) {
            throw new IllegalArgumentException("Building permission required");
        }
    }

    /**
     * A status is an empty single page (page 0 of 1) that carries only the reason string.
     */
    private static void status(class_3222 player, UUID request, String reason) {
        ServerPackets.sendToPlayer(player, new MaterialNetwork.Page(
            request, reason, 0, 1, List.of(), List.of(), List.of(),
            0L, 0L, 0L, 0L, true
        ));
    }

    /**
     * Refusal messages from the innermost cause are sent to the client as they are. Anything else
     * is logged with the full chain and reported as "error".
     */
    private void fail(class_3222 player, UUID request, Throwable ex) {
        var cause = ex;
        while (cause.getCause() != null) cause = cause.getCause();
        if (SchematicSending.isRefusal(cause.getMessage())) {
            status(player, request, cause.getMessage());
            return;
        }
        NorlaVio.LOGGER.warn("Material inspection failed", ex);
        status(player, request, "error");
    }

    @Override
    public void close() {
        // Once closed is set, current() is false, so replies still in flight discard their
        // sessions; shutdownNow stops the worker's pending tasks.
        closed = true;
        sessions.clear();
        queued.clear();
        worker.shutdownNow();
    }
}
