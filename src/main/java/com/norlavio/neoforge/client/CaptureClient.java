/*
 * Drives the in-world side of capturing a region. While a corner or the origin is being picked, it
 * turns use-key presses into points on the owning CaptureScreen and turns scrolling into face
 * nudges or aim-distance changes. Each frame it draws the box, the target and a hint. Afterwards
 * it sends a capture request, joins the returned byte parts in order, and writes the finished file
 * off the client thread. All state is static and shared with CaptureScreen through screen, pick
 * and the request fields; tick must run each client tick so a level change clears the state and
 * stale requests expire.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class CaptureClient {
    /**
     * Screen that owns the current selection or request; points and messages go to it, and cancel
     * clears state only when the closing screen is this one.
     */
    private static CaptureScreen screen;
    /**
     * Level current when a selection or request started, compared by identity so that any change
     * of level clears or ignores the work.
     */
    private static Object level;
    /**
     * -1 when not picking, 0 or 1 while picking the first or second corner, 2 while picking the
     * origin.
     */
    private static int pick = -1;
    /**
     * Aim distance in blocks for the ray pick and the air marker; scrolling changes it when no box
     * face is targeted.
     */
    static int distance = 5;
    /**
     * Scroll deltas summed until they reach a whole step.
     */
    private static double wheelRemainder;
    /**
     * Latch so a held use key picks only once; tick sets it again when the key is up.
     */
    private static boolean released = true;
    /**
     * Id of the pending capture, or null when there is none, which also makes receive drop every
     * part.
     */
    private static UUID request;
    private static String name;
    private static byte[] bytes;
    /**
     * Next expected byte offset; parts must arrive in order.
     */
    private static int offset;
    /**
     * nanoTime when the request was sent, used by the timeout in tick.
     */
    private static long sent;
    /**
     * Target and face drawn by the last render, reset to null at the start of each frame.
     */
    static Target lastTarget;
    static Direction lastFace;

    record Target(BlockPos pos, boolean block, boolean valid) {}

    static boolean selecting() { return pick >= 0 && screen != null; }
    static boolean pickingOrigin() { return pick == 2; }
    static int corner() { return pick; }

    /**
     * Leaves picking mode and reopens the owning screen.
     */
    static void menu() {
        ClientBridge.setScreen(Minecraft.getInstance(), screen);
        pick = -1;
    }

    static void begin(Screen parent) { choose(new CaptureScreen(parent), 0); }

    /**
     * Closes any open screen and starts picking point 0, 1 or 2 for owner in the current level.
     */
    static void choose(CaptureScreen owner, int point) {
        screen = owner;
        level = Minecraft.getInstance().level;
        pick = point; wheelRemainder = 0; released = true;
        ClientBridge.setScreen(Minecraft.getInstance(), null);
    }

    static void clear() { screen = null; level = null; pick = -1; request = null; bytes = null; wheelRemainder = 0; }
    static void cancel(CaptureScreen owner) { if (screen == owner) clear(); }

    /**
     * True only while picking in the level the selection began in, with a player present and no
     * screen open.
     */
    private static boolean inWorld(Minecraft mc) {
        return selecting() && mc.level == level && mc.player != null && ClientBridge.screen(mc) == null;
    }

    /**
     * A use sets the current point at the aimed target, but only once the use key has been
     * released since the last pick. Corners alternate through 1 - pick, so corner 0 is followed by
     * 1 and then 0 again until the menu is opened. Picking the origin ends picking and reopens the
     * screen. While picking, every interaction event is cancelled and the swing suppressed, even
     * when no point is set.
     */
    static boolean interact(ClientRegistration.Interaction event) {
        Minecraft mc = Minecraft.getInstance();
        if (!inWorld(mc)) return false;
        if (event.isUseItem() && released) {
            released = false;
            Target target = aim(mc, 1);
            if (pick == 2) { screen.point(2, target.pos()); pick = -1; ClientBridge.setScreen(mc, screen); }
            else { screen.point(pick, target.pos()); pick = 1 - pick; }
        }
        event.setCanceled(true); event.setSwingHand(false); return true;
    }

    /**
     * Acts only while picking with PreviewClient.controlDown(). Deltas are summed, and once the
     * sum reaches 1 in size one step in its sign is taken and the sum resets to 0 instead of
     * keeping the excess: deltas of 0.4, 0.4 and 0.4 give nothing, nothing, then one step of +1.
     */
    static boolean scroll(ClientRegistration.Scroll event) {
        Minecraft mc = Minecraft.getInstance();
        if (!inWorld(mc) || !PreviewClient.controlDown()) return false;
        event.setCanceled(true);
        wheelRemainder += event.getScrollDeltaY();
        if (Math.abs(wheelRemainder) < 1) return true;
        int direction = wheelRemainder > 0 ? 1 : -1;
        wheelRemainder = 0;
        // With a box face targeted, the step moves that face along its axis within the level's
        // height limits and stores the new corners; otherwise CaptureAim.distance changes the aim
        // distance.
        Direction face = face(mc);
        if (face != null) {
            GridBounds box = CaptureAim.nudge(bounds(), face.getAxis().ordinal(),
                face.getAxisDirection() == Direction.AxisDirection.POSITIVE, direction, mc.level.getMinY(), mc.level.getMaxY());
            screen.corners(pos(box.min()), pos(box.max()));
        } else distance = CaptureAim.distance(distance, direction);
        return true;
    }

    /**
     * Picks a block within distance, ignoring fluids. If a block is hit and CaptureAim.blockWins
     * accepts its distance, the target is that block. Otherwise CaptureAim.marker gives a cell
     * along the look ray, bounded by the level's height limits. valid flags whether the cell may
     * be used for the current point.
     */
    static Target aim(Minecraft mc, float partial) {
        LocalPlayer player = mc.player;
        Vec3 eye = player.getEyePosition(partial);
        Vec3 look = player.getViewVector(partial);
        HitResult hit = player.pick(distance, partial, false);
        BlockPos pos;
        boolean block = false;
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK
            && CaptureAim.blockWins(hit.getLocation().distanceTo(eye), distance)) {
            // immutable() because this position is kept on the screen.
            pos = blockHit.getBlockPos().immutable(); block = true;
        } else {
            GridPos cell = CaptureAim.marker(eye.x, eye.y, eye.z, look.x, look.y, look.z, distance, mc.level.getMinY(), mc.level.getMaxY());
            pos = new BlockPos(cell.x(), cell.y(), cell.z());
        }
        return new Target(pos, block, valid(mc, pos));
    }

    /**
     * A position outside the world border is never valid. The origin only needs to be inside it. A
     * corner must also pass CaptureAim.fits with the other corner when that one is set: picking
     * corner 0 checks against second, and corner 1 checks against first.
     */
    private static boolean valid(Minecraft mc, BlockPos pos) {
        if (!mc.level.getWorldBorder().isWithinBounds(pos)) return false;
        if (pick == 2) return true;
        BlockPos other = pick == 0 ? screen.second : screen.first;
        return other == null || CaptureAim.fits(grid(pos), grid(other));
    }

    /**
     * True when both corners exist, lie within the world border and pass CaptureAim.fits; the
     * screen hint and the box colour depend on it.
     */
    static boolean boxValid() {
        Minecraft mc = Minecraft.getInstance();
        return screen != null && screen.first != null && screen.second != null && mc.level != null
            && mc.level.getWorldBorder().isWithinBounds(screen.first)
            && mc.level.getWorldBorder().isWithinBounds(screen.second)
            && CaptureAim.fits(grid(screen.first), grid(screen.second));
    }

    /**
     * Tests the player's block position against both corners, and the origin when set, with
     * CaptureAim.inRange; false if a corner or the player is missing.
     */
    static boolean inRange() {
        Minecraft mc = Minecraft.getInstance();
        if (screen == null || screen.first == null || screen.second == null || mc.player == null) return false;
        GridPos at = grid(mc.player.blockPosition());
        return CaptureAim.inRange(at, grid(screen.first)) && CaptureAim.inRange(at, grid(screen.second))
            && (screen.origin == null || CaptureAim.inRange(at, grid(screen.origin)));
    }

    /**
     * Returns a face only while picking a corner with both corners set. BoundsPicking.face
     * searches up to 128 along the look ray. When the eye is inside the box, the distance to where
     * the ray leaves it goes to CaptureAim.nudgesFace with the aim distance, which decides whether
     * the face counts.
     */
    static Direction face(Minecraft mc) {
        if (pick < 0 || pick > 1 || screen.first == null || screen.second == null || mc.player == null) return null;
        AABB box = box(bounds());
        Vec3 eye = mc.player.getEyePosition(1), look = mc.player.getViewVector(1);
        Direction face = BoundsPicking.face(box, eye, look, 128);
        if (face == null) return null;
        boolean inside = box.contains(eye);
        return CaptureAim.nudgesFace(inside, inside ? exit(box, eye, look) : 0, distance) ? face : null;
    }

    // Distance along the look ray from the eye to where it leaves the box.
    private static double exit(AABB box, Vec3 eye, Vec3 look) {
        // For each axis with a nonzero look component, t is the ray parameter at the box plane
        // ahead of the eye, and the smallest is where the ray first leaves. t is in units of look,
        // so multiplying by its length gives blocks: eye x 0.5 in a box from 0 to 2, looking along
        // +x with unit length, gives 1.5. A zero look vector leaves t infinite and gives NaN.
        double t = Double.POSITIVE_INFINITY;
        if (look.x != 0) t = Math.min(t, ((look.x > 0 ? box.maxX : box.minX) - eye.x) / look.x);
        if (look.y != 0) t = Math.min(t, ((look.y > 0 ? box.maxY : box.minY) - eye.y) / look.y);
        if (look.z != 0) t = Math.min(t, ((look.z > 0 ? box.maxZ : box.minZ) - eye.z) / look.z);
        return Double.isFinite(t) ? t * look.length() : Double.NaN;
    }

    /**
     * Bounds spanned by the two corners; callers must have both corners set.
     */
    private static GridBounds bounds() { return CaptureAim.box(grid(screen.first), grid(screen.second)); }

    /**
     * Block count from CaptureAim.volume, or 0 while either corner is missing.
     */
    static long volume() {
        return screen == null || screen.first == null || screen.second == null ? 0
            : CaptureAim.volume(grid(screen.first), grid(screen.second));
    }

    private static GridPos grid(BlockPos pos) { return new GridPos(pos.getX(), pos.getY(), pos.getZ()); }
    private static BlockPos pos(GridPos pos) { return new BlockPos(pos.x(), pos.y(), pos.z()); }
    /**
     * Grid bounds are inclusive block coordinates, so max gets 1 to cover the last block: min 0
     * and max 2 on x give an AABB from 0 to 3, three blocks wide.
     */
    private static AABB box(GridBounds box) {
        return new AABB(box.min().x(), box.min().y(), box.min().z(), box.max().x() + 1, box.max().y() + 1, box.max().z() + 1);
    }

    /**
     * Ignored while a request is pending. Otherwise it records the level and name, makes a fresh
     * id, resets the receive buffer, offset and timer, shows the working message and sends the
     * request.
     */
    static void start(CaptureScreen owner, String chosen, BlockPos first, BlockPos second, BlockPos origin,
            boolean fluids, boolean blockEntities) {
        if (request != null) return;
        screen = owner; level = Minecraft.getInstance().level;
        name = chosen; request = UUID.randomUUID(); bytes = null; offset = 0; sent = System.nanoTime();
        owner.message("working");
        ClientPackets.sendToServer(new CaptureNetwork.Request(request, first, second, origin, fluids, blockEntities));
    }

    /**
     * Parts for another id or level, or with no owning screen, are dropped. A non-empty status
     * ends the request with that message. Otherwise the part must carry a nonzero total, start at
     * the expected offset and agree with the total of earlier parts, or the request fails with
     * error. The buffer is sized from the first part.
     */
    static void receive(CaptureNetwork.PartEvent event) {
        Minecraft mc = Minecraft.getInstance();
        CaptureNetwork.Part part = event.part;
        if (!part.id().equals(request) || mc.level != level || screen == null) return;
        if (!part.status().isEmpty()) { screen.message(part.status()); request = null; bytes = null; return; }
        if (part.total() == 0 || part.offset() != offset || (bytes != null && bytes.length != part.total())) {
            screen.message("error"); request = null; bytes = null; return;
        }
        if (bytes == null) bytes = new byte[part.total()];
        byte[] data = part.bytes();
        System.arraycopy(data, 0, bytes, offset, data.length); offset += data.length;
        // Not complete yet; wait for the next part.
        if (offset != bytes.length) return;
        // Fields are copied into locals and cleared before the write, so a clear or a new request
        // can go ahead meanwhile while the callback still uses this request's values.
        byte[] output = bytes; String chosen = name; CaptureScreen target = screen; Object context = level; Path game = mc.gameDirectory.toPath();
        request = null; bytes = null;
        // The write runs on the I/O pool and wraps checked exceptions in CompletionException, so
        // getCause below gives the original one. The result is handled on the client thread and
        // shown only if the same level and screen are still current.
        CompletableFuture.supplyAsync(() -> {
            try { return CaptureFiles.write(game, chosen, output); }
            catch (Exception exception) { throw new CompletionException(exception); }
        }, Util.ioPool()).whenComplete((path, error) -> mc.execute(() -> {
            if (mc.level != context || screen != target) return;
            if (error == null) target.message("saved");
            else target.message(error.getCause() instanceof FileAlreadyExistsException ? "exists" : "error");
        }));
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Any change of level drops the selection and the request.
        if (level != null && mc.level != level) { clear(); return; }
        if (!mc.options.keyUse.isDown()) released = true;
        // A request not finished within 65 seconds (65e9 ns) expires.
        if (request != null && System.nanoTime() - sent > 65_000_000_000L) {
            request = null; bytes = null;
            if (screen != null) screen.message("expired");
        }
    }

    /**
     * Draws the picking hint at the lower left while in the world with the HUD shown. The text
     * wraps to the space left of ShoppingListHud, at least 80 wide, and stacks upwards so its last
     * line stays at height - 64: three lines start 20 pixels higher.
     */
    static void hud(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (!selecting() || ClientBridge.screen(mc) != null || ClientBridge.hudHidden(mc)) return;
        Component hint = pickingOrigin() ? CaptureScreen.text("pick_origin_hint", PreviewClient.MENU.getTranslatedKeyMessage())
            : CaptureScreen.text("pick_hint", pick + 1, ControlsBar.ctrl(), PreviewClient.MENU.getTranslatedKeyMessage());
        List<FormattedCharSequence> lines = mc.font.split(hint, Math.max(80, ShoppingListHud.left(mc.getWindow().getGuiScaledWidth()) - 16));
        int y = mc.getWindow().getGuiScaledHeight() - 64 - (lines.size() - 1) * 10;
        for (FormattedCharSequence line : lines) { g.text(mc.font, line, 8, y, 0xFF80FFFF); y += 10; }
    }

    static void render(WorldRenderFrame frame) {
        Minecraft mc = Minecraft.getInstance(); lastTarget = null; lastFace = null;
        // Draws only while the selection belongs to the current level and either picking is active
        // or the owning screen is open; all boxes are shifted to be camera-relative.
        if (screen == null || level != mc.level || ClientBridge.hudHidden(mc) || mc.player == null
            || (!selecting() && ClientBridge.screen(mc) != screen)) return;
        Vec3 camera = frame.cameraPosition();
        ArrayList<PreviewGpu.Box> lines = new ArrayList<>();
        BlockPos firstPos = screen.first, secondPos = screen.second;
        Target target = inWorld(mc) ? aim(mc, 1) : null;
        // While picking the second corner with only the first set, a provisional box from the
        // first corner to the target is drawn; a lone corner gets a single-block outline.
        if (firstPos != null && secondPos == null && target != null && pick == 1)
            line(lines, box(CaptureAim.box(grid(firstPos), grid(target.pos()))), camera, 0.6f, 0.9f, 1, 0.6f);
        else if (firstPos != null && secondPos == null) line(lines, new AABB(firstPos), camera, 0.2f, 1, 1, 1);
        else if (firstPos == null && secondPos != null) line(lines, new AABB(secondPos), camera, 0.2f, 1, 1, 1);
        if (firstPos != null && secondPos != null) {
            // The full box is drawn cyan when boxValid holds and red when not, and a targeted face
            // is highlighted and kept in lastFace.
            boolean ok = boxValid();
            line(lines, box(bounds()), camera, ok ? 0.2f : 1, ok ? 1 : 0.25f, ok ? 1 : 0.25f, 1);
            Direction face = inWorld(mc) ? face(mc) : null;
            if (face != null) { lastFace = face; line(lines, faceBox(box(bounds()), face), camera, 1, 0.85f, 0.2f, 1); }
        }
        // The origin's outline is shrunk by 0.15 on each side, so it lies inside a corner outline
        // at the same block.
        if (screen.origin != null) line(lines, new AABB(screen.origin).deflate(0.15), camera, 1, 0.6f, 0.1f, 1);
        if (target != null) {
            lastTarget = target;
            // The target cube is enlarged by 0.004 so its lines sit just outside the block's
            // faces. An air marker also gets a translucent fill, while a hit block is only
            // outlined. Blue-cyan means valid, red means invalid.
            AABB cube = new AABB(target.pos()).inflate(0.004).move(-camera.x, -camera.y, -camera.z);
            float red = target.valid() ? 0.3f : 1, green = target.valid() ? 0.9f : 0.2f, blue = target.valid() ? 1 : 0.2f;
            if (!target.block()) PreviewGpu.filledBoxes(List.of(PreviewGpu.Box.of(cube, red, green, blue, 0.28f)));
            lines.add(PreviewGpu.Box.of(cube, red, green, blue, 1));
        }
        PreviewGpu.lines(lines);
    }

    private static void line(List<PreviewGpu.Box> lines, AABB box, Vec3 camera, float r, float g, float b, float a) {
        lines.add(PreviewGpu.Box.of(box.move(-camera.x, -camera.y, -camera.z), r, g, b, a));
    }
    /**
     * Flat box lying 0.02 outside the chosen face and spanning that face.
     */
    private static AABB faceBox(AABB box, Direction face) {
        double p = 0.02;
        return switch (face) {
            case EAST -> new AABB(box.maxX + p, box.minY, box.minZ, box.maxX + p, box.maxY, box.maxZ);
            case WEST -> new AABB(box.minX - p, box.minY, box.minZ, box.minX - p, box.maxY, box.maxZ);
            case UP -> new AABB(box.minX, box.maxY + p, box.minZ, box.maxX, box.maxY + p, box.maxZ);
            case DOWN -> new AABB(box.minX, box.minY - p, box.minZ, box.maxX, box.minY - p, box.maxZ);
            case SOUTH -> new AABB(box.minX, box.minY, box.maxZ + p, box.maxX, box.maxY, box.maxZ + p);
            case NORTH -> new AABB(box.minX, box.minY, box.minZ - p, box.maxX, box.maxY, box.minZ - p);
        };
    }
    private CaptureClient() {}
}
