/*
 * Builds and draws the on-screen hint bar for the current tool or capture step. render asks mode()
 * whether a bar applies and builds a list of colored parts with parts(). It measures those parts
 * and hands the widths to ControlsBarLayout, which returns a placement of wrapped lines kept clear
 * of the shopping list obstacle; render then fills the background and draws each line. narrate
 * speaks the full hint text once per mode change. The package-visible last* fields and the
 * narrations counter record what was last drawn or spoken.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridPos;
import com.norlavio.core.hud.ControlsBarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.NarratorStatus;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

/**
 * Hint bar for the active tool or capture selection. Text wraps into lines, trailing optional parts are
 * dropped when space is short, and the shopping list is kept clear.
 */
final class ControlsBar {
    /**
     * All colors are ARGB: TEXT of -1 is opaque white, and BACKGROUND is a translucent dark fill.
     */
    private static final int TEXT = -1, TOOL = 0xFFE7F3CD, WARNING = 0xFFFF8080, BACKGROUND = 0xA0101818;
    /**
     * The mode that was last narrated. Narration repeats only when mode() returns a different
     * value, and this is cleared when no mode applies so the next bar is spoken again.
     */
    private static String narratedMode;
    /**
     * The result of the latest render. It is null and empty unless that call actually drew the
     * bar.
     */
    static ControlsBarLayout.Placement lastPlacement;
    static List<String> lastLines = List.of();
    /**
     * Counts each system narration sent and keeps its plain text.
     */
    static int narrations;
    static String lastNarration;

    /**
     * optional marks trailing hints that the layout may drop; the two-argument form makes a part
     * required.
     */
    private record Part(Component text, int color, boolean optional) {
        Part(Component text, int color) { this(text, color, false); }
    }

    static boolean render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        // The recorded result is cleared first, so every early return leaves no stale placement
        // behind.
        lastPlacement = null; lastLines = List.of();
        String mode = mode();
        if (mode == null) { narratedMode = null; return false; }
        // The bar is hidden by the setting, an open screen or a hidden HUD. narratedMode is kept
        // here, so reappearing in the same mode is not narrated again.
        if (!ClientSettings.controlsBar() || ClientBridge.screen(mc) != null || ClientBridge.hudHidden(mc)) return false;
        List<Part> parts = parts(); Font font = mc.font;
        MutableComponent separator = Component.translatable("norlavio.bar.separator");
        int gap = font.width(separator); int[] widths = new int[parts.size()];
        for (int i = 0; i < widths.length; i++) widths[i] = font.width(parts.get(i).text());
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        // Counts the run of optional parts at the end, never including the title at index 0. For
        // example, tool mode with wheel, menu and anchor hints gives 3.
        int optional = 0; for (int i = parts.size() - 1; i > 0 && parts.get(i).optional(); i--) optional++;
        boolean anchor = !CaptureClient.selecting();
        ControlsBarLayout.Obstacle shopping = ShoppingListHud.obstacle(w, h);
        // The last argument is 1 in tool mode and 0 while capturing. If no placement fits, layout
        // is retried with the full optional count (e.g. 3), provided that count is larger.
        ControlsBarLayout.Placement place = ControlsBarLayout.place(w, h, widths, gap, shopping, anchor ? 1 : 0);
        if (place == null && optional > (anchor ? 1 : 0)) place = ControlsBarLayout.place(w, h, widths, gap, shopping, optional);
        if (place == null) return false;
        // Narration happens only once a placement is found, and it always covers every part,
        // including any the layout dropped.
        narrate(mc, mode, parts, separator);
        g.fill(place.x(), place.y(), place.right(), place.bottom(), BACKGROUND);
        ArrayList<String> drawn = new ArrayList<>();
        for (int line = 0; line < place.lines(); line++) {
            // A line runs to the next line's start. The last line runs to place.parts(), which
            // stops short of the list's end when optional parts were dropped.
            int start = place.lineStarts().get(line), end = line + 1 < place.lines() ? place.lineStarts().get(line + 1) : place.parts();
            // Uses 3 pixels of padding inside the background and 10 pixels per line.
            int x = place.x() + 3, y = place.y() + 3 + line * 10;
            StringBuilder text = new StringBuilder();
            for (int i = start; i < end; i++) {
                // Separators go only between parts on the same line, in a fixed gray. The plain
                // text built alongside mirrors what is drawn, for lastLines.
                if (i > start) { g.text(font, separator, x, y, 0xFFA0A8A0); x += gap; text.append(separator.getString()); }
                g.text(font, parts.get(i).text(), x, y, parts.get(i).color()); x += widths[i]; text.append(parts.get(i).text().getString());
            }
            drawn.add(text.toString());
        }
        lastPlacement = place; lastLines = List.copyOf(drawn);
        return true;
    }

    private static void narrate(Minecraft mc, String mode, List<Part> parts, Component separator) {
        if (mode.equals(narratedMode)) return;
        narratedMode = mode;
        // narratedMode is updated before this check, so a mode seen while system narration is off
        // is not spoken later.
        if (!mc.options.narrator().get().shouldNarrateSystem()) return;
        var text = Component.empty();
        for (int i = 0; i < parts.size(); i++) { if (i > 0) text.append(separator); text.append(parts.get(i).text()); }
        lastNarration = text.getString();
        narrations++; mc.getNarrator().saySystemNow(text);
    }

    /**
     * Returns null when there is no player, or when there is no tool editing outside capture.
     * Otherwise it returns origin, capture, or the tool's enum name, which narrate compares to
     * decide whether to speak.
     */
    private static String mode() {
        if (Minecraft.getInstance().player == null) return null;
        if (CaptureClient.selecting()) return CaptureClient.pickingOrigin() ? "origin" : "capture";
        return PreviewClient.editingTools() ? PreviewClient.tool.name() : null;
    }

    /**
     * Builds the parts in display order: the mode title first, then required hints, then optional
     * ones last so they form the trailing run that render counts. Any hint naming a key is skipped
     * when that key is unbound.
     */
    private static List<Part> parts() {
        Minecraft mc = Minecraft.getInstance();
        List<Part> out = new ArrayList<>();
        Component use = key(mc.options.keyUse), menu = key(PreviewClient.MENU);
        if (CaptureClient.selecting()) {
            boolean origin = CaptureClient.pickingOrigin();
            out.add(new Part(text(origin ? "origin" : "capture"), TOOL));
            // corner() is shown plus one, so corner 0 reads as 1.
            if (use != null) out.add(new Part(origin ? text("origin_set", use) : text("corner", use, CaptureClient.corner() + 1), TEXT));
            // With a face under the cursor the hint is about nudging; otherwise it shows the
            // distance value.
            out.add(new Part(CaptureClient.face(mc) != null ? text("nudge", ctrl()) : text("distance", ctrl(), CaptureClient.distance), TEXT));
            CaptureClient.Target target = CaptureClient.lastTarget;
            // Warns when the last target is invalid, or when a non-empty box fails validation.
            if ((target != null && !target.valid()) || (CaptureClient.volume() > 0 && !CaptureClient.boxValid())) out.add(new Part(text("too_large"), WARNING));
            if (menu != null) out.add(new Part(text("capture_menu", menu), TEXT, true));
            return out;
        }
        PreviewClient.Tool tool = PreviewClient.tool;
        out.add(new Part(text("tool." + tool.name().toLowerCase(Locale.ROOT)), TOOL));
        switch (tool) {
            case POSITION -> { if (use != null) out.add(new Part(text("place", use), TEXT)); }
            case PIECE -> { if (use != null) out.add(new Part(text("piece", use), TEXT)); }
            case MIRROR -> { if (use != null) out.add(new Part(text("mirror", use), TEXT)); steps(out); }
            case MOVE -> { out.add(new Part(text("move", ctrl()), TEXT)); steps(out); }
            case HEIGHT -> { out.add(new Part(text("height", ctrl()), TEXT)); steps(out); }
            case ROTATE -> { out.add(new Part(text("rotate", ctrl()), TEXT)); steps(out); }
            default -> { }
        }
        Component cycle = key(PreviewClient.TOOL);
        if (cycle != null) out.add(new Part(text("tool_wheel", cycle), TEXT, true));
        if (menu != null) out.add(new Part(text("menu", menu), TEXT, true));
        GridPos a = PreviewClient.currentPlacement().anchor();
        // The anchor coordinates are always added, so tool mode always ends with at least one
        // optional part.
        out.add(new Part(text("anchor", a.x(), a.y(), a.z()), TEXT, true));
        return out;
    }

    /**
     * Adds a single step hint. It names both keys when both are bound, the one bound key when only
     * one is, and nothing when neither is.
     */
    private static void steps(List<Part> out) {
        Component up = key(PreviewClient.STEP_UP), down = key(PreviewClient.STEP_DOWN);
        if (up != null && down != null) out.add(new Part(text("step", up, down), TEXT));
        else if (up != null || down != null) out.add(new Part(text("step_one", up != null ? up : down), TEXT));
    }

    /**
     * An unbound key gives null, which callers treat as "omit this hint".
     */
    private static Component key(KeyMapping key) { return key.isUnbound() ? null : key.getTranslatedKeyMessage(); }
    /**
     * Uses the cmd label on macOS and ctrl everywhere else.
     */
    static Component ctrl() { return text(Util.getPlatform() == Util.OS.OSX ? "cmd" : "ctrl"); }
    private static Component text(String key, Object ... args) { return Component.translatable("norlavio.bar." + key, args); }

    private ControlsBar() {}
}
