/*
 * Tells which piece owns each cell of a composed box, stored as one char per cell and looked up by
 * world position. A stored 0 means no owner, other values are piece indices plus one, and indices
 * too large to fit are stored as UNRECORDED and reported as PAST_LIMIT.
 */
package com.norlavio.neoforge.schematic;

import net.minecraft.core.BlockPos;

/** Compact immutable owner lookup for a composed field, one char per cell. */
public final class LayoutOwners {
    static final char UNRECORDED = 0xFFFF;
    public static final int NONE = -1;
    public static final int PAST_LIMIT = -2;
    private final BlockPos min;
    private final int width;
    private final int height;
    private final int length;
    private final char[] cells;

    LayoutOwners(BlockPos min, int width, int height, int length, char[] cells) {
        this.min = min.immutable();
        this.width = width;
        this.height = height;
        this.length = length;
        this.cells = cells;
    }

    /**
     * Computed in long, then capped: index 4 is stored as 5, and indices 65534 and up all become
     * UNRECORDED.
     */
    static char cell(int index) { return (char) Math.min(index + 1L, UNRECORDED); }

    public int at(int x, int y, int z) {
        // Long arithmetic keeps far-off coordinates from overflowing before the range check.
        long dx = (long) x - min.getX(), dy = (long) y - min.getY(), dz = (long) z - min.getZ();
        if (dx < 0 || dy < 0 || dz < 0 || dx >= width || dy >= height || dz >= length) return NONE;
        // x varies fastest, then z, then y: with width 4 and length 3, offset (1, 1, 2) maps to 1
        // + 2·4 + 1·12 = 21.
        char c = cells[(int) (dx + dz * width + dy * width * length)];
        return c == 0 ? NONE : c == UNRECORDED ? PAST_LIMIT : c - 1;
    }
}
