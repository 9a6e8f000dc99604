package com.norlavio.neoforge.client;

import com.norlavio.core.GridBounds;
import com.norlavio.neoforge.schematic.SchematicData;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.material.MapColor;

/**
 * Top-down colours of a schematic, small enough to keep in memory for every piece of an open layout.
 *
 * <p>{@link #at(int, int)} is read by cell relative to the build's minimum on each horizontal
 * axis; no rotation or mirroring is applied here.
 *
 * <p>Pure: the {@link #of} factory takes a {@link SchematicData} and does no I/O.
 */
public record LayoutThumbnail(
    int blockW,
    int blockL,
    /** How many blocks one cell covers, so a large build still fits the cell limit below. */
    int step,
    int cellsW,
    int cellsL,
    /** Cell colour, cellsW * cellsL, row-major by z; 0 = no block to show. */
    int[] argb
) {
    /** Maximum number of cells along either side. */
    public static final int MAX_CELLS = 64;

    /** Colour for top blocks that have no map colour. */
    public static final int NEUTRAL = 0xFFA8B0B8;

    public static LayoutThumbnail of(SchematicData data) {
        GridBounds b = data.bounds();
        // Bounds are inclusive on both ends, hence the +1.
        int w = b.max().x() - b.min().x() + 1;
        int l = b.max().z() - b.min().z() + 1;
        int h = b.max().y() - b.min().y() + 1;
        // Ceiling division keeps each side at most MAX_CELLS. For example, w = 200 and l = 50 give
        // step (200+63)/64 = 4, with cw = 50 and cl = 13.
        int step = Math.max(1, (Math.max(w, l) + MAX_CELLS - 1) / MAX_CELLS);
        int cw = (w + step - 1) / step;
        int cl = (l + step - 1) / step;
        int[] top = new int[cw * cl];
        int[] color = new int[cw * cl];
        // MIN_VALUE marks a cell with no block yet; any relative y of 0 or more beats it.
        Arrays.fill(top, Integer.MIN_VALUE);
        for (var cell : data.cells()) {
            if (SchematicData.empty(cell.state())) continue;
            var map = cell.state().getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            // Row-major by z: the x cell plus the z cell times cw.
            int i =
                ((cell.position().getX() - b.min().x()) /
                    step) +
                (cell.position().getZ() - b.min().z()) /
                step *
                cw;
            int y = cell.position().getY() - b.min().y();
            // Strictly greater, so among blocks at the same top height the first one seen keeps
            // the cell.
            if (y > top[i]) {
                top[i] = y;
                color[i] = map == MapColor.NONE ? NEUTRAL : map.col;
            }
        }
        int[] argb = new int[cw * cl];
        for (int i = 0; i < argb.length; i++) {
            // Cells with no block stay 0, which at() callers treat as empty.
            if (top[i] == Integer.MIN_VALUE) continue;
            // Mild height shading keeps a platform edge readable on one flat colour.
            float shade = 0.55f + 0.45f * (h <= 1 ? 1f : (float) top[i] / (h - 1));
            int c = color[i];
            // Alpha is forced to opaque, so every shown cell is nonzero and 0 keeps meaning empty.
            // With shade at most 1, a channel stays within 255.
            argb[i] =
                0xFF000000 |
                (Math.round(((c >> 16) & 0xFF) * shade) << 16) |
                (Math.round(((c >> 8) & 0xFF) * shade) << 8) |
                Math.round((c & 0xFF) * shade);
        }
        return new LayoutThumbnail(w, l, step, cw, cl, argb);
    }

    /** Colour at a grid cell, relative to the source schematic's minimum corner. */
    public int at(int cx, int cz) {
        // No bounds check is done here; callers must keep cx below cellsW and cz below cellsL.
        return argb[cx + (cz * cellsW)];
    }
}
