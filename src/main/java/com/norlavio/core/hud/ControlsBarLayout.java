/*
 * Fits a row of control hints into the lower-left corner. place first tries all parts, then drops
 * parts from the end. For each count it wraps across the full screen width first, then only up to
 * the obstacle's left edge. wrap packs parts greedily into lines and rejects a part wider than the
 * room or a block reaching above mid-screen. The result gives the box edges, where each line
 * starts and how many parts were kept.
 */
package com.norlavio.core.hud;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the controls bar goes: bottom left above the hotbar area, parts wrapped into lines of the width left
 * free, clear of the shopping list, and no higher than the middle of the screen.
 */
public final class ControlsBarLayout {
    private static final int MARGIN = 8;
    private static final int PAD = 3;
    private static final int LINE = 10;
    private static final int TEXT = 9;
    /** Space kept free at the bottom for the hotbar, health and experience. */
    private static final int HOTBAR = 56;

    private ControlsBarLayout() {}

    public record Obstacle(int left, int top, int bottom) {
        /**
         * A left edge at Integer.MAX_VALUE can never be overlapped, and Math.min then picks the
         * screen width.
         */
        public static final Obstacle NONE = new Obstacle(Integer.MAX_VALUE, 0, 0);
    }

    public record Placement(int x, int y, int right, int bottom, int lines, List<Integer> lineStarts, int parts) {}

    public static Placement place(int screenW, int screenH, int[] partWidths, int separatorWidth,
                                  Obstacle obstacle, int droppable) {
        // At most droppable parts are removed from the end, and never all of them.
        for (int drop = 0; drop <= droppable && drop < partWidths.length; drop++) {
            int parts = partWidths.length - drop;
            Placement open = wrap(screenW - MARGIN, screenH, partWidths, parts, separatorWidth);
            // The wide layout is used only when it clears the obstacle. The narrow one needs no
            // overlap check, because its right edge stays at least MARGIN left of the obstacle.
            if (open != null && !overlaps(open, obstacle)) return open;
            Placement narrow = wrap(Math.min(screenW, obstacle.left()) - MARGIN, screenH, partWidths, parts,
                    separatorWidth);
            if (narrow != null) return narrow;
        }
        return null;
    }

    private static Placement wrap(int right, int screenH, int[] widths, int parts, int separator) {
        // Room leaves the left margin and padding on both sides. For example, right 312 leaves
        // 312-8-6 = 298 pixels for text.
        int room = right - MARGIN - 2 * PAD;
        List<Integer> starts = new ArrayList<>();
        int widest = 0;
        int line = 0;
        for (int i = 0; i < parts; i++) {
            if (widths[i] > room) return null;
            // Greedy wrap: a part joins the current line, behind a separator, if it fits.
            // Otherwise it starts a new line, and its index is recorded in starts.
            if (i > 0 && line + separator + widths[i] <= room) {
                line += separator + widths[i];
            } else {
                starts.add(i);
                line = widths[i];
            }
            widest = Math.max(widest, line);
        }
        int bottom = screenH - HOTBAR;
        // Lines stack upward from just above the hotbar. With screenH 240 and 3 lines, bottom is
        // 184 and y = 184-6-20-9 = 149, which is accepted because it is not above 120.
        int y = bottom - 2 * PAD - (starts.size() - 1) * LINE - TEXT;
        if (y < screenH / 2) return null;
        return new Placement(MARGIN, y, MARGIN + widest + 2 * PAD, bottom, starts.size(), List.copyOf(starts), parts);
    }

    private static boolean overlaps(Placement p, Obstacle o) {
        // An overlap needs the bar to reach past the obstacle's left edge and their vertical
        // ranges to cross.
        return p.right() > o.left() && p.bottom() > o.top() && p.y() < o.bottom();
    }
}
