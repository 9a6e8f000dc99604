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

final class RecoveryScreen extends PortScreen {
    private final class_437 parent;
    private final UUID job;
    private RecoveryNetwork.View view;
    private int page;
    private long sent;

    RecoveryScreen(class_437 parent, UUID job) {
        super(text("title"));
        this.parent = parent;
        this.job = job;
        refresh();
    }

    static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.recovery." + key, args);
    }

    static RecoveryNetwork.View snapshot() {
        return ClientBridge.screen(class_310.method_1551()) instanceof RecoveryScreen screen
                ? screen.view : null;
    }

    static void receive(RecoveryNetwork.ViewEvent event) {
        if (!(ClientBridge.screen(class_310.method_1551()) instanceof RecoveryScreen screen)
                || !screen.job.equals(event.view.job())) {
            return;
        }
        screen.view = event.view;
        screen.page = 0;
        screen.sent = System.nanoTime();
        screen.method_41843();
    }

    private void refresh() {
        view = null;
        sent = System.nanoTime();
        ClientPackets.sendToServer(new RecoveryNetwork.Request(
                job, new UUID(0, 0), RecoveryNetwork.Action.INSPECT));
    }

    private void act(RecoveryNetwork.Action action) {
        if (view == null) {
            return;
        }
        UUID token = view.token();
        view = new RecoveryNetwork.View(job, token, "recording", 0, List.of());
        method_41843();
        ClientPackets.sendToServer(new RecoveryNetwork.Request(job, token, action));
    }

    @Override
    protected void method_25426() {
        int left = Math.max(12, field_22789 / 2 - 260);
        int span = field_22789 - left * 2;
        // Bit flags of allowed actions: 1 not applied, 2 applied, 4 close
        int flags = view == null ? 0 : view.actions();
        int rows = Math.max(1, (field_22790 - 203) / 11);
        int count = view == null ? 0 : view.details().size();
        page = Math.min(page, Math.max(0, (count - 1) / rows));

        class_4185 before = method_37063(class_4185.method_46430(text("not_applied"),
                        button -> act(RecoveryNetwork.Action.NOT_APPLIED))
                .method_46434(left, field_22790 - 84, (span - 8) / 2, 20)
                .method_46431());
        before.field_22763 = (flags & 1) != 0;
        class_4185 after = method_37063(class_4185.method_46430(text("applied"),
                        button -> act(RecoveryNetwork.Action.APPLIED))
                .method_46434(left + (span + 8) / 2, field_22790 - 84, (span - 8) / 2, 20)
                .method_46431());
        after.field_22763 = (flags & 2) != 0;
        class_4185 close = method_37063(class_4185.method_46430(text("close"),
                        button -> ClientBridge.setScreen(field_22787, new class_410(
                                yes -> {
                                    ClientBridge.setScreen(field_22787, this);
                                    if (yes) act(RecoveryNetwork.Action.CLOSE);
                                }, text("close_title"), text("close_hint"))))
                .method_46434(left, field_22790 - 58, span, 20)
                .method_46431());
        close.field_22763 = (flags & 4) != 0;

        IconButton prev = (IconButton) method_37063(IconButton.builder(IconButton.Icon.BACK,
                        class_2561.method_43470("<"), button -> {
                            page--;
                            method_41843();
                        })
                .bounds(left, field_22790 - 110, 24, 20)
                .build());
        prev.field_22763 = page > 0;
        IconButton next = (IconButton) method_37063(IconButton.builder(IconButton.Icon.NEXT,
                        class_2561.method_43470(">"), button -> {
                            page++;
                            method_41843();
                        })
                .bounds(left + 28, field_22790 - 110, 24, 20)
                .build());
        next.field_22763 = (page + 1) * rows < count;
        IconButton copy = (IconButton) method_37063(IconButton.builder(IconButton.Icon.COPY,
                        text("copy"), button -> field_22787.field_1774.method_1455(
                                "Job: " + job + "\n"
                                + String.join("\n", view.details())))
                .bounds(left + 56, field_22790 - 110, span - 56, 20)
                .build());
        copy.field_22763 = view != null;
        method_37063(IconButton.builder(IconButton.Icon.REFRESH, HistoryScreen.text("refresh"),
                        button -> {
                            refresh();
                            method_41843();
                        })
                .bounds(left, field_22790 - 29, 100, 20)
                .build());
        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43471("gui.back"),
                        button -> method_25419())
                .bounds(left + span - 100, field_22790 - 29, 100, 20)
                .build());
    }

    @Override
    public void method_25393() {
        if (view != null && view.status().equals("recording")
                && SurvivalClient.current != null
                && SurvivalClient.current.id().equals(job)
                && !SurvivalClient.current.status().equals("RECOVERY")) {
            ClientBridge.setScreen(field_22787, parent);
            return;
        }
        if (view != null && view.status().equals("closed")) {
            ClientBridge.setScreen(field_22787, parent);
            return;
        }
        if (System.nanoTime() - sent > 65_000_000_000L) {
            view = new RecoveryNetwork.View(job, new UUID(0, 0),
                    "stale_recovery", 0, List.of());
            sent = System.nanoTime();
            method_41843();
        }
    }

    @Override
    public void method_25394(class_332 gui, int x, int y, float partial) {
        super.method_25394(gui, x, y, partial);
        int left = Math.max(12, field_22789 / 2 - 260);
        int span = field_22789 - left * 2;
        gui.method_27534(field_22793, field_22785, field_22789 / 2, 14, -1);
        gui.method_65179(field_22793, text("hint"), left, 36, span, 0xFFDCE6CE);
        gui.method_27535(field_22793, text("status." + (view == null
                ? "loading" : view.status())), left, 77, 0xFFFFCF9F);
        int rows = Math.max(1, (field_22790 - 203) / 11);
        if (view != null) {
            for (int i = page * rows;
                 i < Math.min(view.details().size(), (page + 1) * rows); i++) {
                gui.method_25303(field_22793,
                        field_22793.method_27523(view.details().get(i), span),
                        left, 98 + (i - page * rows) * 11, 0xFFFFFFFF);
            }
        }
    }

    @Override
    public void method_25419() {
        ClientBridge.setScreen(field_22787, parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
