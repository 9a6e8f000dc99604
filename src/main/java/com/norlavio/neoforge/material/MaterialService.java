/*
 * Runs server-side material checks for schematics that players upload, with one service per
 * server. A player opens a session with begin and streams bytes with part. Once the upload is
 * complete, the compressed NBT is decoded on a single worker thread, and compile applies
 * substitutions, on the worker when needed. A MaterialInspection then walks the result, and its
 * snapshot is sent back one page per tick. Jobs are queued and started one at a time from tick,
 * and their replies return to the server thread, where current rechecks the session before
 * anything is sent.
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

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class MaterialService implements AutoCloseable {
  /**
   * One service per server instance, keyed by identity; get creates it lazily and stop removes and
   * closes it.
   */
  private static final Map<MinecraftServer, MaterialService> SERVICES = new IdentityHashMap<>();
  private final MinecraftServer server;
  /**
   * A single daemon thread, so decode and substitution jobs never run in parallel and never keep
   * the JVM alive.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "schematic-materials");
    t.setDaemon(true);
    return t;
  });
  private static final int MAX_SESSIONS = 8;
  /**
   * 512 MiB is shared by the cache charges of all sessions; 64 MiB caps the declared lengths of
   * uploads still in progress.
   */
  private static final long CACHE_BYTES = 512L << 20;
  private static final long UPLOAD_BYTES = 64L << 20;
  private final Map<UUID, Session> sessions = new LinkedHashMap<>();
  /**
   * Advanced once per slice in tick, so each tick resumes where the last one stopped instead of
   * always favouring the first active session.
   */
  private int roundRobin;
  /**
   * True from the moment a queued job starts until its completion reaches the server thread; tick
   * starts a new job only while this is false.
   */
  private boolean workerBusy;
  private record Work(Session session, Runnable action) {}
  private final ArrayDeque<Work> queued = new ArrayDeque<>();
  private boolean closed;

  /**
   * Matches only the same ServerPlayer object in the same dimension, so after a reconnect or a
   * dimension change the old session is no longer found.
   */
  private Session session(ServerPlayer p) {
    Session s = sessions.get(p.getUUID());
    return s != null && s.player == p && s.dimension == p.level().dimension() ? s : null;
  }

  /**
   * Rechecked before and after worker jobs. It is false once the service is closed, the session
   * was replaced or removed, the player object left the player list, or the player changed
   * dimension.
   */
  private boolean current(Session s) {
    return !closed && sessions.get(s.owner) == s && server.getPlayerList().getPlayer(s.owner) == s.player
        && s.player.level().dimension() == s.dimension;
  }

  /**
   * The two-argument remove leaves a newer session for the same player in place; only this
   * session's queued jobs are dropped.
   */
  private void discard(Session s) {
    sessions.remove(s.owner, s);
    queued.removeIf(w -> w.session() == s);
  }

  /**
   * Charges the session for its cache use and refuses when the charge would exceed what other
   * sessions leave free. For an original the charge is its decoded size; for a substituted copy it
   * is the copy plus the original. Example: others hold 500 MiB, the original is 8 MiB and the
   * copy 6 MiB, so 14 MiB is wanted against 12 MiB free and the result is false.
   */
  private boolean retain(Session s, SchematicData data, boolean original) {
    long wanted = s.computedBytes + (original ? 0 : s.originalBytes);
    long used = sessions.values().stream().filter(other -> other != s).mapToLong(other -> other.bytes).sum();
    if (wanted > CACHE_BYTES - used) return false;
    s.bytes = wanted;
    return true;
  }

  /**
   * Only enqueues; tick starts the job later. The supplier runs on the worker, and the reply runs
   * back on the server thread only if the session is still current, otherwise the session is
   * discarded. If the session stops being current before its job starts, both flags are cleared
   * without using the worker.
   */
  private <T> void work(Session s, Supplier<T> action, BiConsumer<T, Throwable> reply) {
    s.working = true;
    queued.add(new Work(s, () -> {
      if (!current(s)) {
        s.working = false;
        workerBusy = false;
        return;
      }
      CompletableFuture.supplyAsync(action, worker).whenComplete((data, error) -> server.execute(() -> {
        // Cleared on the server thread, so the next tick may start the following queued job.
        workerBusy = false;
        s.working = false;
        if (current(s)) reply.accept(data, error);
        else discard(s);
      }));
    }));
  }

  private MaterialService(MinecraftServer server) { this.server = server; }

  public int sessionCount() { return sessions.size(); }

  public static MaterialService get(MinecraftServer server) {
    return SERVICES.computeIfAbsent(server, MaterialService::new);
  }

  /**
   * Also ticks the capture and blueprint lock services, but never creates a material service.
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
    MaterialService s = SERVICES.remove(server);
    // LoadedChunks.stop runs whether or not a service existed.
    if (s != null) s.close(); LoadedChunks.stop(server);
  }

  /**
   * Returns the decoded upload only when permission and sending checks pass and the session's
   * source id and dimension match. Anything else throws "expired". A successful call also resets
   * the idle timer.
   */
  public SchematicData source(ServerPlayer p, UUID id) {
    authorize(p);
    SchematicSending.require(p);
    Session session = session(p);
    if (session == null || !session.owner.equals(p.getUUID()) || !session.source.equals(id)
        || session.dimension != p.level().dimension() || session.original == null)
      throw new IllegalArgumentException("expired");
    session.touched = System.nanoTime();
    return session.original;
  }

  /**
   * source does the validation, so s is non-null here; the key combines the source hash, the
   * dimension id and the draft's transform and options.
   */
  public String restartKey(ServerPlayer p, UUID id, MaterialNetwork.Draft draft) {
    source(p, id);
    Session s = session(p);
    return RestartIdentity.key(s.sourceHash, s.dimension.identifier().toString(), draft.transform(), draft.options());
  }

  /**
   * Each player holds at most one session. A new begin replaces an idle session, but it is
   * answered with busy while the previous one is still uploading, working, inspecting, paging or
   * verifying. It is also busy when the player has no session and eight sessions already exist.
   */
  public void begin(ServerPlayer p, MaterialNetwork.Begin message) {
    try {
      authorize(p);
      String refused = SchematicSending.refusal(p);
      if (refused != null) { status(p, message.request(), refused); return; }
      Session previous = session(p);
      if ((previous != null && previous.busy()) || (previous == null && sessions.size() >= MAX_SESSIONS)) {
        status(p, message.request(), "busy");
        return;
      }
      // Sum of the lengths reserved by uploads in progress. Example: 60 MiB pending leaves 4 MiB,
      // so a 5 MiB upload is refused with busy.
      long uploads = sessions.values().stream().mapToLong(s -> s.uploadBytes).sum();
      if (message.length() > UPLOAD_BYTES - uploads) { status(p, message.request(), "busy"); return; }
      sessions.put(p.getUUID(), new Session(p, message));
      status(p, message.request(), "checking");
    } catch (Exception ex) {
      fail(p, message.request(), ex);
    }
  }

  /**
   * Parts for another source, or parts arriving after the upload finished, are ignored silently;
   * decoding starts only once append returns true.
   */
  public void part(ServerPlayer p, MaterialNetwork.Part message) {
    Session session = session(p);
    if (session == null || !session.owner.equals(p.getUUID()) || !session.source.equals(message.source()) || session.upload == null) return;
    try {
      authorize(p);
      session.touched = System.nanoTime();
      if (!session.upload.append(message.offset(), message.bytes())) return;
      byte[] bytes = session.upload.complete();
      session.upload = null;
      // Set before queuing so busy stays true in the gap between the upload ending and the queued
      // job starting.
      session.working = true;
      work(session, () -> {
        try {
          // The NBT accounter caps the decoded size at 512 MiB. The hash and size are written onto
          // the session from the worker and read once the reply runs on the server thread.
          SchematicData decoded = SchematicReaders.read(NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(512L << 20)));
          session.sourceHash = JournalIdentity.hash(decoded.source());
          session.computedBytes = decoded.cacheBytes();
          return decoded;
        } catch (Exception ex) { throw new CompletionException(ex); }
      }, (data, error) -> {
        // The upload reservation is released on every outcome.
        session.uploadBytes = 0;
        // Decode errors and cache refusals drop the session; on success the original is kept and
        // compiled with the draft given in begin.
        if (error != null) { fail(p, session.request, error); discard(session); }
        else if (!retain(session, data, true)) { fail(p, session.request, new IllegalArgumentException("Materials cache budget exceeded")); discard(session); }
        else { session.original = data; session.originalBytes = session.computedBytes; compile(p, session); }
      });
    } catch (Exception ex) {
      discard(session); fail(p, session.request, ex);
    }
  }

  /**
   * Starts a VerificationScan over the cached substituted data, which tick then advances. The
   * draft must equal the one last compiled, and a second verify within 250 ms is answered with
   * busy.
   */
  public void verify(ServerPlayer p, MaterialNetwork.Verify request) {
    try {
      source(p, request.source());
      Session s = session(p);
      if (s.busy()) { ServerPackets.sendToPlayer(p, new MaterialNetwork.Verified(request.request(), "busy", 0, false, List.of())); return; }
      if (s.cached == null || !s.draft.equals(request.draft())) throw new IllegalArgumentException("expired");
      if (System.nanoTime() - s.lastVerify < 250_000_000L) { ServerPackets.sendToPlayer(p, new MaterialNetwork.Verified(request.request(), "busy", 0, false, List.of())); return; }
      s.lastVerify = System.nanoTime();
      s.verification = new VerificationScan(p, s.cached, request);
    } catch (Exception ex) {
      // Refusal messages pass through unchanged; any other error, including failed validation, is
      // reported as expired.
      ServerPackets.sendToPlayer(p, new MaterialNetwork.Verified(request.request(), SchematicSending.isRefusal(ex.getMessage()) ? ex.getMessage() : "expired", 0, false, List.of()));
    }
  }

  /**
   * Replaces the request and draft, then recompiles; refused while busy or within 250 ms of the
   * session's last touch.
   */
  public void refresh(ServerPlayer p, MaterialNetwork.Refresh message) {
    try {
      authorize(p);
      String refused = SchematicSending.refusal(p);
      if (refused != null) { status(p, message.request(), refused); return; }
      Session session = session(p);
      if (session == null || !session.owner.equals(p.getUUID()) || !session.source.equals(message.source()) || !session.dimension.equals(p.level().dimension())) {
        status(p, message.request(), "expired");
        return;
      }
      if (session.busy() || System.nanoTime() - session.touched < 250_000_000L) { status(p, message.request(), "busy"); return; }
      session.request = message.request();
      session.draft = message.draft();
      session.touched = System.nanoTime();
      compile(p, session);
    } catch (Exception ex) {
      fail(p, message.request(), ex);
    }
  }

  /**
   * Reuses the cached result when substitutions and data choices are unchanged, so a change
   * limited to the transform skips the worker. Otherwise the cache charge falls back to the
   * original before new substitutions run.
   */
  private void compile(ServerPlayer p, Session s) {
    if (!current(s)) { discard(s); return; }
    String refused = SchematicSending.refusal(p);
    if (refused != null) { status(p, s.request, refused); discard(s); return; }
    status(p, s.request, "checking");
    MaterialOptions options = s.draft.options();
    if (s.cached != null && s.cachedOptions.substitutions().equals(options.substitutions())
        && s.cachedOptions.dataChoices().equals(options.dataChoices())) { inspect(s, s.cached); return; }
    s.cached = null; s.cachedOptions = null; s.bytes = s.originalBytes;
    // When substitution returns the original instance nothing extra is charged; a distinct result
    // must fit the cache budget.
    work(s, () -> { SchematicData result = Substitutions.apply(s.original, options); s.computedBytes = result.cacheBytes(); return result; }, (data, error) -> {
      if (error != null) fail(p, s.request, error);
      else if (data != s.original && !retain(s, data, false)) fail(p, s.request, new IllegalArgumentException("Materials cache budget exceeded"));
      else { s.cached = data; s.cachedOptions = options; inspect(s, data); }
    });
  }

  /**
   * Builds the inspection with the player's restart receipts for this source, dimension and draft;
   * failures, including restartKey's validation, become a failure status.
   */
  private void inspect(Session s, SchematicData data) {
    try {
      s.inspection = new MaterialInspection(s.player, data, s.draft.transform(), s.draft.options(), SurvivalService.get(server).restartReceipts(s.owner, restartKey(s.player, s.source, s.draft)), true);
    } catch (Exception ex) { fail(s.player, s.request, ex); }
  }

  /**
   * Each tick drops jobs of stale sessions, expires idle sessions, starts at most one queued job,
   * then spends about 3 ms on verifications, inspections and paging.
   */
  private void tick() {
    long now = System.nanoTime();
    queued.removeIf(w -> !current(w.session()));
    // Iterates a copy because discard removes from sessions; every 20 ticks busy sessions are sent
    // a checking status.
    for (Session s : List.copyOf(sessions.values())) {
      // Stale sessions expire after a minute unless they are working past the upload stage.
      if (!current(s) || !(s.busy() && s.upload == null) && now - s.touched > 60_000_000_000L) discard(s);
      else if (s.busy() && server.getTickCount() % 20 == 0) status(s.player, s.request, "checking");
    }
    if (!workerBusy && !queued.isEmpty()) {
      workerBusy = true;
      queued.remove().action().run();
    }
    List<Session> active = sessions.values().stream()
        .filter(s -> s.inspection != null || s.snapshot != null || s.verification != null).toList();
    // Total budget for the loop below; each session's slice is 3 ms divided by the number of
    // active sessions, capped at this deadline. Example: four active sessions get 750,000 ns each,
    // and inspection gets 8,192 / 4 = 2,048 as its second argument.
    long deadline = System.nanoTime() + 3_000_000L;
    for (int n = 0; n < active.size() && System.nanoTime() < deadline; n++) {
      // floorMod keeps the index in range even after roundRobin wraps negative.
      Session s = active.get(Math.floorMod(roundRobin++, active.size())); ServerPlayer p = s.player;
      try {
        if (s.verification != null) {
          s.verification.tick(Math.min(deadline, System.nanoTime() + 3_000_000L / active.size()));
          if (s.verification.done()) { ServerPackets.sendToPlayer(p, s.verification.result()); s.verification = null; s.touched = System.nanoTime(); }
        }
        if (s.inspection != null) {
          s.inspection.tick(Math.min(deadline, System.nanoTime() + 3_000_000L / active.size()), 8_192 / active.size());
          // A finished inspection becomes a snapshot, sent from page 0 in later slices.
          if (s.inspection.done()) { s.snapshot = s.inspection.result(); s.inspection = null; s.page = 0; s.touched = System.nanoTime(); }
        }
        if (s.snapshot != null) {
          MaterialSnapshot r = s.snapshot;
          int rowLimit = MaterialNetwork.ROWS_PER_PAGE;
          // The page count is the largest page count among the four lists, and at least 1.
          // Example: 300 sources at 128 per page and 10 problems at 64 per page give max(3, 1) = 3
          // pages.
          int pages = Math.max(1, Math.max((r.manualMobs().size() + 63) / 64,
              Math.max((r.rows().size() + rowLimit - 1) / rowLimit,
                  Math.max((r.sources().size() + 127) / 128, (r.problems().size() + 63) / 64))));
          // One page per slice; the snapshot is dropped after the last page, which ends busy for
          // the session.
          int i = s.page++;
          ServerPackets.sendToPlayer(p, new MaterialNetwork.Page(s.request, "ready", i, pages,
              page(r.rows(), i, rowLimit), page(r.sources(), i, 128), page(r.problems(), i, 64),
              r.operations(), r.matched(), r.obstructions(), r.unresolved(), r.unavailable(), page(r.manualMobs(), i, 64)));
          if (s.page == pages) s.snapshot = null;
        }
      } catch (Exception ex) { s.inspection = null; s.verification = null; s.snapshot = null; fail(p, s.request, ex); }
    }
  }

  /**
   * Clamps both ends, so a list that has run out of pages yields an empty view. Example: 10 items
   * at index 2 with size 64 give start 10 and an empty sublist.
   */
  private static <T> List<T> page(List<T> list, int index, int size) {
    int start = Math.min(list.size(), index * size);
    return list.subList(start, Math.min(list.size(), start + size));
  }

  private static final class Session {
    VerificationScan verification;
    long lastVerify;
    final ServerPlayer player;
    /**
     * bytes is the cache charge that retain checks; uploadBytes is the reserved upload length
     * until decoding ends; originalBytes and computedBytes are the sizes of the original and of
     * the latest computed data.
     */
    String sourceHash = ""; long bytes; long uploadBytes; long originalBytes; long computedBytes; SchematicData cached; MaterialOptions cachedOptions;
    final UUID owner; final UUID source; final ResourceKey<Level> dimension; UUID request;
    /**
     * touched drives the one-minute expiry in tick and the 250 ms refresh limit.
     */
    MaterialNetwork.Draft draft; long touched = System.nanoTime(); UploadBuffer upload; boolean working;
    SchematicData original; MaterialInspection inspection; MaterialSnapshot snapshot; int page;
    Session(ServerPlayer p, MaterialNetwork.Begin b) { player = p; uploadBytes = b.length(); owner = p.getUUID(); source = b.source(); request = b.request(); draft = b.draft(); dimension = p.level().dimension(); upload = new UploadBuffer(b.length()); }
    /**
     * Any unfinished stage counts. begin, refresh and verify refuse while this is true, and tick
     * keeps busy sessions that are past the upload alive beyond the idle limit.
     */
    boolean busy() { return upload != null || working || inspection != null || snapshot != null || verification != null; }
  }

  /**
   * Requires the call to be on the server thread and the player to be out of spectator mode and
   * allowed to build.
   */
  private static void authorize(ServerPlayer p) {
    if (p.level().getServer().isSameThread() && !p.isSpectator() && p.mayBuild()) return;
    throw new IllegalArgumentException("Building permission required");
  }

  /**
   * Reports a state as a single empty page labelled with the reason.
   */
  private static void status(ServerPlayer p, UUID request, String reason) {
    ServerPackets.sendToPlayer(p, new MaterialNetwork.Page(request, reason, 0, 1, List.of(), List.of(), List.of(), 0, 0, 0, 0, true));
  }

  /**
   * Uses the innermost cause, so refusals wrapped in CompletionException still reach the player as
   * their own message; other errors are logged and reported as error.
   */
  private void fail(ServerPlayer p, UUID request, Throwable ex) {
    Throwable cause = ex;
    while (cause.getCause() != null) cause = cause.getCause();
    if (SchematicSending.isRefusal(cause.getMessage())) status(p, request, cause.getMessage());
    else { NorlaVio.LOGGER.warn("Material inspection failed", ex); status(p, request, "error"); }
  }

  /**
   * Setting closed makes current false, so job replies arriving after close discard instead of
   * replying; shutdownNow attempts to stop the worker.
   */
  @Override public void close() { closed = true; sessions.clear(); queued.clear(); worker.shutdownNow(); }
}
