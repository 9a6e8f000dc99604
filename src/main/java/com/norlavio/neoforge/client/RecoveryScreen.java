/*
 * Screen for choosing how an interrupted job is recovered. Opening it sends an INSPECT request and
 * shows loading until receive delivers the view for this job. Each answer button sends its action
 * with the view's token and at once swaps in a placeholder "recording" view with no allowed
 * actions, so the buttons stay disabled until the next reply. tick returns to the parent screen
 * when the job has left recovery or the view is closed, and marks the view stale when nothing
 * arrived for 65 seconds, while details are paged to fit the window height.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.RecoveryNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RecoveryScreen extends PortScreen {
    private final Screen parent;
    private final UUID job;
    private RecoveryNetwork.View view;
    /**
     * Zero-based page of detail lines, reset on each new view.
     */
    private int page;
    /**
     * nanoTime of the last request or reply, for the stale timeout in tick.
     */
    private long sent;

    RecoveryScreen(Screen parent, UUID job) {
        super(text("title"));
        this.parent = parent;
        this.job = job;
        refresh();
    }

    static Component text(String key, Object... args) {
        return Component.translatable("norlavio.recovery." + key, args);
    }

    /**
     * View of the open recovery screen, or null when another screen is open or nothing has arrived
     * yet.
     */
    static RecoveryNetwork.View snapshot() {
        return ClientBridge.screen(Minecraft.getInstance()) instanceof RecoveryScreen screen
                ? screen.view : null;
    }

    /**
     * Ignores views unless a recovery screen is open for the same job; a matching view resets
     * paging and the timeout.
     */
    static void receive(RecoveryNetwork.ViewEvent event) {
        if (!(ClientBridge.screen(Minecraft.getInstance()) instanceof RecoveryScreen screen)
                || !screen.job.equals(event.view.job())) {
            return;
        }
        screen.view = event.view;
        screen.page = 0;
        screen.sent = System.nanoTime();
        screen.rebuildWidgets();
    }

    /**
     * Clearing the view makes the screen show loading and disables every action until the reply.
     */
    private void refresh() {
        view = null;
        sent = System.nanoTime();
        ClientPackets.sendToServer(new RecoveryNetwork.Request(
                job, new UUID(0, 0), RecoveryNetwork.Action.INSPECT));
    }

    /**
     * Does nothing before a view has loaded. The placeholder with zero action flags keeps a second
     * click from sending again while the request is under way.
     */
    private void act(RecoveryNetwork.Action action) {
        if (view == null) {
            return;
        }
        UUID token = view.token();
        view = new RecoveryNetwork.View(job, token, "recording", 0, List.of());
        rebuildWidgets();
        ClientPackets.sendToServer(new RecoveryNetwork.Request(job, token, action));
    }

    @Override
    protected void init() {
        int left = Math.max(12, width / 2 - 260);
        int span = width - left * 2;
        // Bit flags of allowed actions: 1 not applied, 2 applied, 4 close
        int flags = view == null ? 0 : view.actions();
        // Lines per page, at least 1; at height 300 this is 97 / 11 = 8.
        int rows = Math.max(1, (height - 203) / 11);
        int count = view == null ? 0 : view.details().size();
        // Keeps the page in range after a resize or new view; with 20 lines and 8 rows the last
        // page is 19 / 8 = 2, and with no lines it is 0.
        page = Math.min(page, Math.max(0, (count - 1) / rows));

        Button before = addRenderableWidget(Button.builder(text("not_applied"),
                        button -> act(RecoveryNetwork.Action.NOT_APPLIED))
                .bounds(left, height - 84, (span - 8) / 2, 20)
                .build());
        before.active = (flags & 1) != 0;
        Button after = addRenderableWidget(Button.builder(text("applied"),
                        button -> act(RecoveryNetwork.Action.APPLIED))
                .bounds(left + (span + 8) / 2, height - 84, (span - 8) / 2, 20)
                .build());
        after.active = (flags & 2) != 0;
        Button close = addRenderableWidget(Button.builder(text("close"),
                        button -> ClientBridge.setScreen(minecraft, new ConfirmScreen(
                                yes -> {
                                    // Reopens this screen first so act rebuilds the widgets here,
                                    // then sends CLOSE only if the player agreed.
                                    ClientBridge.setScreen(minecraft, this);
                                    if (yes) act(RecoveryNetwork.Action.CLOSE);
                                }, text("close_title"), text("close_hint"))))
                .bounds(left, height - 58, span, 20)
                .build());
        close.active = (flags & 4) != 0;

        IconButton prev = addRenderableWidget(IconButton.builder(IconButton.Icon.BACK,
                        Component.literal("<"), button -> {
                            page--;
                            rebuildWidgets();
                        })
                .bounds(left, height - 110, 24, 20)
                .build());
        prev.active = page > 0;
        IconButton next = addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT,
                        Component.literal(">"), button -> {
                            page++;
                            rebuildWidgets();
                        })
                .bounds(left + 28, height - 110, 24, 20)
                .build());
        // Next is enabled only while lines remain past this page.
        next.active = (page + 1) * rows < count;
        // Copies the job id and all detail lines, one per line; the button is active only with a
        // loaded view, which the lambda reads.
        IconButton copy = addRenderableWidget(IconButton.builder(IconButton.Icon.COPY,
                        text("copy"), button -> minecraft.keyboardHandler.setClipboard(
                                "Job: " + job + "\n"
                                + String.join("\n", view.details())))
                .bounds(left + 56, height - 110, span - 56, 20)
                .build());
        copy.active = view != null;
        addRenderableWidget(IconButton.builder(IconButton.Icon.REFRESH, HistoryScreen.text("refresh"),
                        button -> {
                            refresh();
                            rebuildWidgets();
                        })
                .bounds(left, height - 29, 100, 20)
                .build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.translatable("gui.back"),
                        button -> onClose())
                .bounds(left + span - 100, height - 29, 100, 20)
                .build());
    }

    @Override
    public void tick() {
        // After an action, leave once the survival state reports this job no longer in RECOVERY.
        if (view != null && view.status().equals("recording")
                && SurvivalClient.current != null
                && SurvivalClient.current.id().equals(job)
                && !SurvivalClient.current.status().equals("RECOVERY")) {
            ClientBridge.setScreen(minecraft, parent);
            return;
        }
        if (view != null && view.status().equals("closed")) {
            ClientBridge.setScreen(minecraft, parent);
            return;
        }
        // 65_000_000_000 ns is 65 seconds since the last request or reply; the view becomes a
        // stale placeholder with no actions, and resetting sent repeats this every 65 seconds.
        if (System.nanoTime() - sent > 65_000_000_000L) {
            view = new RecoveryNetwork.View(job, new UUID(0, 0),
                    "stale_recovery", 0, List.of());
            sent = System.nanoTime();
            rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int x, int y, float partial) {
        super.extractRenderState(gui, x, y, partial);
        int left = Math.max(12, width / 2 - 260);
        int span = width - left * 2;
        gui.centeredText(font, title, width / 2, 14, -1);
        gui.textWithWordWrap(font, text("hint"), left, 36, span, 0xFFDCE6CE);
        gui.text(font, text("status." + (view == null
                ? "loading" : view.status())), left, 77, 0xFFFFCF9F);
        int rows = Math.max(1, (height - 203) / 11);
        if (view != null) {
            // Draws only the current page, each line cut to the panel width, 11 pixels apart from
            // y 98.
            for (int i = page * rows;
                 i < Math.min(view.details().size(), (page + 1) * rows); i++) {
                gui.text(font,
                        font.plainSubstrByWidth(view.details().get(i), span),
                        left, 98 + (i - page * rows) * 11, 0xFFFFFFFF);
            }
        }
    }

    @Override
    public void onClose() {
        ClientBridge.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
