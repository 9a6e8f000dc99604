/*
 * add collects cell coordinates and colours, and render draws them into a 64 by 64 ARGB pixel
 * array. Each top, +x and +z face not covered by a neighbour is projected to a parallelogram and
 * filled pixel by pixel. A depth buffer keeps the nearest face at each pixel. The filled BitSet,
 * laid out by index, decides which faces are hidden. The cancellation check can abandon the
 * render, which then returns null.
 */
package com.norlavio.core.library;

import java.util.Arrays;
import java.util.BitSet;
import java.util.function.BooleanSupplier;

/**
 * A 64 by 64 isometric picture of a box of coloured blocks, seen from above the +x, +y, +z corner. Each block
 * shows its top and its +x and +z sides, shaded, where no neighbour covers them.
 */
public final class IsometricThumbnail {
    private static final int SIZE = 64;
    /**
     * add refuses blocks after 1,048,576.
     */
    private static final int MAX_BLOCKS = 1 << 20;
    /**
     * cos 30 degrees; together with SIN it forms the isometric projection.
     */
    private static final double COS = Math.cos(Math.PI / 6);
    private static final double SIN = 0.5;
    /** Brightness of the top, +x and +z faces, in 1/256ths. */
    private static final int[] SHADE = {256, 205, 160};

    private final int w;
    private final int l;
    private final int h;
    private final BitSet filled;
    /**
     * Four ints per block, with the fourth unused. It grows with colours so that cells always
     * holds four slots per colour slot.
     */
    private int[] cells = new int[1024];
    private int[] colours = new int[256];
    private int count;

    public IsometricThumbnail(int w, int l, int h) {
        this.w = w;
        this.l = l;
        this.h = h;
        this.filled = new BitSet(w * l * h);
    }

    public boolean add(int x, int y, int z, int argb) {
        if (count >= MAX_BLOCKS) return false;
        if (count == colours.length) {
            colours = Arrays.copyOf(colours, count * 2);
            cells = Arrays.copyOf(cells, count * 8);
        }
        cells[count * 4] = x;
        cells[count * 4 + 1] = y;
        cells[count * 4 + 2] = z;
        colours[count] = argb;
        count++;
        // index assumes x, y and z already lie inside the w by h by l box.
        filled.set(index(x, y, z));
        return true;
    }

    public int[] render(BooleanSupplier cancelled) {
        // Screen position of a point: u = (x - z) cos 30, v = (x + z) sin 30 - y; depth towards the eye is x + y + z.
        double width = (w + l) * COS;
        double height = (w + l) * SIN + h;
        // The larger projected extent is fitted to 62 pixels. A 10 by 10 by 10 box has width
        // 20*0.866 = 17.3 and height 20*0.5+10 = 20, so scale is 3.1.
        double scale = (SIZE - 2) / Math.max(width, height);
        // The x=0, z=l corner has the smallest u, -l cos 30, and this offset puts it at the left
        // edge of the centred image.
        double u0 = (SIZE - width * scale) / 2 + l * COS * scale;
        // The point at y=h, x=z=0 has the smallest v, and this offset puts it at the top of the
        // centred image.
        double v0 = (SIZE - height * scale) / 2 + h * scale;
        int[] pixels = new int[SIZE * SIZE];
        int[] depth = new int[SIZE * SIZE];
        // MIN_VALUE marks an empty pixel, so the first face drawn there always wins.
        Arrays.fill(depth, Integer.MIN_VALUE);
        for (int i = 0; i < count; i++) {
            // Cancellation is polled once every 4096 blocks to keep the check cheap.
            if ((i & 0xFFF) == 0 && cancelled.getAsBoolean()) return null;
            int x = cells[i * 4], y = cells[i * 4 + 1], z = cells[i * 4 + 2];
            // Depth is per block, and equal depths go to the later block because plot rejects only
            // strictly nearer existing pixels.
            int near = x + y + z;
            // Each face: a corner and its two edges, in blocks.
            if (!has(x, y + 1, z)) {
                // The face is given as a corner plus two unit edges; the top's corner is (x, y+1,
                // z), with edges along +x and +z.
                face(pixels, depth, near, shade(colours[i], 0), scale, u0, v0,
                        x, y + 1, z, 1, 0, 0, 0, 0, 1);
            }
            if (!has(x + 1, y, z)) {
                face(pixels, depth, near, shade(colours[i], 1), scale, u0, v0,
                        x + 1, y, z, 0, 1, 0, 0, 0, 1);
            }
            if (!has(x, y, z + 1)) {
                face(pixels, depth, near, shade(colours[i], 2), scale, u0, v0,
                        x, y, z + 1, 1, 0, 0, 0, 1, 0);
            }
        }
        // A last poll catches cancellation during the final stretch of blocks.
        return cancelled.getAsBoolean() ? null : pixels;
    }

    private boolean has(int x, int y, int z) {
        // Cells past the far edges count as empty, so boundary faces are drawn; only +1 neighbours
        // are ever tested.
        return x < w && y < h && z < l && filled.get(index(x, y, z));
    }

    private int index(int x, int y, int z) {
        // x varies fastest, then z, then y.
        return (y * l + z) * w + x;
    }

    private static int shade(int argb, int face) {
        // Each channel is scaled by SHADE/256; red 200 on the +z face gives 200*160>>8 = 125.
        // Alpha is forced opaque.
        int r = (argb >> 16 & 0xFF) * SHADE[face] >> 8;
        int g = (argb >> 8 & 0xFF) * SHADE[face] >> 8;
        int b = (argb & 0xFF) * SHADE[face] >> 8;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static void face(int[] pixels, int[] depth, int near, int colour, double scale, double u0, double v0,
                             int x, int y, int z, int ax, int ay, int az, int bx, int by, int bz) {
        double ou = u(x, z, scale, u0), ov = v(x, y, z, scale, v0);
        double au = u(x + ax, z + az, scale, u0) - ou, av = v(x + ax, y + ay, z + az, scale, v0) - ov;
        double bu = u(x + bx, z + bz, scale, u0) - ou, bv = v(x + bx, y + by, z + bz, scale, v0) - ov;
        // Determinant of the two projected edge vectors, used to express each pixel centre along
        // them.
        double det = au * bv - av * bu;
        // Pixel bounds of the parallelogram's four corners, later clipped to the image.
        int minU = (int) Math.floor(Math.min(ou, Math.min(ou + au, Math.min(ou + bu, ou + au + bu))));
        int maxU = (int) Math.ceil(Math.max(ou, Math.max(ou + au, Math.max(ou + bu, ou + au + bu))));
        int minV = (int) Math.floor(Math.min(ov, Math.min(ov + av, Math.min(ov + bv, ov + av + bv))));
        int maxV = (int) Math.ceil(Math.max(ov, Math.max(ov + av, Math.max(ov + bv, ov + av + bv))));
        boolean any = false;
        for (int pv = Math.max(0, minV); pv <= Math.min(SIZE - 1, maxV); pv++) {
            for (int pu = Math.max(0, minU); pu <= Math.min(SIZE - 1, maxU); pu++) {
                double du = pu + 0.5 - ou, dv = pv + 0.5 - ov;
                // Solves centre = origin + s*a + t*b; the pixel is inside the face when both s and
                // t lie in 0..1.
                double s = (du * bv - dv * bu) / det, t = (au * dv - av * du) / det;
                if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
                    any = true;
                    plot(pixels, depth, pu, pv, near, colour);
                }
            }
        }
        // A face smaller than a pixel may cover no pixel centre, so its middle pixel is plotted
        // and tiny blocks still appear.
        if (!any) {
            plot(pixels, depth, (int) Math.floor(ou + (au + bu) / 2), (int) Math.floor(ov + (av + bv) / 2), near, colour);
        }
    }

    private static void plot(int[] pixels, int[] depth, int u, int v, int near, int colour) {
        // Points off the image are skipped, and so are points behind an existing nearer face.
        if (u < 0 || v < 0 || u >= SIZE || v >= SIZE || depth[v * SIZE + u] > near) return;
        depth[v * SIZE + u] = near;
        pixels[v * SIZE + u] = colour;
    }

    private static double u(int x, int z, double scale, double u0) {
        return u0 + (x - z) * COS * scale;
    }

    private static double v(int x, int y, int z, double scale, double v0) {
        return v0 + ((x + z) * SIN - y) * scale;
    }
}
