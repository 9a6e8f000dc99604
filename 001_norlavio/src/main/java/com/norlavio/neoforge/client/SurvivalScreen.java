/*
 * Shows the survival job held in SurvivalClient.current and its controls. The constructor asks the
 * server for the job list. The init method creates every button once, several of them on the same
 * bottom row, and the tick method decides from the job's status and reason which ones are visible
 * and enabled. Pause, resume and cancel show for a normal job, restart replaces them after a
 * rules_changed cancel, and the copy and inspect buttons replace them in recovery. The render
 * method draws the name, progress, the server minimum pace, the reason, the counts and any error
 * from top to bottom.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.SurvivalNetwork;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class SurvivalScreen extends PortScreen {
    private final class_437 parent;
    private class_4185 resume;
    private class_4185 pause;
    private class_4185 cancel;
    private class_4185 details;
    private class_4185 manual;
    private class_4185 inspect;
    private class_4185 previous;
    private class_4185 next;
    private class_4185 restart;

    SurvivalScreen(class_437 parent) {
        super(SurvivalClient.text("title"));
        this.parent = parent;
        // Asks the server for the job list so SurvivalClient's history fills in while this screen
        // is open.
        SurvivalClient.list();
    }

    @Override protected void method_25426() {
        int left = field_22789 / 2 - 150;
        int y = field_22790 - 77;
        pause = method_37063(IconButton.builder(IconButton.Icon.PAUSE, SurvivalClient.text("pause"),
            button -> SurvivalClient.control(SurvivalNetwork.Action.PAUSE)).bounds(left, y, 95, 20).build());
        resume = method_37063(IconButton.builder(IconButton.Icon.PLAY, SurvivalClient.text("resume"),
            button -> SurvivalClient.control(SurvivalNetwork.Action.RESUME)).bounds(left + 102, y, 95, 20).build());
        cancel = method_37063(IconButton.builder(IconButton.Icon.STOP, SurvivalClient.text("cancel"),
            button -> SurvivalClient.control(SurvivalNetwork.Action.CANCEL)).bounds(left + 204, y, 96, 20).build());
        // Details and inspect share the pause/resume/cancel row; the tick method shows only one of
        // these groups at a time.
        details = method_37063(IconButton.builder(IconButton.Icon.COPY, SurvivalClient.text("copy_recovery"),
            button -> field_22787.field_1774.method_1455(SurvivalClient.recoveryDetails()))
            .bounds(left + 155, y, 145, 20).build());
        inspect = method_37063(IconButton.builder(IconButton.Icon.RECOVERY, RecoveryScreen.text("title"),
            button -> {
                if (SurvivalClient.current != null) {
                    ClientBridge.setScreen(field_22787, new RecoveryScreen(this, SurvivalClient.current.id()));
                }
            }).bounds(left, y, 145, 20).build());
        previous = method_37063(IconButton.builder(IconButton.Icon.BACK,
                SurvivalClient.text("previous"), button -> SurvivalClient.select(-1))
            .bounds(left, field_22790 - 128, 145, 20).build());
        next = method_37063(IconButton.builder(IconButton.Icon.NEXT,
                SurvivalClient.text("next"), button -> SurvivalClient.select(1))
            .bounds(left + 155, field_22790 - 128, 145, 20).build());
        manual = method_37063(IconButton.builder(IconButton.Icon.ENTITY, ManualMobScreen.text("title"), button -> {
            if (SurvivalClient.current != null) {
                ClientBridge.setScreen(field_22787, new ManualMobScreen(this, SurvivalClient.current.id()));
            }
        }).bounds(left, field_22790 - 104, 300, 20).build());
        // Restart spans the whole bottom row and is visible only after a rules_changed cancel,
        // when pause, resume and cancel are hidden.
        restart = method_37063(IconButton.builder(IconButton.Icon.REFRESH,
            SurvivalClient.text("restart"), button -> SurvivalClient.start()).bounds(left, y, 300, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"),
            button -> method_25419()).bounds(field_22789 / 2 - 50, field_22790 - 26, 100, 20).build());
        // Runs the tick logic once so the button states are right before the first frame.
        method_25393();
    }

    @Override public void method_25393() {
        previous.field_22763 = next.field_22763 = SurvivalClient.hasHistory();
        SurvivalNetwork.Progress value = SurvivalClient.current;
        boolean recovery = value != null && value.status().equals("RECOVERY");
        // A job in recovery counts as inactive here, so pause, resume and cancel stay disabled.
        boolean active = SurvivalClient.active() && value != null && !recovery;
        // Pause is offered while building or checking, and also while already paused for the
        // "chunks" reason.
        pause.field_22763 = active && (value.status().equals("BUILDING") || value.status().equals("CHECKING")
            || value.status().equals("PAUSED") && value.reason().equals("chunks"));
        resume.field_22763 = active && (value.status().equals("PAUSED") || value.status().equals("OWED"));
        cancel.field_22763 = active;
        restart.field_22764 = value != null && value.reason().startsWith("rules_changed");
        // Pause, cancel and resume are hidden both in recovery and when restart is shown, since
        // they share its row.
        pause.field_22764 = cancel.field_22764 = resume.field_22764 = !recovery && !restart.field_22764;
        details.field_22763 = details.field_22764 = recovery;
        inspect.field_22764 = recovery;
        inspect.field_22763 = recovery && !value.id().equals(new UUID(0, 0));
        // The manual-mob button appears only for a normal job that reports at least one manual
        // entry.
        manual.field_22763 = manual.field_22764 = value != null && !recovery && value.manualCount() > 0;
        // Restart shows for any rules_changed reason but is enabled only while
        // SurvivalClient.ready() holds.
        restart.field_22763 = restart.field_22764 && SurvivalClient.ready();
        SendingClient.gate(restart);
        // While restart is shown and a preview exists, the material data is refreshed if it
        // predates the recorded cancel time.
        if (restart.field_22764 && PreviewClient.hasPreview()) {
            MaterialClient.refreshIfOlderThan(SurvivalClient.restartSeen);
        }
    }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25419() { ClientBridge.setScreen(field_22787, parent); }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
        super.method_25394(graphics, mouseX, mouseY, deltaTicks);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xffffffff);
        // Text starts 200 pixels left of centre but never closer than 12 pixels to the edge, and
        // lines are limited to the width between the two margins.
        int left = Math.max(12, field_22789 / 2 - 200);
        int y = 34;
        if (SurvivalClient.current != null) {
            SurvivalNetwork.Progress value = SurvivalClient.current;
            // Trims the job name to the available width instead of wrapping it.
            graphics.method_25303(field_22793, field_22793.method_27523(value.name(),
                field_22789 - left * 2), left, y, 0xffffffff);
            y += 15;
            graphics.method_27535(field_22793, SurvivalClient.progressText(), left, y, 0xffe7f3cd);
            y += 15;
            // The server's minimum pace line appears only when it is positive, and later lines
            // move down only then.
            if (ServerPace.minSeconds() > 0) {
                graphics.method_27535(field_22793, class_2561.method_43469(
                    "norlavio.construction.server_minimum", ServerPace.minSeconds()), left, y, 0xffcfd6c6);
                y += 15;
            }
            class_2561 reason = SurvivalClient.text("reason." + value.reason());
            graphics.method_65179(field_22793, reason, left, y, field_22789 - left * 2, 0xffffcf9f);
            // The wrapped reason can take several lines, so y moves by its measured height plus 4.
            y += field_22793.method_44378(reason, field_22789 - left * 2) + 4;
            // Matched and owed counts are not shown in recovery.
            if (!value.status().equals("RECOVERY")) {
                graphics.method_27535(field_22793, SurvivalClient.text("counts", value.matched(), value.owed()), left, y, 0xffffffff);
                y += 15;
            }
        } else {
            graphics.method_27535(field_22793, SurvivalClient.text("none"), left, y, 0xffffffff);
            y += 15;
        }
        graphics.method_65179(field_22793, SurvivalClient.error, left, y, field_22789 - left * 2, 0xffffcf9f);
        boolean recovery = SurvivalClient.current != null && SurvivalClient.current.status().equals("RECOVERY");
        // The bottom hint explains recovery or cancelling, depending on the shown job's status.
        graphics.method_65179(field_22793, SurvivalClient.text(recovery ? "recovery_hint" : "cancel_hint"),
            left, field_22790 - 52, field_22789 - left * 2, 0xffcfd6c6);
    }
}
