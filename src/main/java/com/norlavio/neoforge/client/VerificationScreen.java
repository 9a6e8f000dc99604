/*
 * Shows the server's placement verification results as a paged list of clickable issue rows. The
 * constructor starts a material refresh. `tick` waits for that check to finish, then sends a
 * `Verify` request tagged with a fresh UUID. It retries busy or expired states up to three times
 * and gives up on a request after 30 seconds. `receive` accepts a reply only when its id matches
 * the open screen and the level, original preview and draft are unchanged. A row click copies the
 * issue list and the current level, schematic and transform into static fields, so `navigate` and
 * `navigationHud` keep working after the screen closes.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Compact browser for server placement verification results; clicking a row highlights that issue. */
final class VerificationScreen extends PortScreen {
    private final Screen parent;
    /**
     * The `filter` field indexes this list, and the chosen name is sent as a string; the first
     * button press moves from "all" to "missing" and wraps back after the last.
     */
    private static final List<String> FILTERS = List.of("all", "missing", "block", "state", "data", "unloaded", "unsupported", "entity_missing", "entity_data", "entity_unsupported");
    /**
     * These static fields outlive the screen. A row click sets them together and `clearTarget`
     * resets them together.
     */
    private static BlockPos highlighted;
    private static List<MaterialNetwork.Issue> navigation = List.of();
    private static int navigationIndex;
    private static Object targetLevel, targetData;
    private static PlacementTransform targetTransform;
    /**
     * Holds the server cursors of earlier server pages: the forward button pushes one and the back
     * button pops one.
     */
    private final Deque<Integer> previous = new ArrayDeque<>();
    private MaterialNetwork.Verified result;
    private UUID request;
    private Object requestLevel, requestSource;
    private MaterialNetwork.Draft requestDraft;
    /**
     * `cursor` is the server-side start sent with each request, while `page` only pages locally
     * through the issues already received.
     */
    private int cursor, filter, page;
    /**
     * `retries` caps busy or expired refresh attempts at three, and `retryTicks` spaces them 20
     * ticks apart.
     */
    private int retries, retryTicks;
    private boolean layerOnly;
    /**
     * While true, `tick` is still waiting for `MaterialClient` to finish checking before the first
     * send.
     */
    private boolean waiting = true;
    private String status = "checking";
    private long sent;

    VerificationScreen(Screen parent) { super(text("title")); this.parent = parent; MaterialClient.refresh(); }
    static Component text(String key, Object... arguments) { return Component.translatable("norlavio.verify." + key, arguments); }
    static void clearTarget() { navigation = List.of(); navigationIndex = 0; highlighted = null; targetLevel = null; targetData = null; targetTransform = null; }
    /**
     * The highlight counts only while the level and schematic are the same objects and the
     * transform is equal to what was captured at the click. Otherwise this returns null, which
     * disables navigation and the HUD line.
     */
    static BlockPos target() { return targetLevel == Minecraft.getInstance().level && targetData == PreviewClient.schematic && Objects.equals(targetTransform, PreviewClient.transform) ? highlighted : null; }

    static void navigate(int delta) {
        var minecraft = Minecraft.getInstance();
        if (target() == null || navigation.isEmpty() || minecraft.player == null) return;
        // `floorMod` wraps both ways: with 5 issues, index 0 plus -1 gives 4, and index 4 plus 1
        // gives 0.
        navigationIndex = Math.floorMod(navigationIndex + delta, navigation.size());
        var issue = navigation.get(navigationIndex); highlighted = issue.pos();
        minecraft.player.sendOverlayMessage(text("guide", issue.pos().toShortString(), text("kind." + issue.kind())));
    }
    static void navigationHud(GuiGraphicsExtractor graphics) {
        var minecraft = Minecraft.getInstance();
        if (target() == null || navigation.isEmpty()) return;
        // Shows a 1-based position, drawn 88 scaled pixels above the bottom of the window.
        graphics.text(minecraft.font, text("navigation", PreviewClient.PREVIOUS_ISSUE.getTranslatedKeyMessage(), PreviewClient.NEXT_ISSUE.getTranslatedKeyMessage(), navigationIndex + 1, navigation.size()), 8, minecraft.getWindow().getGuiScaledHeight() - 88, 0xffffdfa0);
    }

    static void receive(MaterialNetwork.VerifiedEvent event) {
        // Replies for another screen or an outdated request are dropped. Because `request` is
        // cleared on the first reply, a duplicate is ignored too.
        if (!(ClientBridge.screen(Minecraft.getInstance()) instanceof VerificationScreen screen) || !event.page.request().equals(screen.request)) return;
        if (!screen.contextValid()) { screen.request = null; screen.result = null; screen.status = "stale"; screen.rebuildWidgets(); return; }
        screen.request = null; screen.status = event.page.status();
        // Only "ready" replies carry issues and reset to the first local page; any other status
        // just changes the text shown.
        if (screen.status.equals("ready")) { screen.result = event.page; screen.page = 0; }
        screen.rebuildWidgets();
    }

    private void send() {
        if (MaterialClient.source() == null) return;
        // Snapshots level, original preview and draft so `contextValid` can later detect that the
        // reply no longer fits.
        requestLevel = minecraft.level; requestSource = PreviewClient.original; requestDraft = MaterialClient.draft();
        request = UUID.randomUUID(); sent = System.nanoTime(); status = "checking"; waiting = false; result = null;
        // A layer of -1 asks for all layers. If the packet cannot be sent, `request` is cleared so
        // no timeout fires, and "error" is shown.
        if (!ClientPackets.sendToServer(new MaterialNetwork.Verify(MaterialClient.source(), request, requestDraft, cursor, FILTERS.get(filter), layerOnly ? PreviewClient.layer : -1))) {
            request = null; status = "error";
        }
        rebuildWidgets();
    }

    private void reset() {
        cursor = 0; page = 0; previous.clear(); result = null; request = null; waiting = true; retries = 0;
        // An expired source is dropped so the refresh fetches a new one rather than reusing it.
        if (status.equals("expired")) MaterialClient.forgetSource();
        status = "checking"; MaterialClient.refresh(); rebuildWidgets();
    }

    @Override protected void init() {
        // `rows` is how many 23-pixel rows fit, with a minimum of one: a height of 247 gives
        // (247-155)/23 = 4.
        int x = 12, first = 65, width = this.width - 24, rows = Math.max(1, (height - 155) / 23);
        button(text("filter", text("kind." + FILTERS.get(filter))), x, 34, width / 2 - 2, () -> { filter = (filter + 1) % FILTERS.size(); reset(); });
        var layer = button(text(layerOnly ? "layer" : "all_layers"), x + width / 2 + 2, 34, width / 2 - 2, () -> { layerOnly = !layerOnly; reset(); });
        // The layer toggle is usable when a layer is selected, or when layer-only mode must be
        // turned back off.
        layer.active = PreviewClient.layer >= 0 || layerOnly;
        if (result != null) {
            // Clamps the page after a resize: 9 issues with 4 rows allow pages 0 to 2, and an
            // empty list allows page 0 only.
            var issues = result.issues(); page = Math.min(page, Math.max(0, (issues.size() - 1) / rows));
            for (int index = page * rows; index < Math.min(issues.size(), (page + 1) * rows); index++) {
                var issue = issues.get(index);
                // `index % rows` is the slot on the current page; the label is cut to fit the
                // button width.
                var button = button(Component.literal(font.plainSubstrByWidth(text("issue", text("kind." + issue.kind()), issue.pos().toShortString()).getString(), width - 8)), x, first + index % rows * 23, width, () -> {
                    // Navigation covers the whole received list, not just the visible page,
                    // starting at the clicked issue.
                    navigation = List.copyOf(issues); navigationIndex = issues.indexOf(issue); highlighted = issue.pos();
                    targetLevel = minecraft.level; targetData = PreviewClient.schematic; targetTransform = PreviewClient.transform;
                    minecraft.player.sendSystemMessage(text("guide", issue.pos().toShortString(), text("kind." + issue.kind())));
                    ClientBridge.setScreen(minecraft, null);
                });
                button.setTooltip(Tooltip.create(text("detail", issue.expected(), issue.actual())));
            }
        }
        var back = button(Component.literal("<"), x, height - 80, 24, () -> {
            // Back first steps through local pages, then reloads the previous server cursor from
            // the stack.
            if (page > 0) { page--; rebuildWidgets(); } else if (!previous.isEmpty()) { cursor = previous.pop(); send(); }
        }); back.active = result != null && (page > 0 || !previous.isEmpty());
        var forward = button(Component.literal(">"), x + 28, height - 80, 24, () -> {
            // Forward first steps through local pages. Past the last one, it saves the current
            // cursor and requests from the server's next cursor.
            if ((page + 1) * rows < result.issues().size()) { page++; rebuildWidgets(); } else { previous.push(cursor); cursor = result.next(); send(); }
        }); forward.active = result != null && ((page + 1) * rows < result.issues().size() || !result.complete());
        button(text("refresh"), x + 56, height - 80, width - 56, this::reset);
        button(Component.translatable("gui.done"), x, height - 28, width / 2 - 2, this::onClose);
        button(text("clear"), x + width / 2 + 2, height - 28, width / 2 - 2, VerificationScreen::clearTarget);
    }
    private Button button(Component text, int x, int y, int width, Runnable action) {
        return addRenderableWidget(Button.builder(text, button -> action.run()).bounds(x, y, width, 20).build());
    }

    private boolean contextValid() {
        // Level and preview are compared by identity, the draft by `equals`.
        return requestLevel == minecraft.level && requestSource == PreviewClient.original && Objects.equals(requestDraft, MaterialClient.draft());
    }

    @Override public void tick() {
        // A change of level, preview or draft discards both the shown result and any pending
        // request, and marks the screen stale.
        if ((result != null || request != null) && !contextValid()) { result = null; request = null; waiting = false; status = "stale"; rebuildWidgets(); }
        if (waiting && !MaterialClient.checking()) {
            // "unavailable" still sends a request, while busy and expired go to the retry branch.
            if (Set.of("ready", "unavailable").contains(MaterialClient.status)) send();
            else if (Set.of("busy", "expired").contains(MaterialClient.status) && retries < 3) {
                // Retries once every 20 ticks. After the third retry, the else branch ends waiting
                // and shows the material status.
                if (++retryTicks >= 20) { retryTicks = 0; retries++; if (MaterialClient.status.equals("expired")) MaterialClient.forgetSource(); MaterialClient.refresh(); }
            } else { waiting = false; status = MaterialClient.status; rebuildWidgets(); }
        }
        // 30 seconds in nanoseconds. Clearing `request` also makes `receive` ignore a late reply.
        if (request != null && System.nanoTime() - sent > 30_000_000_000L) { request = null; status = "expired"; rebuildWidgets(); }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick); graphics.centeredText(font, title, width / 2, 14, 0xffffffff);
        // Without a result, shows the translated status; with one, it shows whether the server
        // reported the end of the results.
        graphics.text(font, text(result == null ? "status" : "snapshot", result == null ? Component.translatable("norlavio.verify.status." + status) : result.complete() ? text("end") : text("more")), 12, height - 55, 0xffffdfa0);
        graphics.text(font, text("hint"), 12, height - 43, 0xffcfd6c6);
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Closing returns to the parent screen rather than to the game.
     */
    @Override public void onClose() { ClientBridge.setScreen(minecraft, parent); }
}
