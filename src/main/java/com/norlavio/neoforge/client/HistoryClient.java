/*
 * Client side of browsing a material's history. browse sends a request, receive keeps only pages
 * for the current request and refreshes any open HistoryScreen, and tick expires the request after
 * 65 seconds without a page. show marks one row for the world overlay. render turns that row into
 * camera-relative boxes for PreviewGpu: the row's region plus one box per example position from
 * the current page.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.platform.client.ClientPackets;
import com.norlavio.platform.client.WorldRenderFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class HistoryClient {
    /**
     * request identifies the open query, and selected is the material it is for.
     */
    static UUID request, selected;
    static HistoryNetwork.Page page;
    static String status = "idle";
    static HistoryNetwork.Row overlay;
    private static List<BlockPos> conflicts = List.of();
    private static long started;

    static void browse(UUID material) {
        // Any earlier request is cancelled on the server before the new id is made.
        cancel(); selected = material; page = null; status = "loading"; started = System.nanoTime();
        ClientPackets.sendToServer(new HistoryNetwork.Request(request = UUID.randomUUID(), material, false));
    }

    static void cancel() {
        // The server is told to cancel only while connected; request is cleared either way.
        if (request != null && Minecraft.getInstance().getConnection() != null)
            ClientPackets.sendToServer(new HistoryNetwork.Request(request, selected, true));
        request = null;
    }

    static void receive(HistoryNetwork.PageEvent event) {
        if (request == null || !request.equals(event.page.request())) return;
        // Each accepted page restarts the 65-second timeout.
        page = event.page; status = page.status(); started = System.nanoTime();
        if (ClientBridge.screen(Minecraft.getInstance()) instanceof HistoryScreen screen) screen.changed();
    }

    static void tick() { if (request != null && System.nanoTime() - started > 65L * 1_000_000_000L) { status = "expired"; cancel(); } }
    /**
     * Conflicts come from the whole current page's examples, not from the row.
     */
    static void show(HistoryNetwork.Row row) { overlay = row; conflicts = page == null ? List.of() : page.examples(); }
    static void clearOverlay() { overlay = null; conflicts = List.of(); }
    static void reset() { cancel(); clearOverlay(); page = null; selected = null; status = "idle"; }
    static boolean showing() { return overlay != null; }

    static List<PreviewGpu.Box> render(WorldRenderFrame event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn outside the row's dimension, which is compared by identifier string.
        if (overlay == null || mc.level == null || !mc.level.dimension().identifier().toString().equals(overlay.dimension()))
            return List.of();
        Vec3 c = event.cameraPosition();
        BlockPos min = overlay.min(), max = overlay.max();
        // max is inclusive, so one is added to cover its block. Shifting by the camera position
        // makes the box camera-relative.
        AABB box = new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1.0D, max.getY() + 1.0D, max.getZ() + 1.0D).move(-c.x, -c.y, -c.z);
        ArrayList<PreviewGpu.Box> boxes = new ArrayList<>();
        boxes.add(PreviewGpu.Box.of(box, 0.30F, 0.75F, 1.0F, 1.0F));
        // Each example block is grown by 0.015, so its red box sits just outside the block's
        // faces.
        for (BlockPos pos : conflicts) boxes.add(PreviewGpu.Box.of(new AABB(pos).inflate(0.015D)
                .move(-c.x, -c.y, -c.z), 1.0F, 0.20F, 0.25F, 1.0F));
        return boxes;
    }
}
