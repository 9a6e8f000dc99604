/*
 * Keeps the client side of history browsing in static fields: one outstanding request id, the
 * selected record (null means the list), the last page received, a status key and an optional
 * highlighted record. browse cancels any pending request before sending a new Request under a
 * random id, and receive accepts only the page that carries the current id, then asks an open
 * HistoryScreen to rebuild. tick marks the request expired after 65 seconds measured from the last
 * send or page. show and clearOverlay set the highlighted record, whose bounds and conflict
 * positions render turns into camera-relative boxes.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.platform.client.ClientPackets;
import com.norlavio.platform.client.WorldRenderFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_310;

final class HistoryClient {
    /**
     * Null when nothing is pending; receive compares against it to drop replies to older or
     * cancelled requests.
     */
    static UUID request;
    static UUID selected;
    static HistoryNetwork.Page page;
    static String status = "idle";
    static HistoryNetwork.Row overlay;
    private static List<class_2338> conflicts = List.of();
    /**
     * Set on each send and each received page, so every page restarts the 65-second window.
     */
    private static long started;

    static void browse(UUID id) {
        // Cancelling first tells the server to drop the old id before it is replaced.
        cancel();
        selected = id;
        page = null;
        status = "loading";
        started = System.nanoTime();
        request = UUID.randomUUID();
        ClientPackets.sendToServer(new HistoryNetwork.Request(request, id, false));
    }

    static void cancel() {
        // The cancel message reuses the current id with the flag set to true and is sent only when
        // method_1562 returns non-null; request is cleared either way.
        if (request != null && class_310.method_1551().method_1562() != null)
            ClientPackets.sendToServer(new HistoryNetwork.Request(request, selected, true));
        request = null;
    }

    static void receive(HistoryNetwork.PageEvent event) {
        if (request == null || !request.equals(event.page.request())) return;
        page = event.page;
        status = page.status();
        started = System.nanoTime();
        if (ClientBridge.screen(class_310.method_1551()) instanceof HistoryScreen screen) screen.changed();
    }

    static void tick() {
        // A request left unanswered for 65 seconds expires.
        if (request != null && System.nanoTime() - started > 65_000_000_000L) {
            status = "expired";
            cancel();
        }
    }

    static void show(HistoryNetwork.Row row) {
        overlay = row;
        // Conflict positions are taken from the page held at the moment show is called; with no
        // page the list is empty.
        conflicts = page == null ? List.of() : page.examples();
    }

    static void clearOverlay() {
        overlay = null;
        conflicts = List.of();
    }

    static void reset() {
        cancel();
        clearOverlay();
        page = null;
        selected = null;
        status = "idle";
    }

    static boolean showing() {
        return overlay != null;
    }

    static List<PreviewGpu.Box> render(WorldRenderFrame event) {
        var mc = class_310.method_1551();
        // Nothing is drawn without an overlay or a world, or when the world's dimension id differs
        // from the row's dimension string.
        if (overlay == null || mc.field_1687 == null
                || !mc.field_1687.method_27983().method_29177().toString().equals(overlay.dimension()))
            return List.of();
        var camera = event.cameraPosition();
        var min = overlay.min();
        var max = overlay.max();
        // Adding 1 to the max corner makes both corners inclusive: min x 0 and max x 2 give a box
        // from 0 to 3; the offset by the negated camera makes it camera-relative.
        var box = new class_238(min.method_10263(), min.method_10264(), min.method_10260(),
                max.method_10263() + 1D, max.method_10264() + 1D, max.method_10260() + 1D)
                .method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        var boxes = new ArrayList<PreviewGpu.Box>();
        boxes.add(PreviewGpu.Box.of(box, 0.30F, 0.75F, 1F, 1F));
        // Each conflict is a one-block box grown by 0.015 on every side, so it sits just outside
        // the block's faces.
        for (var pos : conflicts)
            boxes.add(PreviewGpu.Box.of(new class_238(pos).method_1014(0.015D)
                    .method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350), 1F, 0.20F, 0.25F, 1F));
        return boxes;
    }
}
