/*
 * Drives the client side of a region capture. It lets the player pick corner and origin points in
 * the world, sends a capture request, reassembles the chunked reply and writes it to a file. All
 * state is static and shared by the methods. pick >= 0 means point picking is active, and a
 * non-null request means a capture is in flight. The level in use when picking or capturing began
 * is remembered, and events from any other level are ignored. tick clears everything on a level
 * change and expires a request after 65 seconds. Outcomes reach CaptureScreen only as message
 * codes.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.CaptureNetwork;
import com.norlavio.platform.client.ClientPackets;
import com.norlavio.platform.client.ClientRegistration;
import com.norlavio.platform.client.WorldRenderFrame;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_4597;
import net.minecraft.class_761;

final class CaptureClient {
    private static CaptureScreen screen;
    /**
     * Index of the point being picked, as passed by CaptureScreen (0, 1 or 2); -1 when not
     * picking.
     */
    private static int pick = -1;
    /**
     * Compared by identity with the client's current level to detect a world change.
     */
    private static Object level;
    /**
     * Id that every reply part must carry; null means nothing is pending.
     */
    private static UUID request;
    private static String name;
    private static byte[] bytes;
    /**
     * Next byte position expected, which is also the count received so far.
     */
    private static int offset;
    private static long sent;

    static boolean selecting() {
        return pick >= 0;
    }

    static void menu() {
        class_310.method_1551().method_1507(screen);
        // Reopening the screen ends picking mode.
        pick = -1;
    }

    static void choose(CaptureScreen owner, int point) {
        screen = owner;
        level = class_310.method_1551().field_1687;
        pick = point;
        // Closing all screens lets the next world click be captured by interact.
        class_310.method_1551().method_1507(null);
    }

    static void clear() {
        screen = null;
        level = null;
        pick = -1;
        request = null;
        bytes = null;
    }

    static void cancel(CaptureScreen owner) {
        if (screen == owner) clear();
    }

    /**
     * While picking in the same level with no screen open, every interaction is cancelled and
     * reported as handled, even those that set no point.
     */
    static boolean interact(ClientRegistration.Interaction event) {
        class_310 mc = class_310.method_1551();
        if (!selecting() || mc.field_1687 != level || mc.field_1724 == null || mc.field_1755 != null) return false;
        if (event.isUseItem()) {
            class_239 hit = mc.field_1724.method_5745(128.0D, 1.0F, false);
            // Only a block hit of type field_1332 within 128.0 stores a point; a miss leaves
            // picking active so the player can try again.
            if (hit instanceof class_3965 block && hit.method_17783() == class_239.class_240.field_1332) {
                screen.point(pick, block.method_17777());
                pick = -1;
                mc.method_1507(screen);
            }
        }
        event.setCanceled(true);
        event.setSwingHand(false);
        return true;
    }

    static void start(CaptureScreen owner, String chosen, class_2338 first, class_2338 second,
                      class_2338 origin, boolean fluids, boolean blockEntities) {
        // Only one capture at a time; a second start is ignored until the first completes, fails
        // or expires.
        if (request != null) return;
        screen = owner;
        level = class_310.method_1551().field_1687;
        name = chosen;
        // A fresh random id makes late parts from an earlier request fail the check in receive.
        request = UUID.randomUUID();
        bytes = null;
        offset = 0;
        sent = System.nanoTime();
        owner.message("working");
        ClientPackets.sendToServer(new CaptureNetwork.Request(
            request, first, second, origin, fluids, blockEntities));
    }

    static void receive(CaptureNetwork.PartEvent event) {
        class_310 mc = class_310.method_1551();
        CaptureNetwork.Part p = event.part;
        // Parts for another request, another level, or after the screen was cleared are dropped
        // silently.
        if (!p.id().equals(request) || mc.field_1687 != level || screen == null) return;
        // A non-empty status means the server ended the request; it is shown as the message code.
        if (!p.status().isEmpty()) {
            screen.message(p.status());
            request = null;
            bytes = null;
            return;
        }
        // Parts must arrive in order with a constant total. For example, with total 1000 and a
        // first part of 400 bytes, the next part must have offset 400; a gap, a repeat or a zero
        // total aborts with "error".
        if (p.total() == 0 || p.offset() != offset || (bytes != null && bytes.length != p.total())) {
            screen.message("error");
            request = null;
            bytes = null;
            return;
        }
        if (bytes == null) bytes = new byte[p.total()];
        byte[] part = p.bytes();
        System.arraycopy(part, 0, bytes, offset, part.length);
        offset += part.length;
        // Waits until offset reaches total.
        if (offset != bytes.length) return;

        // Copied into locals before the state is cleared, so the background write keeps its data
        // while a new capture may start.
        byte[] output = bytes;
        String chosen = name;
        CaptureScreen target = screen;
        Object context = level;
        Path game = mc.field_1697.toPath();
        request = null;
        bytes = null;
        // The file write runs on the background executor from class_156.method_27958; checked
        // exceptions are wrapped so they reach whenComplete.
        CompletableFuture.supplyAsync(() -> {
            try {
                return CaptureFiles.write(game, chosen, output);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, class_156.method_27958()).whenComplete((path, error) -> mc.execute(() -> {
            // The result is dropped if the world changed or this screen was cancelled or replaced
            // meanwhile.
            if (mc.field_1687 != context || screen != target) return;
            if (error == null) {
                target.message("saved");
            } else {
                // whenComplete receives the CompletionException, so its cause is checked to report
                // an existing file.
                target.message(error.getCause() instanceof FileAlreadyExistsException
                    ? "exists" : "error");
            }
        }));
    }

    static void tick() {
        class_310 mc = class_310.method_1551();
        // Leaving or switching worlds discards picking and any pending capture.
        if (level != null && mc.field_1687 != level) {
            clear();
            return;
        }
        // 65_000_000_000 ns is 65 seconds after start.
        if (request == null || System.nanoTime() - sent <= 65_000_000_000L) return;
        request = null;
        bytes = null;
        if (screen != null) screen.message("expired");
    }

    static void hud(class_332 g) {
        class_310 mc = class_310.method_1551();
        if (!selecting() || mc.field_1755 != null || mc.field_1690.field_1842) return;
        // pick + 1 shows the points numbered from 1, alongside the key bound to
        // PreviewClient.MENU.
        g.method_27535(mc.field_1772, CaptureScreen.text("pick_hint", pick + 1, PreviewClient.MENU.method_16007()),
            8, mc.method_22683().method_4502() - 64, 0x80FFFF);
    }

    static void render(WorldRenderFrame frame) {
        class_310 mc = class_310.method_1551();
        // The box is drawn while picking, or while this capture screen itself is open, and only in
        // the remembered level.
        if (screen == null || level != mc.field_1687 || mc.field_1690.field_1842
            || !selecting() && mc.field_1755 != screen) return;
        class_2338 a = screen.first;
        class_2338 b = screen.second;
        if (a == null) return;
        class_243 camera = frame.getCamera().method_19326();
        // Both corners are covered inclusively: a=(5,2,9), b=(3,4,9) gives x 3..6, y 2..5, z
        // 9..10. With no second point, the box is the single block at a.
        class_238 box = b == null ? new class_238(a) : new class_238(Math.min(a.method_10263(), b.method_10263()),
            Math.min(a.method_10264(), b.method_10264()), Math.min(a.method_10260(), b.method_10260()),
            Math.max(a.method_10263(), b.method_10263()) + 1.0D,
            Math.max(a.method_10264(), b.method_10264()) + 1.0D,
            Math.max(a.method_10260(), b.method_10260()) + 1.0D);
        class_4597.class_4598 buffers = mc.method_22940().method_23000();
        class_761.method_22982(frame.getPoseStack(), buffers.getBuffer(class_1921.method_23594()),
            box.method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350), 0.2F, 1.0F, 1.0F, 1.0F);
        // Ends the batch for that render type so the outline is drawn this frame.
        buffers.method_22994(class_1921.method_23594());
    }

    private CaptureClient() {
    }
}
