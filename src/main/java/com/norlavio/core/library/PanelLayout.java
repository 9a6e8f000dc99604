package com.norlavio.core.library;

/** Where the library's preview card goes and how large the model is drawn in it. */
public final class PanelLayout {
    private static final int LIST_WIDTH = 310;
    private static final int GAP = 6;
    private static final int MARGIN = 4;
    private static final int MIN_BESIDE = 120;
    private static final int MAX_BESIDE = 220;
    /** Height of the card over the list: a 64-pixel picture and its padding. */
    private static final int OVER_HEIGHT = 74;
    private static final int HINT_GAP = 8;

    private PanelLayout() {}

    public record Box(int x, int y, int width, int height, boolean beside) {}

    public record PathLine(int pathWidth, boolean hint) {}

    /**
     * The card goes beside the list when at least 120 pixels remain to the right of it, and is at
     * most 220 wide. Otherwise it spans the list's width over or under the hovered row and is at
     * most 74 high.
     */
    public static Box place(int screenW, int screenH, int listLeft, int listTop, int rowY, int rowH,
                            int wantedHeight) {
        int left = listLeft + LIST_WIDTH + GAP;
        int room = screenW - MARGIN - left;
        if (room >= MIN_BESIDE) {
            int height = Math.min(wantedHeight, screenH - listTop - MARGIN);
            // The card starts level with the row, is pulled up to end MARGIN above the screen
            // bottom, and is never placed above listTop.
            int y = Math.max(listTop, Math.min(rowY, screenH - MARGIN - height));
            return new Box(left, y, Math.min(MAX_BESIDE, room), height, true);
        }
        int height = Math.min(wantedHeight, OVER_HEIGHT);
        int y = rowY + rowH + 2;
        // The card goes under the row if it fits, else above it, and never above MARGIN.
        if (y + height > screenH - MARGIN) y = Math.max(MARGIN, rowY - 2 - height);
        return new Box(listLeft, y, LIST_WIDTH, height, false);
    }

    /** The scale at which a {@code w x h x l} model, spun about its vertical axis and tilted, fits the box. */
    public static double fitScale(int w, int h, int l, int boxW, int boxH, float tiltDeg) {
        double tilt = Math.toRadians(tiltDeg);
        double across = Math.sqrt((double) w * w + (double) l * l);
        // Example: w 3, l 4, h 2 at a 30 degree tilt gives across 5 and tall 2 * 0.866 + 5 * 0.5 =
        // 4.23.
        double tall = h * Math.cos(tilt) + across * Math.sin(tilt);
        return Math.min(boxW / Math.max(1.0, across), boxH / Math.max(1.0, tall));
    }

    /**
     * Factor that shrinks the model so its space diagonal times scale stays within maxDepth.
     * Example: 2 x 3 x 6 has diagonal 7, and scale 10 gives 70, so maxDepth 35 gives 0.5.
     */
    public static double depthScale(int w, int h, int l, double scale, int maxDepth) {
        double depth = Math.sqrt((double) w * w + (double) h * h + (double) l * l) * scale;
        return depth <= maxDepth ? 1.0 : maxDepth / depth;
    }

    public static PathLine pathLine(int total, int hintWidth, boolean filesPresent) {
        // The hint shows only when it and its gap take at most half the line. Example: total 300
        // and hint 140 give 148 <= 150, so the path gets 152.
        boolean hint = filesPresent && hintWidth + HINT_GAP <= total / 2;
        return new PathLine(hint ? total - hintWidth - HINT_GAP : total, hint);
    }
}
