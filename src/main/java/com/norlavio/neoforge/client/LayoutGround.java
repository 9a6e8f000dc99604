/*
 * Paints the map colour of the topmost blocks from the client's loaded chunks into one dynamic
 * texture that the layout map draws in layout space. tick converts the visible layout rectangle to
 * world coordinates, picks a texel step, and starts a new chunk-aligned square through region when
 * the current one no longer covers the view. It then spends a short budget reading queued chunks
 * into a per-chunk colour cache and painting them into the image. The colour cache outlives any
 * single square and is cleared only when the client level changes. draw blits the square back
 * through the inverse transform, and release or close free the texture while keeping the cache.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.norlavio.core.PlacementTransform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.joml.Matrix3x2fStack;

/**
 * The layout map's ground: the world's top blocks painted, from the client's own
 * level, into a dynamic texture fixed to layout space, so pieces stand on the
 * terrain they will cover.
 *
 * <p>Loaded chunks are walked column by column within a small time budget per
 * call. Chunks that are not loaded yet are retried every couple of seconds.</p>
 *
 * <p>The texture covers a chunk-aligned square; a large layout coarsens the
 * ground, and one too large even at the coarsest step shows no ground.</p>
 */
final class LayoutGround implements AutoCloseable {
    /**
     * Alpha written into every painted texel, so the ground shows as translucent under the pieces.
     */
    static final int ALPHA = 96;
    private static final int MAX_TEXELS = 512;
    /**
     * Coarsest texel step: one texel covers a 16 by 16 block area, so a single texel samples each
     * chunk.
     */
    private static final int MAX_STEP = 16;
    /**
     * How far below the heightmap top a column is searched for a block that has a map colour.
     */
    private static final int MAX_DESCENT = 64;
    /**
     * Chunk-reading budget for each read call, 3 ms.
     */
    private static final long BUDGET_NANOS = 3_000_000L;
    /**
     * Delay of two seconds before chunks that were not loaded are queued again.
     */
    private static final long RETRY_NANOS = 2_000_000_000L;
    private static final Identifier LOCATION = Identifier.tryParse("norlavio:layout_ground");
    /** Chunks farther than render distance plus this margin are not read. */
    private static final int LOADED_MARGIN = 3;

    /**
     * Colour cache keyed by packed chunk position; each entry holds 256 ABGR values indexed as x +
     * z * 16, with 0 for a column that has no colour.
     */
    private final Map<Long, int[]> chunks = new HashMap<>();
    /**
     * Chunks of the current square still to be read, nearest to the square's centre first.
     */
    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    /**
     * Chunks found not loaded, held until retryAt and then moved back into pending.
     */
    private final List<Long> waiting = new ArrayList<>();
    private long retryAt;
    private ClientLevel level;
    private PlacementTransform transform;
    /**
     * World X and Z of the square's corner; region always sets them to multiples of 16.
     */
    private int wx0;
    private int wz0;
    /**
     * Side of the square in blocks, a multiple of 16; dividing it by step gives the texture's
     * width and height.
     */
    private int size;
    private int step;
    private NativeImage image;
    private DynamicTexture texture;
    private boolean dirty;

    /**
     * Extends ground coverage to the given visible layout-space rectangle and
     * feeds the chunk reads.
     */
    void tick(PlacementTransform view, double x0, double z0, double x1, double z1) {
        Minecraft mc = Minecraft.getInstance();
        // Cached colours belong to the level they were read from, so a level change discards the
        // texture and the cache.
        if (mc.level != level) {
            close();
            chunks.clear();
            level = mc.level;
        }
        if (level == null || view == null) {
            return;
        }
        double[] a = toWorld(view, x0, z0);
        double[] b = toWorld(view, x1, z1);
        double minX = Math.min(a[0], b[0]);
        double maxX = Math.max(a[0], b[0]);
        double minZ = Math.min(a[1], b[1]);
        double maxZ = Math.max(a[1], b[1]);
        // Half again the larger side of the view plus 32 blocks of margin; for example, a 200 by
        // 100 view gives a span of 332.
        double span = Math.max(maxX - minX, maxZ - minZ) * 1.5 + 32.0;
        int wantStep = 1;
        // The step doubles until the span needs at most 480 texels; for example, a span of 2000
        // gives 1000, then 500, then 250, so the step is 8.
        while (span / wantStep > 480.0 && wantStep < MAX_STEP) {
            wantStep *= 2;
        }
        // At step 16 this means a span above 7680 blocks.
        if (span / wantStep > 480.0) {
            // Too large even at the coarsest step: show no ground.
            release();
            transform = view;
            return;
        }
        // Keep the current square while it still covers the view.
        boolean covers = image != null && sameColumns(view, transform) && wantStep == step
                && minX >= wx0 && minZ >= wz0 && maxX <= wx0 + size && maxZ <= wz0 + size;
        // A new square is needed when the step or the orientation changes, or when the view leaves
        // the square.
        if (!covers) {
            double cx = (minX + maxX) / 2;
            double cz = (minZ + maxZ) / 2;
            // The span is rounded up to whole chunks, and region gets one extra chunk so that
            // flooring the corner cannot leave the far edge uncovered; for example, 332 becomes
            // 336 and the square is 352 blocks, or 352 texels at step 1.
            int blocks = (int) Math.ceil(span / 16) * 16;
            region(view, Math.floorDiv((int) Math.floor(cx - blocks / 2.0), 16) * 16,
                    Math.floorDiv((int) Math.floor(cz - blocks / 2.0), 16) * 16, blocks + 16, wantStep);
        }
        read();
    }

    /** Starts a new paint square, repainting chunks already read. */
    private void region(PlacementTransform view, int x, int z, int blocks, int texelStep) {
        pending.clear();
        waiting.clear();
        transform = view;
        wx0 = x;
        wz0 = z;
        size = blocks;
        step = texelStep;
        int texels = size / step;
        // The texture is reused only when its size matches; otherwise a new image and texture are
        // registered under the same location.
        NativeImage pixels = texture == null ? null : texture.getPixels();
        if (pixels == null || pixels.getWidth() != texels || pixels.getHeight() != texels) {
            image = new NativeImage(texels, texels, true);
            texture = new DynamicTexture(() -> "Simple Schematics layout ground", image);
            Minecraft.getInstance().getTextureManager().register(LOCATION, texture);
        } else {
            image = pixels;
            // A reused image is cleared to transparent before any cached chunk is painted into it
            // again.
            image.fillRect(0, 0, texels, texels, 0);
        }
        Minecraft mc = Minecraft.getInstance();
        ArrayList<Long> order = new ArrayList<>();
        // Reads are limited to chunks within render distance plus the margin around the player, or
        // around the square's centre when there is no player.
        int reach = mc.options.getEffectiveRenderDistance() + LOADED_MARGIN;
        ChunkPos centre = mc.player != null ? mc.player.chunkPosition()
                : new ChunkPos(Math.floorDiv(wx0 + size / 2, 16), Math.floorDiv(wz0 + size / 2, 16));
        int cx0 = Math.max(Math.floorDiv(wx0, 16), centre.x() - reach);
        int cx1 = Math.min(Math.floorDiv(wx0 + size, 16) - 1, centre.x() + reach);
        int cz0 = Math.max(Math.floorDiv(wz0, 16), centre.z() - reach);
        int cz1 = Math.min(Math.floorDiv(wz0 + size, 16) - 1, centre.z() + reach);
        for (int cz = cz0; cz <= cz1; ++cz) {
            for (int cx = cx0; cx <= cx1; ++cx) {
                long key = ChunkPos.pack(cx, cz);
                int[] known = chunks.get(key);
                // Chunks already cached are painted at once, and only unknown chunks are queued.
                if (known != null) {
                    paint(cx, cz, known);
                } else {
                    order.add(key);
                }
            }
        }
        int mx = Math.floorDiv(wx0 + size / 2, 16);
        int mz = Math.floorDiv(wz0 + size / 2, 16);
        // Queue order is the Manhattan distance in chunks from the square's centre, so the middle
        // fills in first.
        order.sort(Comparator.comparingInt(
                key -> Math.abs(ChunkPos.getX(key) - mx) + Math.abs(ChunkPos.getZ(key) - mz)));
        pending.addAll(order);
        dirty = true;
    }

    /**
     * Only the anchor's X and Z, the turns and the mirrors affect the ground; the Y of the anchor
     * does not.
     */
    private static boolean sameColumns(PlacementTransform a, PlacementTransform b) {
        return a != null && b != null
                && a.anchor().x() == b.anchor().x() && a.anchor().z() == b.anchor().z()
                && a.quarterTurns() == b.quarterTurns()
                && a.mirrorX() == b.mirrorX() && a.mirrorZ() == b.mirrorZ();
    }

    private void read() {
        long now = System.nanoTime();
        long deadline = now + BUDGET_NANOS;
        // Waiting chunks go back into the queue as a batch once the retry time has passed.
        if (!waiting.isEmpty() && now >= retryAt) {
            pending.addAll(waiting);
            waiting.clear();
        }
        while (!pending.isEmpty() && System.nanoTime() < deadline) {
            long key = pending.poll();
            int cx = ChunkPos.getX(key);
            int cz = ChunkPos.getZ(key);
            // A chunk can be queued again after being cached, such as a retried key that is
            // already known, and it is skipped here.
            if (chunks.containsKey(key)) {
                continue;
            }
            if (!level.hasChunk(cx, cz)) {
                // The retry time is set when the first chunk enters an empty waiting list, so
                // every chunk added after it is retried together.
                if (waiting.isEmpty()) {
                    retryAt = System.nanoTime() + RETRY_NANOS;
                }
                waiting.add(key);
                continue;
            }
            int[] colours = column(cx, cz);
            chunks.put(key, colours);
            paint(cx, cz, colours);
        }
        // The texture is uploaded at most once per call, and only when something was painted.
        if (dirty && texture != null) {
            texture.upload();
            dirty = false;
        }
    }

    private int[] column(int cx, int cz) {
        int[] out = new int[256];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bottom = level.getMinY();
        for (int z = 0; z < 16; ++z) {
            for (int x = 0; x < 16; ++x) {
                int wx = cx * 16 + x;
                int wz = cz * 16 + z;
                // The WORLD_SURFACE height is one above the topmost non-air block, so subtracting
                // one starts at that block.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
                // The search stops at the level's bottom or MAX_DESCENT blocks below the top; a
                // column with no colour in that range stays 0 and draws transparent.
                for (int y = top; y >= Math.max(bottom, top - MAX_DESCENT); --y) {
                    pos.set(wx, y, wz);
                    BlockState state = level.getBlockState(pos);
                    MapColor map = state.getMapColor(level, pos);
                    if (map != MapColor.NONE) {
                        int colour = map.col;
                        // The map colour's red and blue bytes are swapped into ABGR order for
                        // setPixelABGR, and the fixed alpha is placed in the top byte.
                        out[x + z * 16] = (ALPHA << 24)
                                | (colour & 0xff) << 16 | (colour >> 8 & 0xff) << 8 | colour >> 16 & 0xff;
                        break;
                    }
                }
            }
        }
        return out;
    }

    private void paint(int cx, int cz, int[] colours) {
        if (image == null) {
            return;
        }
        int ox = cx * 16 - wx0;
        int oz = cz * 16 - wz0;
        // Chunks outside the current square are not drawn, though their colours stay in the cache.
        if (ox < 0 || oz < 0 || ox >= size || oz >= size) {
            return;
        }
        // At step s, only every s-th column is sampled, so a chunk fills 16 / s texels per side;
        // at step 4, columns 0, 4, 8 and 12 are sampled.
        for (int z = 0; z < 16; z += step) {
            for (int x = 0; x < 16; x += step) {
                image.setPixelABGR((ox + x) / step, (oz + z) / step, colours[x + z * 16]);
            }
        }
        dirty = true;
    }

    /** Blits the painted square onto the editor surface. */
    void draw(GuiGraphicsExtractor gui, int mapX, int mapY, double camX, double camZ, double ppb) {
        if (texture == null || transform == null) {
            return;
        }
        // The square's world corner is mapped to layout space and placed relative to the camera,
        // and the view's scale, mirrors and turns are then applied so the texture lines up with
        // the world.
        double[] corner = toLayout(transform, wx0, wz0);
        Matrix3x2fStack pose = gui.pose();
        pose.pushMatrix();
        pose.translate((float) (mapX + (corner[0] - camX) * ppb), (float) (mapY + (corner[1] - camZ) * ppb));
        pose.scale((float) ppb, (float) ppb);
        pose.scale(transform.mirrorX() ? -1.0F : 1.0F, transform.mirrorZ() ? -1.0F : 1.0F);
        pose.rotate((float) Math.toRadians(-90.0F * transform.quarterTurns()));
        int texels = size / step;
        // The whole texture of texels by texels is stretched over a square of size by size blocks.
        gui.blit(RenderPipelines.GUI_TEXTURED, LOCATION, 0, 0, 0.0F, 0.0F, size, size, texels, texels, texels, texels);
        pose.popMatrix();
    }

    /** Maps a layout coordinate to a world coordinate under the given orientation. */
    static double[] toWorld(PlacementTransform view, double lx, double lz) {
        // Points are shifted by half a block so that mirrors and turns pivot on block centres.
        double x = lx - 0.5;
        double z = lz - 0.5;
        if (view.mirrorX()) {
            x = -x;
        }
        if (view.mirrorZ()) {
            z = -z;
        }
        // Each quarter turn maps (x, z) to (-z, x); for example, with anchor X 10, Z 20 and one
        // turn, layout (3, 0) becomes (2.5, -0.5), then (0.5, 2.5), then world (11, 23).
        for (int n = 0; n < view.quarterTurns(); ++n) {
            double oldX = x;
            x = -z;
            z = oldX;
        }
        return new double[] { x + view.anchor().x() + 0.5, z + view.anchor().z() + 0.5 };
    }

    /** Inverse of {@link #toWorld}. */
    static double[] toLayout(PlacementTransform view, double wx, double wz) {
        double x = wx - view.anchor().x() - 0.5;
        double z = wz - view.anchor().z() - 0.5;
        // Undoes the steps in reverse order, turning back with (x, z) to (z, -x) before the
        // mirrors; world (11, 23) in the example returns to layout (3, 0).
        for (int n = 0; n < view.quarterTurns(); ++n) {
            double oldX = x;
            x = z;
            z = -oldX;
        }
        if (view.mirrorX()) {
            x = -x;
        }
        if (view.mirrorZ()) {
            z = -z;
        }
        return new double[] { x + 0.5, z + 0.5 };
    }

    /** 0xAABBGGRR of the cached surface colour at a world column, or 0 if unread. */
    int colourAt(int wx, int wz) {
        int[] colours = chunks.get(ChunkPos.pack(Math.floorDiv(wx, 16), Math.floorDiv(wz, 16)));
        // floorMod keeps negative world coordinates inside the chunk; for example, X -1 is column
        // 15 of chunk -1.
        return colours == null ? 0 : colours[Math.floorMod(wx, 16) + Math.floorMod(wz, 16) * 16];
    }

    boolean showing() {
        return texture != null;
    }

    /** Frees the paint square but keeps the colour cache. */
    private void release() {
        if (texture != null) {
            TextureManager manager = Minecraft.getInstance().getTextureManager();
            // If the manager still holds this texture under LOCATION, it is released there;
            // otherwise it is closed directly.
            if (manager.getTexture(LOCATION) == texture) {
                manager.release(LOCATION);
            } else {
                texture.close();
            }
            texture = null;
        }
        image = null;
        pending.clear();
        waiting.clear();
    }

    @Override
    public void close() {
        release();
        // With the transform cleared, draw does nothing until tick sets a new one.
        transform = null;
    }
}
