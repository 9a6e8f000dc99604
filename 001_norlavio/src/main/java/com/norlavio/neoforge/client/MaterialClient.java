/*
 * Runs the client side of a material check for the previewed schematic. refresh builds a placement
 * draft from the preview transform, then either asks the server to re-evaluate a source it already
 * holds or serializes the schematic off-thread and queues it for a chunked upload that tick sends.
 * Server answers arrive through page, which accepts only pages for the current request id, in
 * order, and assembles them into a snapshot. Substitution and data-choice edits rebuild the
 * schematic off-thread in applyDecisions, then start a new check. Background tasks get only
 * captured values and report back through minecraft.execute.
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

import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

final class MaterialClient {
    static MaterialOptions options = MaterialOptions.DEFAULT;
    static MaterialSnapshot snapshot; static String status = "idle"; static class_2561 error = class_2561.method_43473(); static boolean applying;
    /**
     * request identifies the check in flight and source identifies the upload on the server.
     * sourceData is the schematic instance that upload came from. The timestamps are
     * System.nanoTime values.
     */
    private static UUID source, request; private static SchematicData sourceData; private static byte[] upload; private static int offset, nextPage; private static long lastSignal, lastRefresh, requestedAt, snapshotRequestedAt;
    static UUID source() { return source; }
    /**
     * Builds the same draft that refresh sends, from the current preview anchor, rotation, mirrors
     * and options.
     */
    static MaterialNetwork.Draft draft() { var t = PreviewClient.transform; var a = t.anchor(); return new MaterialNetwork.Draft(new class_2338(a.x(), a.y(), a.z()), t.quarterTurns(), t.mirrorX(), t.mirrorZ(), options); }
    /**
     * A time of 0 means no timestamp. Otherwise a refresh starts only when the last completed
     * snapshot was requested before that time.
     */
    static void refreshIfOlderThan(long time) { if (time != 0L && !checking() && !applying && snapshotRequestedAt < time) refresh(); }
    static void refreshIfChecked() { if (source != null || snapshot != null) refresh(); }
    static void clear() { BEFORE_SKIP.clear(); ShoppingListHud.clear(); source = request = null; sourceData = null; upload = null; snapshot = null; snapshotRequestedAt = 0; options = MaterialOptions.DEFAULT; status = "idle"; applying = false; error = class_2561.method_43473(); }
    static void forgetSource() { sourceData = null; source = null; invalidate(); }
    /**
     * Dropping request makes page ignore answers to the old check, because their ids no longer
     * match. source is kept, so the next refresh can reuse the upload.
     */
    static void invalidate() { request = null; upload = null; status = "stale"; }
    static boolean checking() { return request != null; }

    static void refresh() {
        var minecraft = class_310.method_1551();
        // Only one check runs at a time, none runs during a substitution rebuild, and a check
        // needs a preview and a player.
        if (checking() || applying || PreviewClient.original == null || minecraft.field_1724 == null) return;
        var refused = SendingClient.refusal(); if (refused != null) { status = refused; return; }
        // The page counter and the accumulating lists restart here, because each request's pages
        // are numbered from zero.
        request = UUID.randomUUID(); requestedAt = lastRefresh = lastSignal = System.nanoTime(); status = "checking"; nextPage = 0; rows.clear(); sources.clear(); problems.clear(); manualMobs.clear(); error = class_2561.method_43473();
        var t = PreviewClient.transform; var a = t.anchor(); var draft = new MaterialNetwork.Draft(new class_2338(a.x(), a.y(), a.z()), t.quarterTurns(), t.mirrorX(), t.mirrorZ(), options);
        // The server already holds this schematic: only ask for a new evaluation.
        if (sourceData == PreviewClient.original && source != null) { var refresh = new MaterialNetwork.Refresh(source, request, draft); var why = ClientPackets.refusal(refresh); if (!ClientPackets.sendToServer(refresh)) notSent(why); return; }
        // id and data are captured so the callback can tell whether this check was superseded
        // while serializing.
        var data = PreviewClient.original; var id = request; var newSource = source = UUID.randomUUID();
        // Serialize off-thread, then start the upload on the client thread if nothing changed meanwhile.
        CompletableFuture.supplyAsync(() -> { try { var buffer = new ByteArrayOutputStream(); class_2507.method_10634(data.source(), buffer); return buffer.toByteArray(); } catch (Exception exception) { throw new CompletionException(exception); } }, class_156.method_27958())
                .whenComplete((bytes, failure) -> minecraft.execute(() -> {
                    // A later refresh, invalidate or clear, or a changed preview, makes these
                    // bytes obsolete, so they are discarded.
                    if (!id.equals(request) || PreviewClient.original != data) return;
                    // failure is tested first because bytes is null when serialization threw.
                    // 67108864 bytes is 64 MiB.
                    if (failure != null || bytes.length > 67108864) { status = "error"; request = null; return; }
                    var begin = new MaterialNetwork.Begin(newSource, id, bytes.length, draft); var why = ClientPackets.refusal(begin);
                    if (!ClientPackets.sendToServer(begin)) { notSent(why); return; }
                    // sourceData is recorded only after Begin was sent, so the reuse path in
                    // refresh relies on a started upload.
                    sourceData = data; upload = bytes; offset = 0;
                }));
    }

    /**
     * Forgets the source as well, so the next refresh uploads from scratch.
     */
    private static void notSent(class_2561 why) { request = null; upload = null; sourceData = null; source = null; status = "error"; error = why; }

    static void tick() {
        // A check with no page for 65 seconds (65e9 ns) is abandoned.
        if (request != null && System.nanoTime() - lastSignal > 65_000_000_000L) { request = null; upload = null; sourceData = null; status = "expired"; }
        if (upload != null && request != null) {
            // Send at most four parts per tick.
            for (int i = 0; i < 4 && offset < upload.length; i++) {
                // Chunks are 24576 bytes, so at most 98304 bytes go per tick. For 60000 bytes, one
                // tick sends 0–24576, 24576–49152 and 49152–60000.
                int next = Math.min(upload.length, offset + 24576);
                ClientPackets.sendToServer(new MaterialNetwork.Part(source, offset, Arrays.copyOfRange(upload, offset, next))); offset = next;
            }
            if (offset == upload.length) upload = null;
        }
        // While the materials or printer screen or the shopping HUD is shown, results are
        // refreshed every 5 seconds. An error status stops this automatic retry.
        if ((ClientBridge.screen(class_310.method_1551()) instanceof MaterialsScreen || ClientBridge.screen(class_310.method_1551()) instanceof PrinterScreen || ShoppingListHud.active()) && !checking() && !applying && !status.equals("error") && System.nanoTime() - lastRefresh > 5_000_000_000L) refresh();
    }

    private static final List<MaterialSnapshot.Row> rows = new ArrayList<>(); private static final List<MaterialSnapshot.Source> sources = new ArrayList<>();
    private static final List<MaterialSnapshot.Problem> problems = new ArrayList<>(); private static final List<EntityCosts.Manual> manualMobs = new ArrayList<>();
    static void page(MaterialNetwork.PageEvent event) {
        // Any accepted page, ready or not, resets the 65 second timeout.
        var page = event.page; if (!page.request().equals(request)) return; lastSignal = System.nanoTime(); status = page.status(); SendingClient.refused(status);
        // Any status other than checking ends the request. After expired or error the server copy
        // is presumed gone, so sourceData is cleared and the next refresh uploads again.
        if (!status.equals("ready")) { if (!status.equals("checking")) { request = null; upload = null; if (status.equals("expired") || status.equals("error")) sourceData = null; } return; }
        // A missing or reordered page would corrupt the accumulated lists, so the check fails
        // instead.
        if (page.page() != nextPage++) { status = "error"; request = null; return; }
        rows.addAll(page.rows()); sources.addAll(page.sources()); problems.addAll(page.problems()); manualMobs.addAll(page.manualMobs());
        // Caps manual mob entries at 4096 across all pages.
        if (manualMobs.size() > 4096) { status = "error"; request = null; return; }
        // requestedAt becomes snapshotRequestedAt, which refreshIfOlderThan compares against.
        if (nextPage == page.pages()) { snapshot = new MaterialSnapshot(rows, sources, problems, page.operations(), page.matched(), page.obstructions(), page.unresolved(), page.unavailable(), manualMobs); request = null; lastRefresh = System.nanoTime(); snapshotRequestedAt = requestedAt; if (page.unavailable()) status = "unavailable"; }
        else status = "checking";
    }

    static void setOptions(MaterialOptions next) { options = next; invalidate(); refreshIfChecked(); }
    /**
     * Mapping a variant to itself removes its substitution instead of storing an identity entry.
     */
    static void substitute(class_2960 variant, class_2960 source) { if (applying || CreativeClient.busy()) return; var values = new HashMap<>(options.substitutions()); if (variant.equals(source)) values.remove(variant); else values.put(variant, source); applyDecisions(options.decisions(values, options.dataChoices())); }
    /**
     * Holds each block's data choice from before it was skipped, so unskipping restores it.
     */
    private static final Map<class_2960, MaterialOptions.DataChoice> BEFORE_SKIP = new HashMap<>();
    /**
     * With no remembered choice, unskipping falls back to DEFAULTS for a substituted block and to
     * PRESERVE otherwise.
     */
    static void skip(class_2960 block, boolean skip) { if (skip) { var previous = options.dataChoices().getOrDefault(block, MaterialOptions.DataChoice.PRESERVE); if (previous != MaterialOptions.DataChoice.SKIP) BEFORE_SKIP.put(block, previous); chooseData(block, MaterialOptions.DataChoice.SKIP); } else chooseData(block, BEFORE_SKIP.getOrDefault(block, options.substitutions().containsKey(block) ? MaterialOptions.DataChoice.DEFAULTS : MaterialOptions.DataChoice.PRESERVE)); }
    /**
     * PRESERVE is the implied value for an absent key, so it is stored by removing the entry.
     */
    static void chooseData(class_2960 block, MaterialOptions.DataChoice choice) { var values = new HashMap<>(options.dataChoices()); if (choice == MaterialOptions.DataChoice.PRESERVE) values.remove(block); else values.put(block, choice); applyDecisions(options.decisions(options.substitutions(), values)); }
    static void applyDecisions(MaterialOptions next) {
        // applying blocks overlapping rebuilds and checks until the callback clears it.
        if (applying || CreativeClient.busy()) return; var original = PreviewClient.original; var minecraft = class_310.method_1551(); applying = true; error = class_2561.method_43473();
        CompletableFuture.supplyAsync(() -> Substitutions.apply(original, next), class_156.method_27958())
                .whenComplete((data, failure) -> minecraft.execute(() -> {
                    // The result is dropped if the preview was replaced while rebuilding.
                    if (PreviewClient.original != original) return; applying = false;
                    // Reports the innermost cause's message, walking getCause until it is null.
                    if (failure != null) { Throwable reason = failure; while (reason.getCause() != null) reason = reason.getCause(); error = class_2561.method_43469("norlavio.material.substitution_error", new Object[]{reason.getMessage()}); return; }
                    // options changes only after a successful rebuild, so the shown schematic and
                    // options stay paired.
                    options = options.decisions(next.substitutions(), next.dataChoices()); PreviewClient.schematic = data; PreviewClient.changed(); refreshIfChecked(); }));
    }
}
