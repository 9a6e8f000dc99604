/*
 * Draws a small HUD panel for up to six pinned items, showing how many of each are still missing,
 * in the lower right of the screen. Rows are looked up in MaterialClient's current snapshot and
 * cached until the snapshot object changes, and item names are cached per key. The panel is drawn
 * only with no screen open and the HUD visible, and left and obstacle report the same rectangle so
 * the controls bar can keep out of it. Toggling a pin clears the caches and asks MaterialClient to
 * refresh.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.hud.ControlsBarLayout;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.MaterialSnapshot;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class ShoppingListHud {
    /**
     * Item display names, filled lazily in render and cleared whenever rows are rebuilt or a pin
     * changes.
     */
    private static final Map<ItemKey, String> labels = new HashMap<>();
    /**
     * Insertion order keeps the panel rows in the order items were pinned.
     */
    private static final Set<ItemKey> pinned = new LinkedHashSet<>();
    private static final Map<ItemKey, MaterialSnapshot.Row> rows = new HashMap<>();
    /**
     * The snapshot the rows were built from, compared by identity to detect a new snapshot.
     */
    private static MaterialSnapshot shown;

    static void clear() {
        pinned.clear(); rows.clear(); labels.clear(); shown = null;
    }

    static boolean active() { return !pinned.isEmpty(); }

    /**
     * Returns the panel's left edge including its 4-pixel frame, or the full width when nothing is
     * shown; at width 640 the panel is 220 wide, x is 412 and the edge is 408.
     */
    static int left(final int screenWidth) {
        final Minecraft mc = Minecraft.getInstance();
        return active() && ClientBridge.screen(mc) == null && !ClientBridge.hudHidden(mc) ? screenWidth - Math.min(220, screenWidth / 2 - 16) - 12 : screenWidth;
    }

    static ControlsBarLayout.Obstacle obstacle(final int screenWidth, final int screenHeight) {
        // A left edge at the screen width means the panel is not drawn, so it blocks nothing.
        if (left(screenWidth) >= screenWidth) return ControlsBarLayout.Obstacle.NONE;
        final int rowHeight = screenHeight < 300 ? 10 : 12;
        // Mirrors render's vertical layout: at height 360 with three pins and 12-pixel rows, y is
        // max(96, 224) = 224 and the obstacle spans 220 to 283.
        final int y = Math.max(96, screenHeight - 100 - rowHeight * pinned.size());
        return new ControlsBarLayout.Obstacle(left(screenWidth), y - 4, y + 23 + rowHeight * pinned.size());
    }

    static boolean pinned(final ItemKey key) { return pinned.contains(key); }

    /**
     * A key already pinned can always be toggled off even when six are pinned.
     */
    static boolean canPin(final ItemKey key) { return pinned(key) || pinned.size() < 6; }

    static void toggle(final ItemKey key) {
        // Removes the key if pinned, otherwise adds it only while fewer than six are pinned; a
        // seventh pin is ignored.
        if (!pinned.remove(key) && pinned.size() < 6) pinned.add(key);
        // Nulling shown forces render to rebuild the rows for the new pin set.
        shown = null; labels.clear(); MaterialClient.refreshIfChecked();
    }

    static void render(final GuiGraphicsExtractor g) {
        final Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.level == null || ClientBridge.screen(mc) != null || ClientBridge.hudHidden(mc)) return;
        // Rows are rebuilt only when MaterialClient holds a different snapshot object, keeping
        // only pinned keys.
        if (shown != MaterialClient.snapshot) {
            shown = MaterialClient.snapshot; rows.clear(); labels.clear();
            if (shown != null) for (final MaterialSnapshot.Row row : shown.rows()) if (pinned.contains(row.key())) rows.put(row.key(), row);
        }
        final int rowHeight = mc.getWindow().getGuiScaledHeight() < 300 ? 10 : 12;
        final int width = Math.min(220, mc.getWindow().getGuiScaledWidth() / 2 - 16);
        final int x = mc.getWindow().getGuiScaledWidth() - width - 8;
        int y = Math.max(96, mc.getWindow().getGuiScaledHeight() - 100 - rowHeight * pinned.size());
        g.fill(x - 4, y - 4, x + width + 4, y + 23 + rowHeight * pinned.size(), 0xA0101818);
        g.text(mc.font, Component.translatable("norlavio.shopping.title"), x, y, 0xFFE7F3CD); y += 11;
        final MutableComponent state = Component.translatable("norlavio.material.mode." +
                        MaterialClient.options.mode().name().toLowerCase(Locale.ROOT)).copy()
                .append(" / ").append(Component.translatable("norlavio.material.status." + MaterialClient.status));
        g.text(mc.font, mc.font.plainSubstrByWidth(state.getString(), width), x, y, 0xFFFFDFA0); y += 12;
        for (final ItemKey key : pinned) {
            final MaterialSnapshot.Row row = rows.get(key);
            // Counts are trusted only with a snapshot present, not marked unavailable, and a
            // status of "ready".
            final boolean reliable = shown != null && !shown.unavailable() && MaterialClient.status.equals("ready");
            final long missing = row == null ? 0L : row.missing();
            // Reliable counts print exact, e.g. "5"; otherwise a known row prints "~5" and a
            // missing row "?". A missing row with a reliable snapshot prints "0".
            final String count = reliable ? Long.toString(missing) : (row == null ? "?" : "~" + missing);
            final String label = count + " × " + labels.computeIfAbsent(key,
                    k -> k.stack(mc.level.registryAccess()).getHoverName().getString());
            g.text(mc.font, mc.font.plainSubstrByWidth(label, width), x, y,
                    reliable && missing == 0 ? 0xFF9BE38F : 0xFFFFFFFF);
            y += rowHeight;
        }
    }
}
