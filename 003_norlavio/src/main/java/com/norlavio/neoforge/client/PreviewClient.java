/*
 * Runs the client side of the schematic preview. It keeps the loaded schematic, its placement
 * transform and the active tool in static fields that the renderer and other client screens read.
 * Key presses, scroll and use-item clicks become transform edits, and the HUD lines are drawn from
 * the same state. initialize connects tick, scroll, interact, hud and world rendering to the
 * platform registration and sends each network reply event to its client handler. Every preview
 * edit ends in changed(), which bumps revision and invalidates the renderer and material caches.
 * tick clears the preview whenever the client world object changes.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.MaterialSnapshot;
import com.norlavio.neoforge.network.AccessNetwork;
import com.norlavio.neoforge.network.CaptureNetwork;
import com.norlavio.neoforge.network.CreativeNetwork;
import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.network.PrinterNetwork;
import com.norlavio.neoforge.network.RecoveryNetwork;
import com.norlavio.neoforge.network.RulesNetwork;
import com.norlavio.neoforge.network.SurvivalNetwork;
import com.norlavio.neoforge.printer.PrinterBlock;
import com.norlavio.neoforge.schematic.BoundsPicking;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.platform.Events;
import com.norlavio.platform.client.ClientRegistration;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_155;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_638;

public final class PreviewClient {
    static final class_304 MENU = key("menu", 86);
    static final class_304 TOOL = key("tool", 71);
    static final class_304 STEP_UP = key("step_up", 265);
    static final class_304 STEP_DOWN = key("step_down", 264);
    static final class_304 PREVIOUS_ISSUE = key("previous_issue", 91);
    static final class_304 NEXT_ISSUE = key("next_issue", 93);
    /**
     * KEYS is both the list that initialize registers and the list that drain() empties, so a
     * binding left out of it is neither registered nor drained when input is blocked.
     */
    private static final List<class_304> KEYS = List.of(MENU, TOOL, STEP_UP, STEP_DOWN, PREVIOUS_ISSUE, NEXT_ISSUE);

    /**
     * load sets schematic and original to the same data, and clear nulls both; most input gates
     * and hasPreview test schematic only.
     */
    static SchematicData schematic;
    static SchematicData original;
    static String filename = "";
    static Path source;
    /**
     * The transform is replaced, never mutated: moved, rotated and mirrorWorldAxis results are
     * assigned back to this field.
     */
    static PlacementTransform transform =
            new PlacementTransform(new GridPos(0, 0, 0), 0, false, false);
    static Tool tool = Tool.POSITION;
    static float opacity = .45F;
    /**
     * Both load and clear reset layer to -1.
     */
    static int layer = -1;
    /**
     * editing gates both the hotkeys in tick and every path through active(); load sets it to
     * true, and clear leaves it unchanged.
     */
    static boolean editing = true;
    /**
     * Incremented once per changed() call and never reset, so it only grows over the session.
     */
    static long revision;
    /**
     * The world seen at the last load or world change; tick compares it by identity to spot a new
     * world, and active() refuses input until it matches.
     */
    static class_638 level;
    /**
     * Collects fractional scroll deltas until their size reaches 1. For example, deltas of 0.5 and
     * 0.5 add up to 1.0 and give one step.
     */
    private static double wheelRemainder;
    /**
     * System.nanoTime() of the last applied mirror, used for the 250 ms debounce in step.
     */
    private static long lastMirror;

    /** Returns the active world-space placement transform. */
    public static PlacementTransform currentPlacement() {
        return transform;
    }

    /** Returns the vertex count of the current preview. */
    public static long previewVertexCount() {
        return PreviewRenderer.vertexCount();
    }

    /** Returns the preview sections that are ready to draw. */
    public static int previewReadySections() {
        return PreviewRenderer.readySections();
    }

    /** Returns the number of sections in the current preview. */
    public static int previewSectionCount() {
        return PreviewRenderer.sectionCount();
    }

    /** Returns the number of entity models in the current preview. */
    public static int previewEntityModels() {
        return PreviewRenderer.entityModels();
    }

    /** Returns the number of markers drawn for invisible blocks. */
    public static int previewInvisibleMarkers() {
        return PreviewRenderer.invisibleMarkers();
    }

    /** Returns the number of preview blocks the renderer does not support. */
    public static int previewUnsupportedBlocks() {
        return PreviewRenderer.unsupportedBlocks();
    }

    /** Returns the problems found while rendering the loaded preview. */
    public static List<String> previewProblems() {
        return PreviewRenderer.problems();
    }

    /** Returns whether a creative operation is in progress. */
    public static boolean operationBusy() {
        return CreativeClient.busy();
    }

    /** Returns the last material snapshot. */
    public static MaterialSnapshot materialSnapshot() {
        return MaterialClient.snapshot;
    }

    /** Returns the current material status text. */
    public static String materialStatus() {
        return MaterialClient.status;
    }

    /** Returns the current survival build progress. */
    public static SurvivalNetwork.Progress survivalProgress() {
        return SurvivalClient.current;
    }

    /** Returns whether a client-only preview is loaded. */
    public static boolean hasPreview() {
        return schematic != null;
    }

    /** Returns the history page currently used by the overlay. */
    public static HistoryNetwork.Page historySnapshot() {
        return HistoryClient.page;
    }

    /** Returns the current history status text. */
    public static String historyStatus() {
        return HistoryClient.status;
    }

    /** Returns the runtime-recovery report last received by the client. */
    public static RecoveryNetwork.View recoverySnapshot() {
        return RecoveryScreen.snapshot();
    }

    /** Registers all client-only rendering, input, HUD, and network-reply handlers. */
    public static void initialize(ClientRegistration registration) {
        registration.reload(PreviewRenderer::resourceReload);
        registration.keys(KEYS);
        registration.tick(PreviewClient::tick);
        registration.scroll(PreviewClient::scroll);
        registration.interact(PreviewClient::interact);
        registration.hud(PreviewClient::hud);
        // Per world frame, the layout piece tool is pumped first, then the preview and then
        // capture visuals are drawn, so capture is drawn last.
        registration.world(frame -> {
            LayoutPieceTool.pump();
            PreviewRenderer.render(frame);
            CaptureClient.render(frame);
        });
        Events.listen(CaptureNetwork.PartEvent.class, CaptureClient::receive);
        Events.listen(CreativeNetwork.ReplyEvent.class, CreativeClient::reply);
        Events.listen(HistoryNetwork.PageEvent.class, HistoryClient::receive);
        Events.listen(RecoveryNetwork.ViewEvent.class, RecoveryScreen::receive);
        Events.listen(RulesNetwork.ViewEvent.class, RulesScreen::receive);
        Events.listen(MaterialNetwork.PageEvent.class, MaterialClient::page);
        Events.listen(MaterialNetwork.VerifiedEvent.class, VerificationScreen::receive);
        Events.listen(SurvivalNetwork.ProgressEvent.class, SurvivalClient::progress);
        Events.listen(SurvivalNetwork.ManualEvent.class, ManualMobScreen::receive);
        Events.listen(PrinterNetwork.ViewEvent.class, PrinterScreen::receive);
        Events.listen(AccessNetwork.PolicyEvent.class, SendingClient::receive);
    }

    /**
     * Every binding gets the translation key "key.norlavio.<name>", the shared
     * "key.categories.norlavio" category and the given default code.
     */
    private static class_304 key(String name, int code) {
        return new class_304(
                "key.norlavio." + name,
                class_3675.class_307.field_1668, code,
                "key.categories.norlavio");
    }

    /**
     * Replaces any current preview: detached placements and material data are dropped first, and
     * then the editing state is reset to the defaults for a fresh schematic.
     */
    static void load(SchematicData data, String name) {
        var mc = class_310.method_1551();
        ClientPlacements.detach();
        MaterialClient.clear();
        original = data;
        schematic = data;
        filename = name;
        source = null;
        layer = -1;
        editing = true;
        tool = Tool.POSITION;
        level = mc.field_1687;
        // Anchors the new preview five blocks from the player's block along the player's
        // direction; a player at block (10, 64, -3) whose direction steps +1 in x gets anchor (15,
        // 64, -3). With no player, the constant position is used.
        var pos = mc.field_1724 == null
                ? class_2338.field_10980
                : mc.field_1724.method_24515().method_10079(mc.field_1724.method_5735(), 5);
        transform = new PlacementTransform(
                new GridPos(pos.method_10263(), pos.method_10264(), pos.method_10260()),
                0, false, false);
        // changed() runs only after every field is set, so the invalidated renderer and material
        // caches rebuild from the new data.
        changed();
    }

    /**
     * Tears down capture, the layout piece tool, history, placements and materials. tool, editing
     * and transform keep their values until the next load.
     */
    static void clear() {
        CaptureClient.clear();
        LayoutPieceTool.stop();
        HistoryClient.reset();
        ClientPlacements.detach();
        MaterialClient.clear();
        original = null;
        schematic = null;
        filename = "";
        source = null;
        layer = -1;
        wheelRemainder = 0;
        changed();
    }

    /**
     * Every preview mutation must end here: it clears the verification target, bumps revision and
     * invalidates the renderer and material caches.
     */
    static void changed() {
        VerificationScreen.clearTarget();
        revision++;
        PreviewRenderer.invalidate();
        MaterialClient.invalidate();
    }

    private static void tick() {
        var mc = class_310.method_1551();
        // A different world object resets creative state. Survival progress is cleared only when
        // the new world is null.
        if (level != mc.field_1687) {
            CreativeClient.reset();
            if (mc.field_1687 == null) SurvivalClient.clear();
            clear();
            level = mc.field_1687;
        }
        // With no player or world, pending presses are discarded so they cannot fire after
        // joining.
        if (mc.field_1724 == null || mc.field_1687 == null) {
            drain();
            return;
        }
        CaptureClient.tick();
        CreativeClient.tick();
        MaterialClient.tick();
        ClientPlacements.tick();
        // PIECE is only valid while the layout map shows in the preview; otherwise the tool falls
        // back to POSITION.
        if (tool == Tool.PIECE && !LayoutMapScreen.previewShowsLayout()) tool = Tool.POSITION;

        // An open screen or a false method_1569 blocks every hotkey. The scroll remainder is
        // dropped so a partial wheel turn does not carry over.
        if (mc.field_1755 != null || !mc.method_1569()) {
            wheelRemainder = 0;
            drain();
            return;
        }

        // MENU wins over all other keys this tick. During capture selection it goes to capture;
        // otherwise it opens history, the library when nothing is loaded, or the preview settings.
        // Then the remaining presses are drained.
        if (MENU.method_1436()) {
            if (CaptureClient.selecting()) {
                CaptureClient.menu();
                drain();
                return;
            }
            mc.method_1507(HistoryClient.showing() ? new HistoryScreen(null)
                    : schematic == null ? new LibraryScreen() : new SettingsScreen());
            drain();
            return;
        }
        while (PREVIOUS_ISSUE.method_1436()) VerificationScreen.navigate(-1);
        while (NEXT_ISSUE.method_1436()) VerificationScreen.navigate(1);

        // Same conditions as active() apart from the player, world and screen checks already done
        // above.
        if (CaptureClient.selecting()
                || schematic == null
                || HistoryClient.showing()
                || !editing || CreativeClient.busy() || MaterialClient.applying) {
            drain();
            return;
        }
        while (TOOL.method_1436()) cycle(1);
        while (STEP_UP.method_1436()) step(1);
        while (STEP_DOWN.method_1436()) step(-1);
    }

    /**
     * Each key is polled until method_1436 reports no pending press, so queued presses are
     * discarded.
     */
    private static void drain() {
        for (var key : KEYS) while (key.method_1436()) {
        }
    }

    /**
     * The common gate for scroll, step and interact. Besides the editing conditions, it requires
     * the recorded level to be current, no open screen and method_1569 to be true.
     */
    private static boolean active() {
        var mc = class_310.method_1551();
        return schematic != null
                && !HistoryClient.showing()
                && editing && !CreativeClient.busy() && !MaterialClient.applying
                && mc.field_1724 != null && mc.field_1687 == level && mc.field_1755 == null
                && mc.method_1569();
    }

    /**
     * floorMod wraps in both directions, and PIECE is skipped while no layout is shown. From
     * MIRROR (4) with delta 1 the tool goes to PIECE (5), then (6 mod 6) = 0, POSITION. From
     * POSITION with delta -1 it goes to 5, then MIRROR. The loop ends because other tools remain.
     */
    private static void cycle(int delta) {
        boolean layout = LayoutMapScreen.previewShowsLayout();
        do {
            tool = Tool.values()[Math.floorMod(
                    tool.ordinal() + delta, Tool.values().length)];
        } while (tool == Tool.PIECE && !layout);
        // A tool change drops any leftover scroll so it does not count toward the new tool.
        wheelRemainder = 0;
    }

    private static void scroll(ClientRegistration.Scroll event) {
        // The wheel is taken over only while TOOL is held or the class_437.method_25441 check
        // passes.
        if (!active() || !(TOOL.method_1434() || class_437.method_25441())) return;
        // The event is cancelled even when the sum stays below one, so partial wheel motion is
        // consumed too.
        event.setCanceled(true);
        wheelRemainder += event.getScrollDeltaY();
        // Deltas of 0.4, 0.4 and 0.4 reach 1.2 on the third event and give one +1 step. The
        // remainder then resets to 0, so the extra 0.2 is dropped.
        if (Math.abs(wheelRemainder) < 1) return;
        int direction = wheelRemainder > 0 ? 1 : -1;
        wheelRemainder = 0;
        if (TOOL.method_1434()) cycle(direction);
        else step(direction);
    }

    /**
     * Moves one unit with the current tool. If a layout piece is selected and the tool is MOVE,
     * HEIGHT, ROTATE or MIRROR, the step goes to that piece instead of the whole placement and
     * changed() is not called here.
     */
    private static void step(int direction) {
        if (!active()) return;
        if (tool != Tool.POSITION && tool != Tool.PIECE
                && LayoutPieceTool.selected() >= 0) {
            if (tool == Tool.MIRROR) {
                // 250_000_000 ns is 250 ms; mirror steps closer together than that are ignored so
                // rapid repeats cannot undo each other.
                if (System.nanoTime() - lastMirror < 250_000_000L) return;
                lastMirror = System.nanoTime();
            }
            LayoutPieceTool.step(tool, direction, selectedFace());
            return;
        }
        switch (tool) {
            // These tools have no step; the return also skips changed().
            case POSITION, PIECE -> {
                return;
            }
            case HEIGHT -> transform = transform.moved(new GridPos(0, direction, 0));
            case ROTATE -> transform = transform.rotated(direction);
            // Only horizontal faces move the anchor, using the face's x and z step components
            // times direction. A face with x step 1 and z step 0, at direction -1, moves the
            // anchor by (-1, 0, 0).
            case MOVE -> {
                var face = selectedFace();
                if (face == null || face.method_10166() == class_2350.class_2351.field_11052) return;
                transform = transform.moved(new GridPos(
                        face.method_10148() * direction, 0, face.method_10165() * direction));
            }
            case MIRROR -> {
                var face = selectedFace();
                // Faces on the field_11052 axis and repeats inside the 250 ms window are ignored.
                // The flag passed to mirrorWorldAxis is true only for faces on the field_11048
                // axis.
                if (face == null || face.method_10166() == class_2350.class_2351.field_11052
                        || System.nanoTime() - lastMirror < 250_000_000L) return;
                transform = transform.mirrorWorldAxis(face.method_10166() == class_2350.class_2351.field_11048);
                lastMirror = System.nanoTime();
            }
        }
        changed();
    }

    /**
     * Capture gets the first chance at the click. Use-item on a PrinterBlock then returns early
     * without cancelling, so the printer interaction goes ahead. The event is cancelled, with no
     * hand swing, only when a tool branch takes the click.
     */
    private static void interact(ClientRegistration.Interaction event) {
        if (CaptureClient.interact(event)) return;
        var client = class_310.method_1551();
        if (event.isUseItem() && client.field_1687 != null
                && client.field_1765 instanceof class_3965 printerHit
                && client.field_1687.method_8320(printerHit.method_17777())
                .method_27852(PrinterBlock.BLOCK)) {
            return;
        }
        if (!active() || !event.isUseItem() || class_437.method_25442()) return;
        if (tool == Tool.POSITION) {
            // Casts up to 128 blocks from the player and anchors at the block next to the hit
            // face, keeping turns and mirrors. Hitting block (4, 70, 9) on a face whose offset is
            // +1 in z anchors at (4, 70, 10).
            var hit = class_310.method_1551().field_1724.method_5745(128, 1, false);
            // A miss or a non-block hit returns without cancelling the event.
            if (!(hit instanceof class_3965 blockHit)
                    || hit.method_17783() != class_239.class_240.field_1332) return;
            var target = blockHit.method_17777().method_10093(blockHit.method_17780());
            transform = new PlacementTransform(
                    new GridPos(target.method_10263(), target.method_10264(), target.method_10260()),
                    transform.quarterTurns(), transform.mirrorX(), transform.mirrorZ());
            changed();
        } else if (tool == Tool.MIRROR) {
            var face = selectedFace();
            if (face == null || face.method_10166() == class_2350.class_2351.field_11052) return;
            step(1);
        } else if (tool == Tool.PIECE) {
            LayoutPieceTool.pick();
        } else return;
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /**
     * Requires a loaded schematic. Block bounds are inclusive, so 1 is added to each max to cover
     * the last block: min (0, 0, 0) and max (2, 1, 3) give a box from 0 to 3, 2 and 4.
     */
    static class_238 worldBounds() {
        var bounds = schematic.bounds().transformed(transform);
        return new class_238(
                bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x() + 1D, bounds.max().y() + 1D,
                bounds.max().z() + 1D);
    }

    /**
     * Returns null with no schematic or player. A selected layout piece supplies its own face;
     * otherwise the face comes from a pick against the placement box, grown by 0.04 on every side,
     * along the player's view from eye position up to 2048 blocks.
     */
    static class_2350 selectedFace() {
        var mc = class_310.method_1551();
        if (schematic == null || mc.field_1724 == null) return null;
        if (LayoutPieceTool.selected() >= 0) return LayoutPieceTool.face();
        return BoundsPicking.face(worldBounds().method_1014(.04D),
                mc.field_1724.method_5836(1),
                mc.field_1724.method_5828(1), 2048D);
    }

    /**
     * While history is showing, only its one-line overlay hint is drawn and the preview lines are
     * skipped. Survival progress sits 38 pixels above the bottom edge whenever it is active, with
     * or without a preview.
     */
    private static void hud(class_332 graphics) {
        CaptureClient.hud(graphics);
        ShoppingListHud.render(graphics);
        var mc = class_310.method_1551();
        if (HistoryClient.showing()) {
            if (mc.field_1755 == null && !mc.field_1690.field_1842) {
                graphics.method_27535(mc.field_1772, HistoryScreen.text(
                        "overlay", HistoryClient.overlay.name(),
                        MENU.method_16007()), 8, 8, 0xFF80CFFF);
            }
            return;
        }
        if (mc.field_1755 == null && !mc.field_1690.field_1842 && SurvivalClient.active()) {
            graphics.method_27535(
                    mc.field_1772,
                    SurvivalClient.progressText(),
                    8,
                    mc.method_22683().method_4502() - 38,
                    0xFFE7F3CD);
        }
        if (schematic == null || mc.field_1755 != null || mc.field_1690.field_1842) return;
        VerificationScreen.navigationHud(graphics);
        // Each line() call returns the y for the next line, so the lines stack down from 8 with no
        // fixed slots.
        int y = 8;
        y = line(graphics, class_2561.method_43469("norlavio.preview.title", filename), y, 0xFFE7F3CD);
        y = line(graphics, class_2561.method_43469("norlavio.preview.tool",
                class_2561.method_43471("norlavio.tool." + tool.name().toLowerCase(Locale.ROOT)),
                transform.anchor().x(), transform.anchor().y(), transform.anchor().z()), y, 0xFFFFFFFF);
        y = line(graphics, class_2561.method_43469("norlavio.preview.keys",
                TOOL.method_16007(), STEP_UP.method_16007(),
                STEP_DOWN.method_16007(), MENU.method_16007()), y, 0xFFCFD6C6);
        y = line(graphics, class_2561.method_43469("norlavio.preview.orientation",
                transform.quarterTurns() * 90, transform.mirrorX(),
                transform.mirrorZ()), y, 0xFFD8E4F0);
        y = line(graphics, class_2561.method_43471(
                "norlavio.preview.axes"), y, 0xFFD8E4F0);
        y = line(graphics, class_2561.method_43471(
                "norlavio.preview.development"), y, 0xFFFFD084);
        if (LayoutMapScreen.previewShowsLayout()) {
            y = line(graphics, class_2561.method_43469(
                    "norlavio.layout.preview_hint",
                    MENU.method_16007()), y, 0xFF9FD8FF);
            int selected = LayoutPieceTool.selected();
            if (selected >= 0) {
                // The selected index points into the placements of the current layout document.
                var placement = LayoutMapScreen.current().document()
                        .placements().get(selected);
                y = line(graphics, class_2561.method_43469(
                        "norlavio.layout.piece_selected",
                        placement.pieceId(), placement.x(), placement.y(),
                        placement.z()), y, 0xFF7FE8FF);
            } else if (tool == Tool.PIECE) {
                y = line(graphics, class_2561.method_43471(
                        "norlavio.layout.piece_none"), y, 0xFF7FE8FF);
            }
            var status = LayoutPieceTool.status();
            if (!status.getString().isEmpty()) {
                y = line(graphics, status, y, 0xFFFFD084);
            }
        }
        if (CreativeClient.busy()) {
            y = line(graphics, CreativeClient.status, y, 0xFFE7F3CD);
        }
        if (PreviewRenderer.invisibleMarkers() > 0) {
            y = line(graphics, class_2561.method_43469(
                    "norlavio.preview.invisible",
                    PreviewRenderer.invisibleMarkers()), y, 0xFF4DD9FF);
        }
        if (PreviewRenderer.budgetLimited()) {
            y = line(graphics, class_2561.method_43471(
                    "norlavio.preview.detail_limit"), y, 0xFFFFB880);
        }
        if (PreviewRenderer.limited()) {
            y = line(graphics, class_2561.method_43471(
                    "norlavio.preview.limited"), y, 0xFFFFB880);
        }
        // Warns when the schematic's data version differs from the running game's. This is the
        // last line, so its returned y is not kept.
        if (schematic.dataVersion() != class_155.method_16673()
                .method_37912().method_38494()) {
            line(graphics, class_2561.method_43471(
                    "norlavio.preview.old_version"), y, 0xFFFFB880);
        }
    }

    /**
     * Wraps the text to the space left of the shopping list minus 16 pixels, but never narrower
     * than 80. Each row takes 10 pixels and a 2-pixel gap follows. Three rows starting at y 8 are
     * drawn at 8, 18 and 28, and 40 is returned.
     */
    private static int line(class_332 graphics, class_2561 text, int y, int color) {
        var mc = class_310.method_1551();
        for (var row : mc.field_1772.method_1728(text, Math.max(80,
                ShoppingListHud.left(mc.method_22683().method_4486()) - 16))) {
            graphics.method_35720(mc.field_1772, row, 8, y, color);
            y += 10;
        }
        return y + 2;
    }

    /**
     * Declaration order is the cycle order for cycle(). PIECE is last and can only be reached
     * while a layout is shown.
     */
    enum Tool { POSITION, MOVE, HEIGHT, ROTATE, MIRROR, PIECE }
}
