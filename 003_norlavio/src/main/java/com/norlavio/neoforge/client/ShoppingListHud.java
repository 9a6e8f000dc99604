/*
 * Draws a HUD panel at the right edge listing up to six pinned item keys, in pin order, with how
 * many of each are missing according to MaterialClient.snapshot. Row lookups and display names are
 * cached and rebuilt whenever the snapshot object changes by identity or a pin is toggled, since
 * toggle resets shown to force that rebuild. left() uses the same visibility rules and width
 * formula as render, so other code can avoid the panel.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.MaterialSnapshot;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5250;

/** HUD overlay listing how many of each pinned material are still missing. */
final class ShoppingListHud {
    private static final Map<ItemKey, String> labels = new HashMap<>();
    private static final Set<ItemKey> pinned = new LinkedHashSet<>();
    private static final Map<ItemKey, MaterialSnapshot.Row> rows = new HashMap<>();
    private static MaterialSnapshot shown;

    static void clear() { pinned.clear(); rows.clear(); labels.clear(); shown = null; }
    static boolean active() { return !pinned.isEmpty(); }
    /** Left edge of the overlay, or the screen width when it is not drawn. */
    static int left(int screenWidth) {
        class_310 mc = class_310.method_1551();
        // Matches render's background, which starts at screen minus width minus 12; width 400
        // gives panel width 184 and left 204.
        return active() && mc.field_1755 == null && !mc.field_1690.field_1842
                ? screenWidth - Math.min(220, screenWidth / 2 - 16) - 12 : screenWidth;
    }
    static boolean pinned(ItemKey key) { return pinned.contains(key); }
    static boolean canPin(ItemKey key) { return pinned(key) || pinned.size() < 6; }
    static void toggle(ItemKey key) {
        // remove reports whether the key was pinned; a new key is added only below six pins,
        // otherwise the set is unchanged but the caches are still reset.
        if (!pinned.remove(key) && pinned.size() < 6) pinned.add(key);
        shown = null;
        labels.clear();
        MaterialClient.refreshIfChecked();
    }

    static void render(class_332 g) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without pins, without a world, with a screen open or with field_1842
        // set, mirroring left().
        if (!active() || mc.field_1687 == null || mc.field_1755 != null || mc.field_1690.field_1842) return;
        // Compared by identity, so any newly assigned snapshot triggers a rebuild of rows for the
        // pinned keys only.
        if (shown != MaterialClient.snapshot) {
            shown = MaterialClient.snapshot;
            rows.clear();
            labels.clear();
            if (shown != null) for (MaterialSnapshot.Row row : shown.rows()) if (pinned.contains(row.key())) rows.put(row.key(), row);
        }
        // Uses 10-pixel rows when the scaled height is under 300, otherwise 12.
        int rowHeight = mc.method_22683().method_4502() < 300 ? 10 : 12;
        int width = Math.min(220, mc.method_22683().method_4486() / 2 - 16);
        int x = mc.method_22683().method_4486() - width - 8;
        // Anchors the panel 100 pixels above the bottom so it grows upward, but never above y 96;
        // height 400, 12-pixel rows and 3 pins give 264.
        int y = Math.max(96, mc.method_22683().method_4502() - 100 - rowHeight * pinned.size());
        // The extra 23 covers the title line (11) and the status line (12) above the item rows.
        g.method_25294(x - 4, y - 4, x + width + 4, y + 23 + rowHeight*pinned.size(), 0xA0101818);
        g.method_27535(mc.field_1772, class_2561.method_43471("norlavio.shopping.title"), x, y, 0xE7F3CD);
        y += 11;
        class_5250 state = class_2561.method_43471("norlavio.material.mode."
                + MaterialClient.options.mode().name().toLowerCase(Locale.ROOT)).method_27661()
                .method_27693(" / ").method_10852(class_2561.method_43471("norlavio.material.status."+MaterialClient.status));
        g.method_25303(mc.field_1772, mc.field_1772.method_27523(state.getString(), width), x, y, 0xFFDFA0);
        y += 12;
        for (ItemKey key : pinned) {
            MaterialSnapshot.Row row = rows.get(key);
            boolean reliable = shown != null && !shown.unavailable() && MaterialClient.status.equals("ready");
            long missing = row == null ? 0 : row.missing();
            // Reliable counts print plainly, e.g. "5", or "0" when the key has no row. Unreliable
            // counts print "~5", or "?" when there is no row.
            String count = reliable ? Long.toString(missing) : row == null ? "?" : "~" + missing;
            // Display names are cached per key and dropped together with rows, so a new snapshot
            // or pin change re-reads them.
            String label = count + " × " + labels.computeIfAbsent(key, k -> k.stack(mc.field_1687.method_30349()).method_7964().getString());
            // Green is used only for a reliable zero, so approximate zeros stay white.
            g.method_25303(mc.field_1772, mc.field_1772.method_27523(label, width), x, y, reliable && missing == 0 ? 0x9BE38F : 0xFFFFFF);
            y += rowHeight;
        }
    }
}
