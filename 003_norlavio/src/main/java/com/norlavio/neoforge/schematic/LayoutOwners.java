/*
 * Read-only lookup of which placed piece wrote each cell of a layout box, built by
 * LayoutSchematicWriter.owners() over the writer's own owner array, so it also sees later writes.
 */
package com.norlavio.neoforge.schematic;

import net.minecraft.class_2338;

public final class LayoutOwners {
    static final char UNRECORDED = Character.MAX_VALUE;
    public static final int NONE = -1;
    public static final int PAST_LIMIT = -2;

    private final class_2338 min;
    private final int width;
    private final int height;
    private final int length;
    private final char[] cells;

    LayoutOwners(class_2338 min, int width, int height, int length, char[] cells) {
        this.min = min.method_10062();
        this.width = width;
        this.height = height;
        this.length = length;
        this.cells = cells;
    }

    // Stored as owner + 1 so that 0 means "no owner"; owners that do not fit saturate to UNRECORDED.
    static char cell(int owner) {
        // Worked example: owner 0 stores 1, owner -1 stores 0, and owner 70000 clamps to 65535,
        // which at() reports as PAST_LIMIT.
        return (char) Math.min(owner + 1L, Character.MAX_VALUE);
    }

    public int at(int x, int y, int z) {
        // Offsets are taken in long so coordinates far outside the box cannot overflow; the index
        // uses the writer's order of x, then z, then y.
        long dx = (long) x - min.method_10263();
        long dy = (long) y - min.method_10264();
        long dz = (long) z - min.method_10260();
        if (dx < 0L || dy < 0L || dz < 0L || dx >= width || dy >= height || dz >= length) return NONE;
        char code = cells[(int) (dx + dz * width + dy * width * (long) length)];
        return code == 0 ? NONE : code == UNRECORDED ? PAST_LIMIT : code - 1;
    }
}
