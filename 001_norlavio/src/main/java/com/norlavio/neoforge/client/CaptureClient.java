/*
 * Runs client-side capture of a block region: it keeps the pick state shared with one
 * CaptureScreen form, turns clicks and Ctrl-scroll into corner and origin choices, draws the
 * selection each frame, and puts the server's chunked reply back together into a file. begin or
 * choose closes the form and sets pick. interact then fills corner 0 and corner 1 in turn, and an
 * origin pick ends the selection and reopens the form. start sends a request whose id receive
 * checks on every incoming part; once all bytes have arrived, the file is written off the client
 * thread and the result is reported back on it. tick drops everything when the world changes and
 * expires a request after 65 seconds.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.capture.CaptureAim;
import com.norlavio.neoforge.network.CaptureNetwork;
import com.norlavio.neoforge.schematic.BoundsPicking;
import com.norlavio.platform.client.ClientPackets;
import com.norlavio.platform.client.ClientRegistration;
import com.norlavio.platform.client.WorldRenderFrame;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_746;

final class CaptureClient {
    /**
     * The form whose points are being picked, or that started the pending request; null when idle.
     */
    private static CaptureScreen screen;
    /**
     * The world that was current when selection or a request began; tick, receive and render treat
     * any other world as a reason to stop.
     */
    private static Object level;
    private static int pick = -1; // 0 = first, 1 = second, 2 = origin, -1 = not selecting
    /**
     * Shared with scroll, which changes it when no box face is targeted, and with aim, which
     * limits both the block raycast and the air marker to it.
     */
    static int distance = 5; // empty-crosshair ray distance
    /**
     * Collects fractional wheel deltas so a fine-grained wheel must add up a whole unit before
     * anything moves.
     */
    private static double wheelRemainder;
    /**
     * Gives one pick per press: interact clears it on the first use event, and tick sets it again
     * only once the key binding is no longer held.
     */
    private static boolean released = true;
    /**
     * Id of the pending capture; while non-null, start ignores new saves and receive accepts only
     * parts carrying this id.
     */
    private static UUID request;
    private static String name;
    /**
     * Reassembly buffer, allocated at the size the first part announces.
     */
    private static byte[] bytes;
    /**
     * Index of the next byte expected; a part whose offset differs aborts the transfer.
     */
    private static int offset;
    /**
     * nanoTime when the request was sent, compared in tick against the 65-second limit.
     */
    private static long sent;

    static boolean selecting() {
        return pick >= 0 && screen != null;
    }

    static boolean origin() {
        return pick == 2;
    }

    static int corner() {
        return pick;
    }

    /** Returns to the form from the mid-selection HUD. */
    static void menu() {
        // The form opens before pick is reset; with pick at -1, interact, scroll and hud stop
        // taking input.
        ClientBridge.setScreen(class_310.method_1551(), screen);
        pick = -1;
    }

    /** Leaves the configuration menu for corner selection. */
    static void begin(class_437 parent) {
        choose(new CaptureScreen(parent), 0);
    }

    static void choose(CaptureScreen owner, int point) {
        screen = owner;
        // Recording the current world here lets tick cancel the selection if the player changes
        // world mid-pick.
        level = class_310.method_1551().field_1687;
        pick = point;
        wheelRemainder = 0;
        released = true; // the aiming click must not drop a corner
        // Closing the form hands input to the world, which is what makes inWorld true.
        ClientBridge.setScreen(class_310.method_1551(), null);
    }

    /**
     * distance is left unchanged, so the ray length the player chose carries over to the next
     * selection.
     */
    static void clear() {
        screen = null;
        level = null;
        pick = -1;
        request = null;
        bytes = null;
        wheelRemainder = 0;
    }

    /**
     * Only the active form can clear state, so closing a stale form does not wipe another form's
     * selection or request.
     */
    static void cancel(CaptureScreen owner) {
        if (screen == owner) {
            clear();
        }
    }

    /**
     * World input is claimed only while a pick is active, in the recorded world, with a player
     * present and no screen open.
     */
    private static boolean inWorld(class_310 mc) {
        return selecting() && mc.field_1687 == level && mc.field_1724 != null && ClientBridge.screen(mc) == null;
    }

    /**
     * Every interaction is consumed while in world, not only use-item, so clicks never act on
     * blocks during selection; only use-item picks a point, once per press.
     */
    static boolean interact(ClientRegistration.Interaction event) {
        final class_310 mc = class_310.method_1551();
        if (!inWorld(mc)) {
            return false;
        }
        if (event.isUseItem()) {
            if (released) {
                released = false;
                final Target target = aim(mc, 1.0F);
                // An origin may be any valid position, and picking it ends the selection and
                // returns to the form.
                if (pick == 2) {
                    screen.point(2, target.pos()); // anywhere, wall or air
                    pick = -1;
                    ClientBridge.setScreen(mc, screen);
                } else {
                    screen.point(pick, target.pos());
                    // 1 - pick swaps 0 and 1, so the corners keep being re-picked in turn until
                    // the player opens the menu.
                    pick = 1 - pick;
                }
            }
        }
        // Both cancellation and the disabled swing also apply to non-use events, keeping the hand
        // still.
        event.setCanceled(true);
        event.setSwingHand(false);
        return true;
    }

    static boolean scroll(ClientRegistration.Scroll event) {
        final class_310 mc = class_310.method_1551();
        // Scrolling without Ctrl is left to the game.
        if (!inWorld(mc) || !PreviewClient.controlDown()) {
            return false;
        }
        event.setCanceled(true);
        wheelRemainder += event.getScrollDeltaY();
        // Small deltas are stored and swallowed: 0.4 + 0.4 waits, and a third 0.4 reaches 1.2 and
        // gives one step. The remainder is then reset to 0, so the extra 0.2 is dropped.
        if (Math.abs(wheelRemainder) < 1.0) {
            return true;
        }
        final int direction = wheelRemainder > 0.0 ? 1 : -1;
        wheelRemainder = 0.0;
        // With no box face under the crosshair, the wheel changes the air-ray distance; otherwise
        // it pushes that face in or out.
        final class_2350 face = face(mc);
        if (face == null) {
            distance = CaptureAim.distance(distance, direction);
            return true;
        }
        // nudge receives the face's axis ordinal, whether the face points toward positive
        // coordinates, the step sign, and the world's height limits from method_31607 and
        // method_31600.
        final GridBounds push = CaptureAim.nudge(
                bounds(),
                face.method_10166().ordinal(),
                face.method_10171() == class_2350.class_2352.field_11056,
                direction,
                mc.field_1687.method_31607(),
                mc.field_1687.method_31600());
        // After a nudge, first becomes the box minimum and second its maximum, whichever order
        // they were picked in.
        screen.corners(pos(push.min()), pos(push.max()));
        return true;
    }

    /** The world position the crosshair targets; air becomes a distance marker. */
    static Target aim(class_310 mc, float partialTick) {
        final class_746 player = mc.field_1724;
        final class_243 eye = player.method_5836(partialTick);
        final class_243 look = player.method_5828(partialTick);
        // The raycast reaches no further than distance, so a block beyond it is never hit.
        class_239 hit = player.method_5745(distance, partialTick, false);
        final boolean block;
        final class_2338 pos;
        // A block counts only for a block hit whose distance from the eye CaptureAim.blockWins
        // accepts; otherwise the target is the marker CaptureAim.marker computes from eye, look,
        // distance and the height limits.
        if (hit instanceof final class_3965 blockHit
                && hit.method_17783() == class_239.class_240.field_1332
                && CaptureAim.blockWins(hit.method_17784().method_1022(eye), distance)) {
            block = true;
            pos = blockHit.method_17777().method_10062();
        } else {
            block = false;
            final GridPos marker = CaptureAim.marker(eye.field_1352, eye.field_1351, eye.field_1350,
                    look.field_1352, look.field_1351, look.field_1350,
                    distance, mc.field_1687.method_31607(), mc.field_1687.method_31600());
            pos = new class_2338(marker.x(), marker.y(), marker.z());
        }
        // Validity is judged against the point currently being picked.
        return new Target(pos, block, valid(mc, pos));
    }

    private static boolean valid(class_310 mc, class_2338 pos) {
        // Positions outside the world border can never be picked.
        if (!mc.field_1687.method_8621().method_11952(pos)) {
            return false;
        }
        if (pick == 2) {
            return true; // the origin may sit outside the box or the size limit
        }
        // The point being picked is checked against the opposite corner: picking 0 compares with
        // second, picking 1 with first. A missing opposite corner always passes.
        final class_2338 other = pick == 0 ? screen.second : screen.first;
        return other == null || CaptureAim.fits(grid(pos), grid(other));
    }

    /** Both corners set, inside the world border and within the size limit. */
    static boolean boxValid() {
        final class_310 mc = class_310.method_1551();
        if (screen == null || screen.first == null || screen.second == null || mc.field_1687 == null) {
            return false;
        }
        return mc.field_1687.method_8621().method_11952(screen.first)
                && mc.field_1687.method_8621().method_11952(screen.second)
                && CaptureAim.fits(grid(screen.first), grid(screen.second));
    }

    /** Whether every chosen point is within capture range of the player. */
    static boolean inRange() {
        final class_310 mc = class_310.method_1551();
        if (screen == null || screen.first == null || screen.second == null || mc.field_1724 == null) {
            return false;
        }
        // The player's block position is the reference for every range check.
        final GridPos player = grid(mc.field_1724.method_24515());
        return CaptureAim.inRange(player, grid(screen.first))
                && CaptureAim.inRange(player, grid(screen.second))
                && (screen.origin == null || CaptureAim.inRange(player, grid(screen.origin)));
    }

    /** The chosen box's face the crosshair ray meets, for nudging, or null. */
    static class_2350 face(class_310 mc) {
        // A face is offered only during a corner pick with both corners set.
        if (pick < 0 || pick > 1 || screen.first == null || screen.second == null || mc.field_1724 == null) {
            return null;
        }
        final class_238 box = box(bounds());
        final class_243 eye = mc.field_1724.method_5836(1.0F);
        final class_243 look = mc.field_1724.method_5828(1.0F);
        // BoundsPicking.face looks for a face along the look ray up to 128 blocks away.
        final class_2350 face = BoundsPicking.face(box, eye, look, 128.0);
        if (face == null) {
            return null;
        }
        final boolean inside = box.method_1006(eye);
        // From inside the box, the distance to where the ray leaves is handed to
        // CaptureAim.nudgesFace; from outside, 0 is passed instead.
        return CaptureAim.nudgesFace(inside, inside ? exit(box, eye, look) : 0.0, distance) ? face : null;
    }

    /**
     * For each axis the ray moves along, this finds the ray parameter at the box plane it is
     * heading toward, and the smallest one is where it exits. Multiplying by the look length turns
     * the parameter into a distance. Example: eye x=2 in a box spanning x 0..5 with look (1,0,0)
     * gives (5-2)/1 = 3. A zero look vector leaves t infinite and yields NaN.
     */
    private static double exit(class_238 box, class_243 eye, class_243 look) {
        double t = Double.POSITIVE_INFINITY;
        if (look.field_1352 != 0) {
            t = Math.min(t, ((look.field_1352 > 0 ? box.field_1320 : box.field_1323) - eye.field_1352) / look.field_1352);
        }
        if (look.field_1351 != 0) {
            t = Math.min(t, ((look.field_1351 > 0 ? box.field_1325 : box.field_1322) - eye.field_1351) / look.field_1351);
        }
        if (look.field_1350 != 0) {
            t = Math.min(t, ((look.field_1350 > 0 ? box.field_1324 : box.field_1321) - eye.field_1350) / look.field_1350);
        }
        return Double.isFinite(t) ? t * look.method_1033() : Double.NaN;
    }

    private static GridBounds bounds() {
        return CaptureAim.box(grid(screen.first), grid(screen.second));
    }

    /** Blocks the chosen box holds; 0 until both corners are set. */
    static long volume() {
        return screen == null || screen.first == null || screen.second == null
                ? 0
                : CaptureAim.volume(grid(screen.first), grid(screen.second));
    }

    private static GridPos grid(class_2338 p) {
        return new GridPos(p.method_10263(), p.method_10264(), p.method_10260());
    }

    private static class_2338 pos(GridPos p) {
        return new class_2338(p.x(), p.y(), p.z());
    }

    /**
     * The max is raised by 1 because block corners are inclusive: corners at x=0 and x=2 give a
     * box from 0 to 3, three blocks wide.
     */
    private static class_238 box(GridBounds b) {
        return new class_238(b.min().x(), b.min().y(), b.min().z(),
                b.max().x() + 1.0, b.max().y() + 1.0, b.max().z() + 1.0);
    }

    static void start(CaptureScreen owner, String chosen, class_2338 first, class_2338 second, class_2338 origin,
            boolean fluids, boolean blockEntities) {
        // Only one capture can be pending; further saves do nothing until it finishes, fails or
        // expires.
        if (request != null) {
            return;
        }
        screen = owner;
        level = class_310.method_1551().field_1687;
        name = chosen;
        request = UUID.randomUUID();
        bytes = null;
        offset = 0;
        sent = System.nanoTime();
        // "working" also marks the form busy, which disables its inputs.
        owner.message("working");
        ClientPackets.sendToServer(
                new CaptureNetwork.Request(request, first, second, origin, fluids, blockEntities));
    }

    static void receive(CaptureNetwork.PartEvent event) {
        final class_310 mc = class_310.method_1551();
        final CaptureNetwork.Part part = event.part;
        // Parts from another request, from after a world change, or arriving with no form are
        // ignored.
        if (!part.id().equals(request) || mc.field_1687 != level || screen == null) {
            return;
        }
        // A non-empty status is the server's final answer, shown to the player, and it ends the
        // request.
        if (!part.status().isEmpty()) {
            screen.message(part.status());
            request = null;
            bytes = null;
            return;
        }
        // Parts must arrive in order with a non-zero total that never changes; any break abandons
        // the transfer as an error.
        if (part.total() == 0
                || part.offset() != offset
                || bytes != null && bytes.length != part.total()) {
            screen.message("error");
            request = null;
            bytes = null;
            return;
        }
        if (bytes == null) {
            bytes = new byte[part.total()];
        }
        final byte[] piece = part.bytes();
        // A piece that runs past the announced total makes arraycopy throw instead of growing the
        // buffer.
        System.arraycopy(piece, 0, bytes, offset, piece.length);
        offset += piece.length;
        if (offset == bytes.length) {
            // The results are copied to locals before the shared fields are cleared, because the
            // async write and its callback must not see a later request's state.
            final byte[] output = bytes;
            final String chosen = name;
            final CaptureScreen target = screen;
            final Object context = level;
            final Path game = mc.field_1697.toPath();
            request = null;
            bytes = null;
            // The file write runs on the executor from class_156.method_27958, so disk work stays
            // off the client thread.
            CompletableFuture.supplyAsync(() -> {
                        try {
                            return CaptureFiles.write(game, chosen, output);
                        } catch (Exception e) {
                            // Wrapping the exception lets the callback read the original error
                            // through getCause.
                            throw new CompletionException(e);
                        }
                    }, class_156.method_27958())
                    .whenComplete((path, error) -> mc.execute(() -> {
                        // The result is dropped if the world changed or another form took over
                        // while the file was written.
                        if (mc.field_1687 != context || screen != target) {
                            return;
                        }
                        if (error == null) {
                            target.message("saved");
                        } else {
                            target.message(
                                    error.getCause() instanceof FileAlreadyExistsException
                                            ? "exists"
                                            : "error");
                        }
                    }));
        }
    }

    static void tick() {
        final class_310 mc = class_310.method_1551();
        // A world change is checked first and returns right away, so no other work runs against a
        // stale selection.
        if (level != null && mc.field_1687 != level) {
            clear();
            return;
        }
        // Releasing this key binding re-arms interact for the next pick.
        if (!mc.field_1690.field_1904.method_1434()) {
            released = true;
        }
        // 65_000_000_000 ns is 65 seconds since start sent the request.
        if (request != null && System.nanoTime() - sent > 65_000_000_000L) {
            request = null;
            bytes = null;
            if (screen != null) {
                screen.message("expired");
            }
        }
    }

    /** The mid-selection instruction pinned above the hotbar. */
    static void hud(class_332 g) {
        final class_310 mc = class_310.method_1551();
        if (!selecting() || ClientBridge.screen(mc) != null || ClientBridge.hudHidden(mc)) {
            return;
        }
        final class_2561 hint = origin()
                ? CaptureScreen.text("pick_origin_hint", PreviewClient.MENU.method_16007())
                : CaptureScreen.text("pick_hint", pick + 1, ControlsBar.ctrl(),
                        PreviewClient.MENU.method_16007());
        final List<class_5481> lines = mc.field_1772.method_1728(hint,
                Math.max(80, ShoppingListHud.left(mc.method_22683().method_4486()) - 16));
        // The text is anchored at the bottom: one line sits at height - 64, and each extra line
        // raises the start by 10, so three lines begin at height - 84.
        int y = mc.method_22683().method_4502() - 64 - ((lines.size() - 1) * 10);
        for (final class_5481 line : lines) {
            g.method_35720(mc.field_1772, line, 8, y, 0xFF80FFFF);
            y += 10;
        }
    }

    /** A crosshair target: its position, whether it is a real block, and whether it may be picked. */
    record Target(class_2338 pos, boolean block, boolean valid) {
    }

    /**
     * Recomputed on every render and left null when nothing is drawn, so it only describes the
     * latest frame.
     */
    static Target lastTarget;
    static class_2350 lastFace;

    /** Draws the selection outlines and the crosshair target for this frame. */
    static void render(WorldRenderFrame frame) {
        final class_310 mc = class_310.method_1551();
        lastTarget = null;
        lastFace = null;
        // Drawing happens during a pick and also while this form itself is open, so the box stays
        // visible behind the menu.
        if (screen == null || level != mc.field_1687
                || ClientBridge.hudHidden(mc)
                || mc.field_1724 == null
                || !selecting() && ClientBridge.screen(mc) != screen) {
            return;
        }
        final class_243 camera = frame.cameraPosition();
        final var lines = new ArrayList<PreviewGpu.Box>();
        final class_2338 a = screen.first;
        final class_2338 b = screen.second;
        final Target target = inWorld(mc) ? aim(mc, 1.0F) : null;

        // While picking the second corner, a preview box stretches from the first corner to the
        // crosshair target.
        if (a != null && b == null && target != null && pick == 1) {
            line(lines, box(CaptureAim.box(grid(a), grid(target.pos))),
                    camera, 0.6F, 0.9F, 1.0F, 0.6F);
        } else if (a != null && b == null) {
            // A lone corner is outlined as a single block.
            line(lines, new class_238(a), camera, 0.2F, 1.0F, 1.0F, 1.0F);
        } else if (a == null && b != null) {
            line(lines, new class_238(b), camera, 0.2F, 1.0F, 1.0F, 1.0F);
        }
        if (a != null && b != null) {
            // Green when the box is inside the world border and within the size limit.
            final boolean ok = boxValid();
            line(lines, box(bounds()), camera, ok ? 0.2F : 1.0F, ok ? 1.0F : 0.25F, ok ? 1.0F : 0.25F,
                    1.0F);
            // The face the scroll wheel would push is highlighted as a plate just outside the box.
            final class_2350 face = inWorld(mc) ? face(mc) : null;
            if (face != null) {
                lastFace = face;
                line(lines, faceBox(box(bounds()), face), camera, 1.0F, 0.85F, 0.2F, 1.0F);
            }
        }
        if (screen.origin != null) {
            // A small marker box so the origin stays visible inside the bounds.
            line(lines, new class_238(screen.origin).method_1011(0.15),
                    camera, 1.0F, 0.6F, 0.1F, 1.0F);
        }
        if (target != null) {
            lastTarget = target;
            final class_238 box = new class_238(target.pos).method_1014(0.004)
                    .method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350);
            // A valid target is drawn light blue, an invalid one red.
            final float tr = target.valid() ? 0.3F : 1.0F;
            final float tg = target.valid() ? 0.9F : 0.2F;
            final float tb = target.valid() ? 1.0F : 0.2F;
            if (!target.block) {
                // A distance marker has no geometry of its own: shade it so it
                // reads as a block rather than an empty box (hitting a real
                // block's side already shows its own selection box).
                PreviewGpu.filledBoxes(List.of(
                        PreviewGpu.Box.of(box, tr, tg, tb, 0.28F)));
            }
            lines.add(PreviewGpu.Box.of(box, tr, tg, tb, 1.0F));
        }

        // All outlines are submitted in one call, after any filled marker.
        PreviewGpu.lines(lines);
    }

    private static void line(List<PreviewGpu.Box> lines, class_238 box, class_243 camera,
            float r, float g, float b, float a) {
        // Boxes are moved into camera-relative coordinates, matching the target box above.
        lines.add(PreviewGpu.Box.of(box.method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350),
                r, g, b, a));
    }

    /** A thin plate just outside the given face of the box, for the nudge face. */
    private static class_238 faceBox(class_238 box, class_2350 face) {
        // Each plate sits 0.02 outside its face and has zero thickness along that face's axis; the
        // switch covers all six directions.
        final double e = 0.02;
        return switch (face) {
            case field_11039 -> new class_238(box.field_1323 - e, box.field_1322, box.field_1321,
                    box.field_1323 - e, box.field_1325, box.field_1324);
            case field_11034 -> new class_238(box.field_1320 + e, box.field_1322, box.field_1321,
                    box.field_1320 + e, box.field_1325, box.field_1324);
            case field_11033 -> new class_238(box.field_1323, box.field_1322 - e, box.field_1321,
                    box.field_1320, box.field_1322 - e, box.field_1324);
            case field_11036 -> new class_238(box.field_1323, box.field_1325 + e, box.field_1321,
                    box.field_1320, box.field_1325 + e, box.field_1324);
            case field_11043 -> new class_238(box.field_1323, box.field_1322, box.field_1321 - e,
                    box.field_1320, box.field_1325, box.field_1321 - e);
            case field_11035 -> new class_238(box.field_1323, box.field_1322, box.field_1324 + e,
                    box.field_1320, box.field_1325, box.field_1324 + e);
        };
    }

    private CaptureClient() {
    }
}
