/*
 * Shows the current survival job and lets the player pause, resume, cancel or restart it, step
 * between jobs, open the manual mob or recovery screens, and copy recovery details. The
 * constructor asks the server for the job list. init builds every button once, several of them at
 * the same position, and tick then sets their visibility and enabled state from
 * SurvivalClient.current. Rendering reads SurvivalClient on every frame, so the screen follows
 * progress events without rebuilding.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.SurvivalNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SurvivalScreen extends PortScreen {
    private final Screen parent;
    /**
     * The buttons are kept as fields because tick changes their visibility and enabled state after
     * init.
     */
    private Button resume, pause, cancel, details, manual, inspect, previous, next, restart;

    SurvivalScreen(Screen parent) {
        super(SurvivalClient.text("title"));
        this.parent = parent;
        SurvivalClient.list();
    }

    @Override protected void init() {
        int x = width / 2 - 150;
        int y = height - 77;
        pause = addRenderableWidget(IconButton.builder(IconButton.Icon.PAUSE,
                SurvivalClient.text("pause"), b -> SurvivalClient.control(SurvivalNetwork.Action.PAUSE))
                .bounds(x, y, 95, 20).build());
        resume = addRenderableWidget(IconButton.builder(IconButton.Icon.PLAY,
                SurvivalClient.text("resume"), b -> SurvivalClient.control(SurvivalNetwork.Action.RESUME))
                .bounds(x + 102, y, 95, 20).build());
        cancel = addRenderableWidget(IconButton.builder(IconButton.Icon.STOP,
                SurvivalClient.text("cancel"), b -> SurvivalClient.control(SurvivalNetwork.Action.CANCEL))
                .bounds(x + 204, y, 96, 20).build());
        // Copy and inspect sit over the pause, resume and cancel row; tick shows only one set,
        // depending on whether the job is in recovery.
        details = addRenderableWidget(IconButton.builder(IconButton.Icon.COPY,
                SurvivalClient.text("copy_recovery"), b -> minecraft.keyboardHandler
                .setClipboard(SurvivalClient.recoveryDetails()))
                .bounds(x + 155, y, 145, 20).build());
        inspect = addRenderableWidget(IconButton.builder(IconButton.Icon.RECOVERY,
                RecoveryScreen.text("title"), b -> {
                    if (SurvivalClient.current != null) {
                        ClientBridge.setScreen(minecraft, new RecoveryScreen(this, SurvivalClient.current.id()));
                    }
                }).bounds(x, y, 145, 20).build());
        previous = addRenderableWidget(IconButton.builder(IconButton.Icon.BACK,
                SurvivalClient.text("previous"), b -> SurvivalClient.select(-1))
                .bounds(x, height - 128, 145, 20).build());
        next = addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT,
                SurvivalClient.text("next"), b -> SurvivalClient.select(1))
                .bounds(x + 155, height - 128, 145, 20).build());
        manual = addRenderableWidget(IconButton.builder(IconButton.Icon.ENTITY,
                        ManualMobScreen.text("title"), button -> {
                    if (SurvivalClient.current != null) {
                        ClientBridge.setScreen(minecraft,
                                new ManualMobScreen(this, SurvivalClient.current.id()));
                    }
                }).bounds(x, height - 104, 300, 20).build());
        // Restart spans the same row and replaces the control buttons when the job's reason starts
        // with rules_changed.
        restart = addRenderableWidget(IconButton.builder(IconButton.Icon.REFRESH,
                SurvivalClient.text("restart"), b -> SurvivalClient.start())
                .bounds(x, y, 300, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.DONE, Component.translatable("gui.done"),
                        b -> onClose())
                .bounds(width / 2 - 50, height - 26, 100, 20).build());
        // Sets the states at once, so the first frame does not show every overlapping button.
        tick();
    }

    @Override public void tick() {
        previous.active = next.active = SurvivalClient.hasHistory();
        var progress = SurvivalClient.current;
        var recovery = progress != null && progress.status().equals("RECOVERY");
        // Control buttons need a running job that is not in recovery.
        var live = SurvivalClient.active() && progress != null && !recovery;
        // Pause is offered while building or checking, and also while paused for chunks; resume is
        // offered while paused or owed.
        pause.active = live && (progress.status().equals("BUILDING") || progress.status().equals("CHECKING")
                || progress.status().equals("PAUSED") && progress.reason().equals("chunks"));
        resume.active = live && (progress.status().equals("PAUSED") || progress.status().equals("OWED"));
        cancel.active = live;
        restart.visible = progress != null && progress.reason().startsWith("rules_changed");
        // Pause, resume and cancel share their row with the recovery and restart buttons, so they
        // hide whenever either of those is shown.
        cancel.visible = resume.visible = pause.visible = !recovery && !restart.visible;
        details.active = details.visible = recovery;
        inspect.visible = recovery;
        // recovery being true implies progress is non-null, so the id check is only reached with a
        // job present.
        inspect.active = recovery && !progress.id().equals(new UUID(0, 0));
        // The manual mob screen is offered only for jobs outside recovery with a positive manual
        // count.
        manual.visible = manual.active = progress != null && !recovery && progress.manualCount() > 0;
        restart.active = restart.visible && SurvivalClient.ready();
        SendingClient.gate(restart);
        // While restart is offered and a preview exists, MaterialClient is asked to refresh if its
        // data is older than restartSeen.
        if (restart.visible && PreviewClient.hasPreview()) {
            MaterialClient.refreshIfOlderThan(SurvivalClient.restartSeen);
        }
    }

    @Override public boolean isPauseScreen() {
        return false;
    }

    @Override public void onClose() {
        ClientBridge.setScreen(minecraft, parent);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float tick) {
        super.extractRenderState(g, mouseX, mouseY, tick);
        g.centeredText(font, title, width / 2, 12, 0xffffffff);
        // The text column is centred, at most 400 pixels wide, with at least 12 pixels of margin.
        int left = Math.max(12, width / 2 - 200);
        int y = 34;
        if (SurvivalClient.current != null) {
            var progress = SurvivalClient.current;
            // Lines step down 15 pixels, and the name is cut to fit the column width.
            g.text(font, font.plainSubstrByWidth(progress.name(), width - left * 2), left, y, 0xffffffff); y += 15;
            g.text(font, SurvivalClient.progressText(), left, y, 0xffe7f3cd); y += 15;
            // The server minimum line appears only when the server sets a positive minimum.
            if (ServerPace.minSeconds() > 0) {
                g.text(font, Component.translatable("norlavio.construction.server_minimum",
                                ServerPace.minSeconds()), left, y, 0xffcfd6c6);
                y += 15;
            }
            var reason = SurvivalClient.text("reason." + progress.reason());
            g.textWithWordWrap(font, reason, left, y, width - left * 2, 0xffffcf9f);
            // The reason may wrap, so y advances by its wrapped height plus 4.
            y += font.wordWrapHeight(reason, width - left * 2) + 4;
            // Matched and owed counts are skipped for recovery entries.
            if (!progress.status().equals("RECOVERY")) {
                g.text(font, SurvivalClient.text("counts", progress.matched(), progress.owed()), left, y, 0xffffffff);
                y += 15;
            }
        } else {
            g.text(font, SurvivalClient.text("none"), left, y, 0xffffffff); y += 15;
        }
        // Any error from SurvivalClient follows the details, while the hint stays at a fixed
        // distance from the bottom.
        g.textWithWordWrap(font, SurvivalClient.error, left, y, width - left * 2, 0xffffcf9f);
        var recovery = SurvivalClient.current != null && SurvivalClient.current.status().equals("RECOVERY");
        g.textWithWordWrap(font, SurvivalClient.text(recovery ? "recovery_hint" : "cancel_hint"), left,
                height - 52, width - left * 2, 0xffcfd6c6);
    }
}
