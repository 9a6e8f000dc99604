package com.norlavio.neoforge.client;

import com.norlavio.core.PlacementTransform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3620;
import net.minecraft.class_638;

import org.joml.Matrix3x2fStack;

/**
 * The ground a layout sits on, painted from the map colours of loaded chunks into
 * one texture. Terrain is read in small budgeted slices each frame.
 */
final class LayoutGround implements AutoCloseable {
    /** Alpha of the painted ground. */
    static final int ALPHA = 96;

    private static final int MAX_TEXELS = 512;
    /**
     * The step only doubles from 1, so it is always a power of two that divides 16. paint relies
     * on this. At 16, each chunk becomes one texel.
     */
    private static final int MAX_STEP = 16;
    /** How far below the top block to look for a block with a map colour. */
    private static final int MAX_DESCENT = 64;
    /** Most the ground may spend in one frame on reading terrain and painting it. */
    private static final long BUDGET_NANOS = 3_000_000L;
    /** How long to leave chunks that are not loaded before asking again. */
    private static final long RETRY_NANOS = 2_000_000_000L;
    private static final class_2960 LOCATION =
        class_2960.method_12829("norlavio:layout_ground");

    /** Chunks beyond the view distance around the player that are still scanned. */
    private static final int LOADED_MARGIN = 3;

    /** Top-block colour per chunk column, index {@code x + z * 16}. */
    private final Map<Long, int[]> chunks = new HashMap<>();
    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    private final List<Long> waiting = new ArrayList<>();
    private long retryAt;
    private class_638 level;

    private PlacementTransform transform;
    private int wx0;
    private int wz0;
    private int size;
    private int step;
    private class_1011 image;
    private class_1043 texture;
    private boolean dirty;

    /**
     * Extends coverage to the given area and paints what is available.
     *
     * @param x0 one corner's x, in layout coordinates
     * @param z0 one corner's z, in layout coordinates
     * @param x1 the opposite corner's x
     * @param z1 the opposite corner's z
     */
    void tick(PlacementTransform view, double x0, double z0, double x1, double z1) {
        class_310 mc = class_310.method_1551();
        // Cached colours belong to the previous level, so they are dropped along with its texture.
        if (mc.field_1687 != level) {
            close();
            chunks.clear();
            level = mc.field_1687;
        }
        if (level == null || view == null) return;

        double[] first = toWorld(view, x0, z0);
        double[] second = toWorld(view, x1, z1);
        double minX = Math.min(first[0], second[0]);
        double maxX = Math.max(first[0], second[0]);
        double minZ = Math.min(first[1], second[1]);
        double maxZ = Math.max(first[1], second[1]);

        // smallest power-of-two step that fits; an area too wide even then shows no ground
        double span = Math.max(maxX - minX, maxZ - minZ) * 1.5 + 32.0;
        int wantStep = 1;
        while (span / wantStep > 480.0 && wantStep < MAX_STEP) wantStep *= 2;
        if (span / wantStep > 480.0) {
            release();
            transform = view;
            return;
        }

        // rebuild the region unless the current one still covers the area at this step
        boolean covers = image != null
            && sameColumns(view, transform)
            && wantStep == step
            && minX >= wx0 && minZ >= wz0 && maxX <= wx0 + size && maxZ <= wz0 + size;
        // Example: span 332 gives blocks 336. The origin is snapped down to a chunk edge, and one
        // extra chunk (size 352) keeps the snapping from cutting off the far edge.
        if (!covers) {
            double cx = (minX + maxX) / 2;
            double cz = (minZ + maxZ) / 2;
            int blocks = (int) Math.ceil(span / 16.0) * 16;
            region(view, Math.floorDiv((int) Math.floor(cx - blocks / 2.0), 16) * 16,
                   Math.floorDiv((int) Math.floor(cz - blocks / 2.0), 16) * 16, blocks + 16, wantStep);
        }
        read();
    }

    private void region(PlacementTransform view, int x, int z, int blocks, int texelStep) {
        pending.clear();
        waiting.clear();
        this.transform = view;
        this.wx0 = x;
        this.wz0 = z;
        this.size = blocks;
        this.step = texelStep;

        int texels = size / step;
        class_1011 current = texture == null ? null : texture.method_4525();
        // An image of the same size is reused and cleared to zero instead of being reallocated.
        // Otherwise a new texture is registered under LOCATION.
        if (current != null && current.method_4307() == texels && current.method_4323() == texels) {
            image = current;
            image.method_4326(0, 0, texels, texels, 0);
        } else {
            image = new class_1011(texels, texels, true);
            texture = new class_1043(() -> "Simple Schematics layout ground", image);
            class_310.method_1551().method_1531().method_4616(LOCATION, texture);
        }

        // only chunks within reach of the player are considered
        class_310 mc = class_310.method_1551();
        List<Long> order = new ArrayList<>();
        // The chunk range is clipped both to the region and to this reach around the player's
        // chunk. Without a player, the region's centre is used.
        int reach = mc.field_1690.method_38521() + LOADED_MARGIN;
        class_1923 centre = mc.field_1724 != null ? mc.field_1724.method_31476()
            : new class_1923(Math.floorDiv(wx0 + size / 2, 16), Math.floorDiv(wz0 + size / 2, 16));
        int cx0 = Math.max(Math.floorDiv(wx0, 16), centre.field_9181 - reach);
        // Minus one because the region's far edge is exclusive.
        int cx1 = Math.min(Math.floorDiv(wx0 + size, 16) - 1, centre.field_9181 + reach);
        int cz0 = Math.max(Math.floorDiv(wz0, 16), centre.field_9180 - reach);
        int cz1 = Math.min(Math.floorDiv(wz0 + size, 16) - 1, centre.field_9180 + reach);

        // chunks already read are painted at once; the rest are queued
        for (int cz = cz0; cz <= cz1; cz++) {
            for (int cx = cx0; cx <= cx1; cx++) {
                long key = class_1923.method_8331(cx, cz);
                int[] known = chunks.get(key);
                if (known != null) paint(cx, cz, known);
                else order.add(key);
            }
        }
        // read the chunks nearest the region's centre first
        int mx = Math.floorDiv(wx0 + size / 2, 16);
        int mz = Math.floorDiv(wz0 + size / 2, 16);
        // Ordered by distance in chunks along x plus z from the region's centre.
        order.sort(Comparator.comparingInt(k ->
            Math.abs(class_1923.method_8325(k) - mx) + Math.abs(class_1923.method_8332(k) - mz)));
        pending.addAll(order);
        dirty = true;
    }

    /**
     * Whether two views map layout columns to the same world columns: same horizontal
     * anchor, quarter-turns and mirroring.
     */
    private static boolean sameColumns(PlacementTransform a, PlacementTransform b) {
        return a != null && b != null
            && a.anchor().x() == b.anchor().x() && a.anchor().z() == b.anchor().z()
            && a.quarterTurns() == b.quarterTurns()
            && a.mirrorX() == b.mirrorX() && a.mirrorZ() == b.mirrorZ();
    }

    private void read() {
        long start = System.nanoTime();
        long deadline = start + BUDGET_NANOS;

        // chunks that were not loaded are queued again once the retry delay has passed
        if (!waiting.isEmpty() && start >= retryAt) {
            pending.addAll(waiting);
            waiting.clear();
        }

        // The budget is checked before each chunk, so one chunk's read can run past the deadline.
        while (!pending.isEmpty() && System.nanoTime() < deadline) {
            long key = pending.poll();
            int cx = class_1923.method_8325(key);
            int cz = class_1923.method_8332(key);
            // A key can be queued more than once through waiting or a rebuilt region; it is read
            // only once.
            if (chunks.containsKey(key)) continue;
            // not loaded yet; try again later
            if (!level.method_8393(cx, cz)) {
                if (waiting.isEmpty()) retryAt = System.nanoTime() + RETRY_NANOS;
                waiting.add(key);
                continue;
            }
            int[] colours = column(cx, cz);
            chunks.put(key, colours);
            paint(cx, cz, colours);
        }
        // One upload per tick, after all painting.
        if (dirty && texture != null) {
            texture.method_4524();
            dirty = false;
        }
    }

    private int[] column(int cx, int cz) {
        int[] out = new int[256];
        class_2338.class_2339 pos = new class_2338.class_2339();
        int bottom = level.method_31607();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = cx * 16 + x;
                int wz = cz * 16 + z;
                // scan down from the top for the first block with a map colour
                int top = level.method_8624(class_2902.class_2903.field_13202, wx, wz) - 1;
                // The scan covers at most MAX_DESCENT + 1 blocks and never goes below the level's
                // bottom. A column with no coloured block stays 0, which colourAt also reports as
                // unread.
                for (int y = top; y >= Math.max(bottom, top - MAX_DESCENT); y--) {
                    pos.method_10103(wx, y, wz);
                    class_2680 state = level.method_8320(pos);
                    class_3620 map = state.method_26205(level, pos);
                    if (map != class_3620.field_16008) {
                        int colour = map.field_16011;
                        // swap red and blue for the image's channel order and add the ground alpha
                        out[x + z * 16] = (ALPHA << 24) | ((colour & 0xFF) << 16) | (((colour >> 8) & 0xFF) << 8) | ((colour >> 16) & 0xFF);
                        break;
                    }
                }
            }
        }
        return out;
    }

    private void paint(int cx, int cz, int[] colours) {
        if (image == null) return;
        int ox = cx * 16 - wx0;
        int oz = cz * 16 - wz0;
        // Chunks are snapped to 16 and step divides 16, so (ox + x) / step is exact. Only every
        // step-th column is sampled; at step 4 that is 16 samples per chunk.
        if (ox < 0 || oz < 0 || ox >= size || oz >= size) return;
        for (int z = 0; z < 16; z += step) {
            for (int x = 0; x < 16; x += step) {
                image.method_4305((ox + x) / step, (oz + z) / step, colours[x + z * 16]);
            }
        }
        dirty = true;
    }

    /**
     * Draws the ground texture in map space.
     */
    void draw(class_332 gui, int mapX, int mapY, double camX, double camZ, double ppb) {
        if (texture == null || transform == null) return;
        // The region's world corner, in layout coordinates, is the draw origin. The texture then
        // spans size blocks scaled by ppb.
        double[] corner = toLayout(transform, wx0, wz0);

        Matrix3x2fStack pose = gui.method_51448();
        pose.pushMatrix();
        pose.translate((float) (mapX + (corner[0] - camX) * ppb), (float) (mapY + (corner[1] - camZ) * ppb));
        pose.scale((float) ppb, (float) ppb);
        // undo the view's mirroring and rotation so world texels land on layout cells
        pose.scale(transform.mirrorX() ? -1 : 1, transform.mirrorZ() ? -1 : 1);
        pose.rotate((float) Math.toRadians(-90.0f * transform.quarterTurns()));

        int texels = size / step;
        gui.method_25302(class_10799.field_56883, LOCATION,
            0, 0, 0, 0, size, size, texels, texels, texels, texels);
        pose.popMatrix();
    }

    /** Layout coordinates to world. */
    static double[] toWorld(PlacementTransform view, double lx, double lz) {
        // The half-block shift turns and mirrors around cell centres: (0.5, 0.5) maps to anchor +
        // 0.5 for any turn count. toLayout undoes the steps in reverse order.
        double x = lx - 0.5;
        double z = lz - 0.5;
        if (view.mirrorX()) x = -x;
        if (view.mirrorZ()) z = -z;
        for (int n = 0; n < view.quarterTurns(); n++) {
            double t = x;
            x = -z;
            z = t;
        }
        return new double[] {x + view.anchor().x() + 0.5, z + view.anchor().z() + 0.5};
    }

    /** World coordinates to the layout's. */
    static double[] toLayout(PlacementTransform view, double wx, double wz) {
        double x = wx - view.anchor().x() - 0.5;
        double z = wz - view.anchor().z() - 0.5;
        for (int n = 0; n < view.quarterTurns(); n++) {
            double t = x;
            x = z;
            z = -t;
        }
        if (view.mirrorX()) x = -x;
        if (view.mirrorZ()) z = -z;
        return new double[] {x + 0.5, z + 0.5};
    }

    /** The painted colour at one world column. Zero means unread. */
    int colourAt(int wx, int wz) {
        int[] c = chunks.get(class_1923.method_8331(Math.floorDiv(wx, 16), Math.floorDiv(wz, 16)));
        // Zero also covers columns where no coloured block was found.
        return c == null ? 0 : c[Math.floorMod(wx, 16) + Math.floorMod(wz, 16) * 16];
    }

    /** Whether a texture exists. */
    boolean showing() {
        return texture != null;
    }

    private void release() {
        if (texture != null) {
            class_1060 manager = class_310.method_1551().method_1531();
            // release through the texture manager while it is still registered, otherwise close it directly
            if (manager.method_4619(LOCATION) == texture) manager.method_4615(LOCATION);
            else texture.close();
            texture = null;
        }
        image = null;
        pending.clear();
        waiting.clear();
    }

    @Override
    public void close() {
        release();
        // Forgetting the view makes the next tick's coverage check fail, so the region is rebuilt.
        transform = null;
    }
}
