/*
 * Shows the job held in SurvivalClient.current with its progress, reason and counts. Its controls
 * pause, resume or cancel the job, step through job history, open the manual mob and recovery
 * screens, copy recovery details, or restart a job cancelled by a rules change. Opening the screen
 * asks the server for the job list. method_25426 builds every button, some sharing one row.
 * method_25393 runs at the end of layout and on each tick, and sets which buttons are shown and
 * enabled from the status and reason of the job on display, so they follow new progress reports.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.SurvivalNetwork;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class SurvivalScreen extends class_437 {
    private final class_437 parent;
    /**
     * Kept as fields so method_25393 can change their state each tick; each layout replaces them.
     */
    private class_4185 resume, pause, cancel, details, manual, inspect, previous, next, restart;

    SurvivalScreen(class_437 parent) {
        super(SurvivalClient.text("title"));
        this.parent = parent;
        // The job list is requested once, when the screen is built, not on each relayout.
        SurvivalClient.list();
    }

    @Override protected void method_25426() {
        // Controls sit in a 300-pixel strip centred on the screen; the job buttons are 77 pixels
        // above the bottom.
        int left = field_22789 / 2 - 150, y = field_22790 - 77;
        pause = method_37063(IconButton.builder(IconButton.Icon.PAUSE, SurvivalClient.text("pause"),
                b -> SurvivalClient.control(SurvivalNetwork.Action.PAUSE)).bounds(left, y, 95, 20).build());
        resume = method_37063(IconButton.builder(IconButton.Icon.PLAY, SurvivalClient.text("resume"),
                b -> SurvivalClient.control(SurvivalNetwork.Action.RESUME)).bounds(left + 102, y, 95, 20).build());
        cancel = method_37063(IconButton.builder(IconButton.Icon.STOP, SurvivalClient.text("cancel"),
                b -> SurvivalClient.control(SurvivalNetwork.Action.CANCEL)).bounds(left + 204, y, 96, 20).build());
        // Recovery controls share the row of the job controls.
        int pair = (300 - 10) / 2; int recoveryY = y;
        // Copy and inspect are half-width buttons of 145 pixels, with inspect at left and copy at
        // left + 155.
        details = method_37063(IconButton.builder(IconButton.Icon.COPY,
                SurvivalClient.text("copy_recovery"),
                b -> field_22787.field_1774.method_1455(SurvivalClient.recoveryDetails()))
                .bounds(left + pair + 10, recoveryY, pair, 20).build());
        // Both screen-opening handlers check current again at click time, because a progress
        // report may have cleared or changed it since layout.
        inspect = method_37063(IconButton.builder(IconButton.Icon.RECOVERY,
                RecoveryScreen.text("title"), b -> { if (SurvivalClient.current != null)
                    field_22787.method_1507(new RecoveryScreen(this, SurvivalClient.current.id())); })
                .bounds(left, recoveryY, pair, 20).build());
        previous = method_37063(IconButton.builder(IconButton.Icon.BACK, SurvivalClient.text("previous"),
                b -> SurvivalClient.select(-1)).bounds(left, field_22790 - 128, pair, 20).build());
        next = method_37063(IconButton.builder(IconButton.Icon.NEXT, SurvivalClient.text("next"),
                b -> SurvivalClient.select(1)).bounds(left + pair + 10, field_22790 - 128, pair, 20).build());
        manual = method_37063(IconButton.builder(IconButton.Icon.ENTITY, ManualMobScreen.text("title"),
                b -> { if (SurvivalClient.current != null) field_22787.method_1507(
                        new ManualMobScreen(this, SurvivalClient.current.id())); })
                .bounds(left, field_22790 - 104, 300, 20).build());
        // Restart spans the same row as the job and recovery buttons; method_25393 hides the job
        // buttons whenever restart is shown.
        restart = method_37063(IconButton.builder(IconButton.Icon.REFRESH, SurvivalClient.text("restart"),
                b -> SurvivalClient.start()).bounds(left, recoveryY, 300, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"),
                b -> method_25419()).bounds(field_22789 / 2 - 50, field_22790 - 26, 100, 20).build());
        // Sets the button states at once, so the first frame already reflects the job on display.
        method_25393();
    }

    @Override public void method_25393() {
        previous.field_22763 = next.field_22763 = SurvivalClient.hasHistory();
        var current = SurvivalClient.current;
        boolean recovery = current != null && current.status().equals("RECOVERY");
        // live rules out recovery and finished jobs, and also guards the current.status() calls
        // below against a null current.
        boolean live = SurvivalClient.active() && current != null && !recovery;
        // Pause works while building or checking, and while paused only when the reason is chunks;
        // resume works when paused or owed.
        pause.field_22763 = live && (current.status().equals("BUILDING") || current.status().equals("CHECKING")
                || current.status().equals("PAUSED") && current.reason().equals("chunks"));
        resume.field_22763 = live && (current.status().equals("PAUSED") || current.status().equals("OWED"));
        cancel.field_22763 = live;
        restart.field_22764 = current != null && current.reason().startsWith("rules_changed");
        pause.field_22764 = cancel.field_22764 = resume.field_22764 = !recovery && !restart.field_22764;
        details.field_22764 = recovery; details.field_22763 = recovery;
        // Inspect is shown for recovery but disabled for the id new UUID(0L, 0L); recovery already
        // implies current is not null.
        inspect.field_22764 = recovery; inspect.field_22763 = recovery && !current.id().equals(new UUID(0L, 0L));
        manual.field_22764 = manual.field_22763 = current != null && !recovery && current.manualCount() > 0;
        // Restart must be shown and pass SurvivalClient.ready before it is enabled;
        // SendingClient.gate gets the button after that.
        restart.field_22763 = restart.field_22764 && SurvivalClient.ready();
        SendingClient.gate(restart);
        // Refresh the material check if it is older than the rules-changed cancellation.
        if (restart.field_22764 && PreviewClient.hasPreview())
            MaterialClient.refreshIfOlderThan(SurvivalClient.restartSeen);
    }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25419() { field_22787.method_1507(parent); }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partial) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partial);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF);
        // The text column is at most 400 pixels wide and centred, with a margin of at least 12
        // pixels.
        int left = Math.max(12, field_22789 / 2 - 200), y = 34;
        if (SurvivalClient.current != null) {
            var progress = SurvivalClient.current;
            graphics.method_25303(field_22793, field_22793.method_27523(progress.name(), field_22789 - left * 2), left, y, 0xFFFFFF);
            y += 15;
            graphics.method_27535(field_22793, SurvivalClient.progressText(), left, y, 0xE7F3CD);
            y += 15;
            class_2561 message = SurvivalClient.text("reason." + progress.reason());
            graphics.method_51440(field_22793, message, left, y, field_22789 - left * 2, 0xFFCF9F);
            // Moves down by the height of the wrapped reason text, so the counts line never
            // overlaps it.
            y += field_22793.method_44378(message, field_22789 - left * 2) + 4;
            // Matched and owed counts are left out for recovery entries.
            if (!progress.status().equals("RECOVERY")) {
                graphics.method_27535(field_22793, SurvivalClient.text("counts", progress.matched(), progress.owed()), left, y, 0xFFFFFF);
                y += 15;
            }
        } else { graphics.method_27535(field_22793, SurvivalClient.text("none"), left, y, 0xFFFFFF); y += 15; }
        // The error follows the job details, or the "none" line when no job is shown.
        graphics.method_51440(field_22793, SurvivalClient.error, left, y, field_22789 - left * 2, 0xFFCF9F);
        boolean recovery = SurvivalClient.current != null && SurvivalClient.current.status().equals("RECOVERY");
        // The bottom hint switches to the recovery text when the job on display is in RECOVERY.
        graphics.method_51440(field_22793, SurvivalClient.text(recovery ? "recovery_hint" : "cancel_hint"),
                left, field_22790 - 52, field_22789 - left * 2, 0xCFD6C6);
    }
}
