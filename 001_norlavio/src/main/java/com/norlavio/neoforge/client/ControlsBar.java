/*
 * Draws a hint bar, on one or more lines, listing the keys that matter for the current capture
 * mode or preview tool. render derives a mode, builds the hint parts, measures them and asks
 * ControlsBarLayout for a placement that avoids the shopping list. If the first attempt fails, it
 * tries again with the count of trailing optional parts. Each new mode is narrated once, and the
 * latest placement, drawn lines and narration are kept in static fields. The bar is skipped while
 * a screen is open, while the HUD is hidden or when the setting is off.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridPos;
import com.norlavio.core.hud.ControlsBarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;

/** A small ambient prompt for the controls that have just become meaningful. */
final class ControlsBar {
    /**
     * Colors are ARGB; BACKGROUND has partial alpha so the world shows through.
     */
    private static final int TEXT = 0xFFFFFFFF;
    private static final int TOOL = 0xFFE7F3CD;
    private static final int WARNING = 0xFFFF8080;
    private static final int BACKGROUND = 0xA0101818;
    /**
     * The mode last narrated; it is reset to null when no mode applies, so returning to a mode
     * announces it again.
     */
    private static String narratedMode;
    static ControlsBarLayout.Placement lastPlacement;
    static List<String> lastLines = List.of();
    static int narrations;
    static String lastNarration;

    private ControlsBar() {}

    /**
     * optional marks a hint that may be given up when space is short; only optional parts at the
     * end of the list are counted.
     */
    private record Part(class_2561 text, int color, boolean optional) {
        Part(class_2561 text, int color) {
            this(text, color, false);
        }
    }

    static boolean render(class_332 graphics) {
        class_310 mc = class_310.method_1551();
        // Cleared first so a frame that draws nothing leaves no stale placement or lines.
        lastPlacement = null;
        lastLines = List.of();
        String mode = mode();
        if (mode == null) { narratedMode = null; return false; }
        // These early returns keep narratedMode, so closing a screen or showing the HUD again does
        // not repeat the announcement for the same mode.
        if (!ClientSettings.controlsBar() || ClientBridge.screen(mc) != null
                || ClientBridge.hudHidden(mc)) return false;
        List<Part> parts = parts();
        class_327 font = mc.field_1772;
        class_5250 separator = class_2561.method_43471("norlavio.bar.separator");
        int gap = font.method_27525(separator);
        int[] widths = new int[parts.size()];
        for (int i = 0; i < widths.length; i++) widths[i] = font.method_27525(parts.get(i).text());
        int w = mc.method_22683().method_4486(), h = mc.method_22683().method_4502();
        int optional = 0;
        // Counts optional parts from the end, stopping at the first required one and never
        // counting index 0; tool, place, wheel, menu and anchor, with the last three optional,
        // gives 3.
        for (int index = parts.size() - 1; index > 0 && parts.get(index).optional(); index--)
            optional++;
        boolean anchor = !CaptureClient.selecting();
        ControlsBarLayout.Obstacle shopping = ShoppingListHud.obstacle(w, h);
        // The first attempt passes 1 outside capture and 0 while selecting; a second attempt, with
        // the full trailing count, is made only if the first fails and more optional parts trail.
        ControlsBarLayout.Placement place = ControlsBarLayout.place(w, h, widths, gap, shopping,
                anchor ? 1 : 0);
        if (place == null && optional > (anchor ? 1 : 0))
            place = ControlsBarLayout.place(w, h, widths, gap, shopping, optional);
        if (place == null) return false;
        // Narration happens only once a placement exists, so a bar that cannot fit is not
        // announced.
        narrate(mc, mode, parts, separator);
        graphics.method_25294(place.x(), place.y(), place.right(), place.bottom(), BACKGROUND);
        List<String> drawn = new ArrayList<>();
        for (int line = 0; line < place.lines(); line++) {
            // A line runs from its start index up to the next line's start, or up to the part
            // count on the last line.
            int start = place.lineStarts().get(line), end = line + 1 < place.lines()
                    ? place.lineStarts().get(line + 1) : place.parts();
            // Text sits 3 pixels inside the background, and each line is 10 pixels below the
            // previous one.
            int x = place.x() + 3, y = place.y() + 3 + line * 10;
            StringBuilder text = new StringBuilder();
            for (int i = start; i < end; i++) {
                // A separator precedes every part except the first on each line, and the same
                // separator is added to the recorded plain text.
                if (i > start) { graphics.method_27535(font, separator, x, y, 0xFFA0A8A0); x += gap;
                    text.append(separator.getString()); }
                graphics.method_27535(font, parts.get(i).text(), x, y, parts.get(i).color());
                x += widths[i];
                text.append(parts.get(i).text().getString());
            }
            drawn.add(text.toString());
        }
        lastPlacement = place;
        lastLines = List.copyOf(drawn);
        return true;
    }

    private static void narrate(class_310 mc, String mode, List<Part> parts,
                                class_2561 separator) {
        if (mode.equals(narratedMode)) return;
        // The mode is marked before the narrator check, so turning narration on later announces
        // nothing until the mode changes.
        narratedMode = mode;
        if (!mc.field_1690.method_42476().method_41753().method_44716()) return;
        class_5250 text = class_2561.method_43473();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) text.method_10852(separator);
            text.method_10852(parts.get(i).text());
        }
        lastNarration = text.getString();
        narrations++;
        mc.method_44713().method_37015(text);
    }

    private static String mode() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return null;
        // While selecting, the mode is origin or capture; otherwise it is the tool name, and only
        // when editing tools are active.
        if (CaptureClient.selecting()) return CaptureClient.origin() ? "origin" : "capture";
        return PreviewClient.editingTools() ? PreviewClient.tool.name() : null;
    }

    private static List<Part> parts() {
        class_310 mc = class_310.method_1551();
        List<Part> out = new ArrayList<>();
        class_2561 use = key(mc.field_1690.field_1904);
        class_2561 menu = key(PreviewClient.MENU);
        if (CaptureClient.selecting()) {
            boolean origin = CaptureClient.origin();
            out.add(new Part(text(origin ? "origin" : "capture"), TOOL));
            // The corner index is shown counting from 1.
            if (use != null) out.add(new Part(origin
                    ? text("origin_set", use)
                    : text("corner", use, CaptureClient.corner() + 1), TEXT));
            out.add(new Part(CaptureClient.face(mc) != null ? text("nudge", ctrl())
                    : text("distance", ctrl(), CaptureClient.distance), TEXT));
            CaptureClient.Target target = CaptureClient.lastTarget;
            // The warning shows for an invalid last target, or for a non-empty box that fails
            // validation; && binds before ||.
            if ((target != null && !target.valid()) || CaptureClient.volume() > 0
                    && !CaptureClient.boxValid())
                out.add(new Part(text("too_large"), WARNING));
            if (menu != null) out.add(new Part(text("capture_menu", menu), TEXT, true));
            return out;
        }
        PreviewClient.Tool tool = PreviewClient.tool;
        // Locale.ROOT keeps the key the same whatever the user's locale.
        out.add(new Part(text("tool." + tool.name().toLowerCase(Locale.ROOT)), TOOL));
        switch (tool) {
            case POSITION -> { if (use != null) out.add(new Part(text("place", use), TEXT)); }
            case PIECE -> { if (use != null) out.add(new Part(text("piece", use), TEXT)); }
            case MIRROR -> { if (use != null) out.add(new Part(text("mirror", use), TEXT));
                steps(out); }
            case MOVE -> { out.add(new Part(text("move", ctrl()), TEXT)); steps(out); }
            case HEIGHT -> { out.add(new Part(text("height", ctrl()), TEXT)); steps(out); }
            case ROTATE -> { out.add(new Part(text("rotate", ctrl()), TEXT)); steps(out); }
            default -> {}
        }
        class_2561 cycle = key(PreviewClient.TOOL);
        // The tool wheel, menu and anchor hints are added last and marked optional, so they form
        // the trailing optional run that render counts; keep them at the end.
        if (cycle != null) out.add(new Part(text("tool_wheel", cycle), TEXT, true));
        if (menu != null) out.add(new Part(text("menu", menu), TEXT, true));
        GridPos a = PreviewClient.currentPlacement().anchor();
        out.add(new Part(text("anchor", a.x(), a.y(), a.z()), TEXT, true));
        return out;
    }

    private static void steps(List<Part> out) {
        class_2561 up = key(PreviewClient.STEP_UP), down = key(PreviewClient.STEP_DOWN);
        // With both keys bound there is one combined hint, with a single bound key a one-key hint,
        // and with none nothing is added.
        if (up != null && down != null) out.add(new Part(text("step", up, down), TEXT));
        else if (up != null || down != null)
            out.add(new Part(text("step_one", up != null ? up : down), TEXT));
    }

    private static class_2561 key(class_304 key) {
        // Unbound keys yield null, so hints that would name them are left out.
        return key.method_1415() ? null : key.method_16007();
    }

    static class_2561 ctrl() {
        // Picks the cmd label for one operating system and ctrl for every other.
        return text(class_156.method_668() == class_156.class_158.field_1137 ? "cmd" : "ctrl");
    }

    private static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.bar." + key, args);
    }
}
