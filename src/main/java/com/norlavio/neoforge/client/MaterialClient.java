/*
 * Builds a server-side material report for the current preview schematic and gathers the paged
 * reply on the client. refresh() either sends a Refresh for a source the server already holds, or
 * compresses the schematic on the IO pool and sends a Begin; tick() then streams the bytes in
 * Parts and also handles expiry and periodic rechecks. page() adds pages, which must arrive in
 * order, into the shared lists until the last one yields a MaterialSnapshot. Option edits go
 * through applyDecisions, which rebuilds the preview schematic asynchronously and then rechecks;
 * async results return to the client thread via client.execute before they touch the static state.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.MaterialSnapshot;
import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.platform.client.ClientPackets;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

final class MaterialClient {
    static MaterialOptions options = MaterialOptions.DEFAULT;
    static MaterialSnapshot snapshot;
    static String status = "idle";
    static Component error = Component.empty();
    static boolean applying;
    /**
     * A non-null request marks a check in flight; source is the upload id the server is assumed to
     * hold, and sourceData is the schematic instance that upload was made from.
     */
    private static UUID source, request;
    private static SchematicData sourceData;
    private static byte[] upload;
    /**
     * offset is the next upload byte to send; nextPage is the page index page() expects next.
     */
    private static int offset, nextPage;
    /**
     * All are System.nanoTime values: lastSignal drives the 65 second expiry, lastRefresh the 5
     * second auto recheck, and snapshotRequestedAt keeps the requestedAt of the request that
     * produced the current snapshot.
     */
    private static long lastSignal, lastRefresh, requestedAt, snapshotRequestedAt;

    static UUID source() {
        return source;
    }

    static MaterialNetwork.Draft draft() {
        final var preview = PreviewClient.transform;
        final var anchor = preview.anchor();
        return new MaterialNetwork.Draft(
                new BlockPos(anchor.x(), anchor.y(), anchor.z()),
                preview.quarterTurns(),
                preview.mirrorX(),
                preview.mirrorZ(),
                options);
    }

    /**
     * Rechecks only if the current snapshot came from a request started before the given time,
     * e.g. snapshot at 100 and argument 150 refreshes; 0 means no time and never refreshes.
     */
    static void refreshIfOlderThan(final long requestStartedAt) {
        if (requestStartedAt != 0
                && !checking()
                && !applying
                && snapshotRequestedAt < requestStartedAt) refresh();
    }

    /**
     * Only rechecks once a check has run or an upload exists, so option edits before the first
     * check start nothing.
     */
    static void refreshIfChecked() {
        if (source != null || snapshot != null) refresh();
    }

    /**
     * Accumulators for the pages of the current request; refresh clears them and page() hands them
     * to the finished snapshot.
     */
    private static final List<MaterialSnapshot.Row> rows = new ArrayList<>();
    private static final List<MaterialSnapshot.Source> sources = new ArrayList<>();
    private static final List<MaterialSnapshot.Problem> problems = new ArrayList<>();
    private static final List<EntityCosts.Manual> manualMobs = new ArrayList<>();

    static void clear() {
        BEFORE_SKIP.clear();
        ShoppingListHud.clear();
        source = null;
        request = null;
        sourceData = null;
        upload = null;
        snapshot = null;
        snapshotRequestedAt = 0;
        options = MaterialOptions.DEFAULT;
        status = "idle";
        applying = false;
        error = Component.empty();
    }

    /**
     * With source dropped, the next refresh has to upload the schematic again.
     */
    static void forgetSource() {
        sourceData = null;
        source = null;
        invalidate();
    }

    /**
     * The old snapshot is kept, so the last report stays visible while status reads "stale".
     */
    static void invalidate() {
        request = null;
        upload = null;
        status = "stale";
    }

    static boolean checking() {
        return request != null;
    }

    static void refresh() {
        final var client = Minecraft.getInstance();
        if (checking()
                || applying
                || PreviewClient.original == null
                || client.player == null) return;
        // A refusal text replaces the status, and no request is started.
        final var refused = SendingClient.refusal();
        if (refused != null) {
            status = refused;
            return;
        }
        // Each check gets a fresh id, so late pages or upload completions from an earlier check
        // fail the equality tests and are ignored.
        request = UUID.randomUUID();
        requestedAt = lastRefresh = lastSignal = System.nanoTime();
        status = "checking";
        nextPage = 0;
        rows.clear();
        sources.clear();
        problems.clear();
        manualMobs.clear();
        error = Component.empty();
        final var preview = PreviewClient.transform;
        final var anchor = preview.anchor();
        final var draft = new MaterialNetwork.Draft(
                new BlockPos(anchor.x(), anchor.y(), anchor.z()),
                preview.quarterTurns(),
                preview.mirrorX(),
                preview.mirrorZ(),
                options);
        // Identity comparison: the same schematic object that was uploaded, with a known source,
        // needs only a Refresh and no new upload.
        if (sourceData == PreviewClient.original && source != null) {
            final var payload = new MaterialNetwork.Refresh(source, request, draft);
            // The refusal reason is read before sending so notSent can show why the packet did not
            // go out.
            final var cause = ClientPackets.refusal(payload);
            if (!ClientPackets.sendToServer(payload)) notSent(cause);
            return;
        }
        final var schematic = PreviewClient.original;
        final var requestId = request;
        source = UUID.randomUUID();
        // Captured because source can be replaced by a later refresh before compression finishes.
        final var uploadId = source;
        CompletableFuture.supplyAsync(
                        () -> {
                            try {
                                final var buffer = new ByteArrayOutputStream();
                                NbtIo.writeCompressed(schematic.source(), buffer);
                                return buffer.toByteArray();
                            } catch (final Exception exception) {
                                throw new CompletionException(exception);
                            }
                        },
                        Util.ioPool())
                .whenComplete((data, exception) -> client.execute(() -> {
                    // Drops the result if a newer check started or the preview schematic was
                    // swapped during compression.
                    if (!requestId.equals(request) || PreviewClient.original != schematic) return;
                    // Uploads above 64 MiB are rejected
                    if (exception != null
                            || data.length > 67108864) {
                        // sourceData is not set here, so the next refresh uploads again even
                        // though source holds the new id.
                        status = "error";
                        request = null;
                        return;
                    }
                    final var begin =
                            new MaterialNetwork.Begin(uploadId, requestId, data.length, draft);
                    final var cause = ClientPackets.refusal(begin);
                    // The bytes are kept for tick() only once Begin was sent; tick then streams
                    // them from offset 0.
                    if (ClientPackets.sendToServer(begin)) {
                        sourceData = schematic;
                        upload = data;
                        offset = 0;
                    } else notSent(cause);
                }));
    }

    /**
     * Clears source as well as sourceData, so the next refresh starts a fresh upload.
     */
    private static void notSent(final Component cause) {
        request = null;
        upload = null;
        sourceData = null;
        source = null;
        status = "error";
        error = cause;
    }

    static void tick() {
        // A request with no page for 65 seconds is abandoned, and sourceData is forgotten so the
        // next check re-uploads.
        if (request != null && System.nanoTime() - lastSignal > 65L * 1_000_000_000L) {
            request = null;
            upload = null;
            sourceData = null;
            status = "expired";
        }
        if (upload != null && request != null) {
            // At most 4 parts of 24576 bytes per tick; a 100000 byte upload sends up to 98304 in
            // the first tick and the last 1696 in the next.
            for (int sent = 0; sent < 4 && offset < upload.length; sent++) {
                final int end =
                        Math.min(upload.length, offset + 24576);
                ClientPackets.sendToServer(new MaterialNetwork.Part(
                        source,
                        offset,
                        Arrays.copyOfRange(upload, offset, end)));
                offset = end;
            }
            // Clearing upload after the last part stops further streaming.
            if (offset == upload.length) upload = null;
        }
        // Rechecks every 5 seconds while the materials screen, printer screen or shopping list HUD
        // is shown, but not after an error status.
        if ((ClientBridge.screen(Minecraft.getInstance()) instanceof MaterialsScreen
                        || ClientBridge.screen(Minecraft.getInstance())
                                instanceof PrinterScreen
                        || ShoppingListHud.active())
                && !checking()
                && !applying
                && !status.equals("error")
                && System.nanoTime() - lastRefresh > 5L * 1_000_000_000L) refresh();
    }

    static void page(final MaterialNetwork.PageEvent event) {
        final var page = event.page;
        // Pages for any other request id, including those of expired checks, are ignored.
        if (!page.request().equals(request)) return;
        lastSignal = System.nanoTime();
        status = page.status();
        // Every status from the server, not only refusals, is passed to SendingClient.refused.
        SendingClient.refused(status);
        // "checking" keeps the request alive; any other non-ready status ends it, and "expired" or
        // "error" also force a re-upload on the next check.
        if (!status.equals("ready")) {
            if (!status.equals("checking")) {
                request = null;
                upload = null;
                if (status.equals("expired") || status.equals("error")) sourceData = null;
            }
            return;
        }
        // Pages must arrive in order from 0; a gap or repeat fails the whole check.
        if (page.page() != nextPage++) {
            status = "error";
            request = null;
            return;
        }
        rows.addAll(page.rows());
        sources.addAll(page.sources());
        problems.addAll(page.problems());
        manualMobs.addAll(page.manualMobs());
        // Stops accumulating once more than 4096 manual mob entries have arrived.
        if (manualMobs.size() > 4096) {
            status = "error";
            request = null;
            return;
        }
        // The summary fields come from the last page; status stays "ready" unless that page
        // reports the report unavailable.
        if (nextPage == page.pages()) {
            snapshot = new MaterialSnapshot(
                    rows,
                    sources,
                    problems,
                    page.operations(),
                    page.matched(),
                    page.obstructions(),
                    page.unresolved(),
                    page.unavailable(),
                    manualMobs);
            request = null;
            lastRefresh = System.nanoTime();
            snapshotRequestedAt = requestedAt;
            if (page.unavailable()) status = "unavailable";
        } else status = "checking";
    }

    /**
     * Marks the report stale and rechecks only if a check has already happened.
     */
    static void setOptions(final MaterialOptions next) {
        options = next;
        invalidate();
        refreshIfChecked();
    }

    static void substitute(final Identifier missing, final Identifier replacement) {
        if (applying || CreativeClient.busy()) return;
        final var next = new HashMap<>(options.substitutions());
        // Mapping an id to itself removes its substitution instead of storing a no-op pair.
        if (missing.equals(replacement)) next.remove(missing);
        else next.put(missing, replacement);
        applyDecisions(options.decisions(next, options.dataChoices()));
    }

    /**
     * Remembers the data choice an id had before it was skipped, so unskipping can restore it.
     */
    private static final Map<Identifier, MaterialOptions.DataChoice> BEFORE_SKIP =
            new HashMap<>();

    static void skip(final Identifier id, final boolean skipped) {
        if (skipped) {
            final var current = options.dataChoices()
                    .getOrDefault(id, MaterialOptions.DataChoice.PRESERVE);
            if (current != MaterialOptions.DataChoice.SKIP)
                BEFORE_SKIP.put(id, current);
            chooseData(id, MaterialOptions.DataChoice.SKIP);
        } else chooseData(
                id,
                BEFORE_SKIP.getOrDefault(
                        id,
                        options.substitutions().containsKey(id)
                                ? MaterialOptions.DataChoice.DEFAULTS
                                : MaterialOptions.DataChoice.PRESERVE));
    }

    static void chooseData(
            final Identifier id, final MaterialOptions.DataChoice choice) {
        final var next = new HashMap<>(options.dataChoices());
        // PRESERVE is stored as the absence of an entry, keeping the map free of defaults.
        if (choice == MaterialOptions.DataChoice.PRESERVE) next.remove(id);
        else next.put(id, choice);
        applyDecisions(options.decisions(options.substitutions(), next));
    }

    /**
     * Substitutions are applied to PreviewClient.original, not to the current preview, so each
     * application starts from the unmodified schematic; applying blocks overlapping runs.
     */
    static void applyDecisions(final MaterialOptions next) {
        if (applying || CreativeClient.busy()) return;
        final var original = PreviewClient.original;
        final var client = Minecraft.getInstance();
        applying = true;
        error = Component.empty();
        CompletableFuture.supplyAsync(
                        () -> Substitutions.apply(original, next), Util.ioPool())
                .whenComplete((replaced, exception) -> client.execute(() -> {
                    // A result computed for a schematic that has since been replaced is discarded.
                    if (PreviewClient.original != original) return;
                    applying = false;
                    if (exception != null) {
                        var cause = exception;
                        while (cause.getCause() != null) cause = cause.getCause();
                        error = Component.translatable(
                                "norlavio.material.substitution_error",
                                cause.getMessage());
                        return;
                    }
                    // options only takes the new decisions once they applied without error, then
                    // the preview is swapped in and rechecked.
                    options = options.decisions(next.substitutions(), next.dataChoices());
                    PreviewClient.schematic = replaced;
                    PreviewClient.changed();
                    refreshIfChecked();
                }));
    }
}
