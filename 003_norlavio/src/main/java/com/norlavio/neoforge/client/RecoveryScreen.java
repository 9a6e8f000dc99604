/*
 * Shows the server's view of one recovery job and lets the player answer it through
 * RecoveryNetwork packets. The constructor sends an INSPECT request. Replies come in through
 * receive, which updates only an open screen for the same job and then rebuilds its buttons.
 * Action buttons are enabled from the view's action bits. Pressing one swaps in a local
 * "recording" view with no actions or details until the server answers. Each tick closes the
 * screen once the job is closed or has left recovery, and marks the view stale after 65 seconds
 * without an answer. Detail lines are paged to fit the screen height.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.RecoveryNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class RecoveryScreen extends class_437 {
    private final class_437 parent;
    private final UUID job;
    /**
     * Null from a refresh until the reply arrives. While it is null, the status reads loading and
     * the action and copy buttons are disabled.
     */
    private RecoveryNetwork.View view;
    /**
     * Zero-based page of detail lines. It is reset on each reply and clamped on every rebuild.
     */
    private int page;
    /**
     * System.nanoTime() of the last refresh, reply or stale mark. The tick measures the 65-second
     * timeout from it.
     */
    private long sent;

    RecoveryScreen(class_437 parent, UUID job) {
        super(text("title"));
        this.parent = parent;
        this.job = job;
        this.refresh();
    }

    static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.recovery." + key, args);
    }

    /**
     * Returns the view only while a RecoveryScreen is the client's current screen, otherwise null.
     */
    static RecoveryNetwork.View snapshot() {
        class_310 client = class_310.method_1551();
        return client.field_1755 instanceof RecoveryScreen screen ? screen.view : null;
    }

    static void receive(RecoveryNetwork.ViewEvent event) {
        class_310 client = class_310.method_1551();
        // Replies for a different job, or ones that arrive after the player left this screen, are
        // dropped.
        if (client.field_1755 instanceof RecoveryScreen screen && screen.job.equals(event.view.job())) {
            screen.view = event.view;
            screen.page = 0;
            screen.sent = System.nanoTime();
            screen.method_41843();
        }
    }

    /**
     * Restarting the timer here makes the stale check count from this request rather than from the
     * last reply.
     */
    private void refresh() {
        this.view = null;
        this.sent = System.nanoTime();
        ClientPackets.sendToServer(new RecoveryNetwork.Request(
                this.job, new UUID(0, 0), RecoveryNetwork.Action.INSPECT));
    }

    private void act(RecoveryNetwork.Action action) {
        // The answer needs the token of the view it responds to, so nothing is sent before a view
        // exists.
        if (this.view == null) return;
        UUID token = this.view.token();
        // This local view has zero action bits, so after the rebuild every action button is
        // disabled until the server replies. sent is not reset here, so the stale check still
        // counts from the last refresh or reply.
        this.view = new RecoveryNetwork.View(this.job, token, "recording", 0, List.of());
        this.method_41843();
        ClientPackets.sendToServer(new RecoveryNetwork.Request(this.job, token, action));
    }

    @Override
    protected void method_25426() {
        // Keeps the content at most 520 wide and centred. A width of 800 gives left 140 and width
        // 520. A width of 400 hits the 12-pixel floor and gives width 376.
        int left = Math.max(12, this.field_22789 / 2 - 260);
        int width = this.field_22789 - left * 2;
        // Allowed actions as bits: 1 = not applied, 2 = applied, 4 = close
        int actions = this.view == null ? 0 : this.view.actions();
        // Rows of 11 pixels fit between the header and the buttons. A height of 300 gives 97 / 11
        // = 8 lines per page. With 17 details the last page is 16 / 8 = 2, and with none, (0 - 1)
        // / 8 truncates to 0.
        int pageSize = Math.max(1, (this.field_22790 - 203) / 11);
        int total = this.view == null ? 0 : this.view.details().size();
        this.page = Math.min(this.page, Math.max(0, (total - 1) / pageSize));

        class_4185 notApplied = this.method_37063(class_4185.method_46430(text("not_applied"),
                ignored -> this.act(RecoveryNetwork.Action.NOT_APPLIED))
                .method_46434(left, this.field_22790 - 84, (width - 8) / 2, 20).method_46431());
        notApplied.field_22763 = (actions & 1) != 0;
        class_4185 applied = this.method_37063(class_4185.method_46430(text("applied"),
                ignored -> this.act(RecoveryNetwork.Action.APPLIED))
                .method_46434(left + (width + 8) / 2, this.field_22790 - 84, (width - 8) / 2, 20).method_46431());
        applied.field_22763 = (actions & 2) != 0;
        class_4185 close = this.method_37063(class_4185.method_46430(text("close"),
                ignored -> this.field_22787.method_1507(new class_410(yes -> {
                    // This screen is shown again whichever answer is given, and only a yes sends
                    // CLOSE.
                    this.field_22787.method_1507(this);
                    if (yes) this.act(RecoveryNetwork.Action.CLOSE);
                }, text("close_title"), text("close_hint"))))
                .method_46434(left, this.field_22790 - 58, width, 20).method_46431());
        close.field_22763 = (actions & 4) != 0;

        IconButton previous = this.method_37063(IconButton.builder(IconButton.Icon.BACK,
                class_2561.method_43470("<"), ignored -> { this.page--; this.method_41843(); })
                .bounds(left, this.field_22790 - 110, 24, 20).build());
        previous.field_22763 = this.page > 0;
        IconButton next = this.method_37063(IconButton.builder(IconButton.Icon.NEXT,
                class_2561.method_43470(">"), ignored -> { this.page++; this.method_41843(); })
                .bounds(left + 28, this.field_22790 - 110, 24, 20).build());
        // With 8 lines per page and 17 details, page 1 allows next (16 < 17) and page 2 does not
        // (24 < 17 fails).
        next.field_22763 = (this.page + 1) * pageSize < total;
        IconButton copy = this.method_37063(IconButton.builder(IconButton.Icon.COPY,
                text("copy"),
                ignored -> this.field_22787.field_1774.method_1455(
                        "Job: " + this.job + "\n" + String.join("\n", this.view.details())))
                .bounds(left + 56, this.field_22790 - 110, width - 56, 20).build());
        // Enabled only once a view is present, because the copy text is built from its details.
        copy.field_22763 = this.view != null;
        this.method_37063(IconButton.builder(IconButton.Icon.REFRESH,
                HistoryScreen.text("refresh"), ignored -> {
                    this.refresh();
                    this.method_41843();
                }).bounds(left, this.field_22790 - 29, 100, 20).build());
        this.method_37063(IconButton.builder(IconButton.Icon.BACK,
                class_2561.method_43471("gui.back"), ignored -> this.method_25419())
                .bounds(left + width - 100, this.field_22790 - 29, 100, 20).build());
    }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25419() { this.field_22787.method_1507(this.parent); }

    @Override
    public void method_25393() {
        // After an action, the screen closes once the client's current survival job is this job
        // and its status is no longer RECOVERY.
        if (this.view != null && this.view.status().equals("recording") && SurvivalClient.current != null
                && SurvivalClient.current.id().equals(this.job)
                && !SurvivalClient.current.status().equals("RECOVERY")) {
            this.method_25419();
            return;
        }
        if (this.view != null && this.view.status().equals("closed")) {
            this.method_25419();
            return;
        }
        // No answer for 65 seconds: show the view as stale
        if (System.nanoTime() - this.sent > 65_000_000_000L) {
            // The stale view carries no action bits, so the rebuild disables every action.
            // Resetting sent repeats this mark after each further 65 seconds without a reply.
            this.view = new RecoveryNetwork.View(
                    this.job, new UUID(0, 0), "stale_recovery", 0, List.of());
            this.sent = System.nanoTime();
            this.method_41843();
        }
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float partial) {
        this.method_25420(gui);
        super.method_25394(gui, mouseX, mouseY, partial);
        int left = Math.max(12, this.field_22789 / 2 - 260);
        int width = this.field_22789 - left * 2;
        gui.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xffffff);
        gui.method_51440(this.field_22793, text("hint"), left, 36, width, 0xdce6ce);
        // The status key comes from the view's status string, or from loading while no view has
        // arrived.
        gui.method_27535(this.field_22793, text("status." + (this.view == null ? "loading" : this.view.status())),
                left, 77, 0xffcf9f);
        int pageSize = Math.max(1, (this.field_22790 - 203) / 11);
        if (this.view != null) {
            // Draws only this page's slice, each line trimmed to the content width and stepped 11
            // pixels down from y = 98.
            for (int i = this.page * pageSize; i < Math.min(this.view.details().size(), (this.page + 1) * pageSize); i++) {
                gui.method_25303(this.field_22793, this.field_22793.method_27523(this.view.details().get(i), width),
                        left, 98 + (i - this.page * pageSize) * 11, 0xffffff);
            }
        }
    }
}
