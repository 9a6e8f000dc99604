package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.network.PrinterNetwork;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.platform.client.ClientPackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1058;
import net.minecraft.class_10799;
import net.minecraft.class_2338;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

public final class PrinterScreen extends PortScreen {
    private static final UUID EMPTY = new UUID(0, 0);

    private static final MaterialNetwork.Draft BLANK =
            new MaterialNetwork.Draft(class_2338.field_10980, 0, false, false, MaterialOptions.DEFAULT);

    private PrinterNetwork.View view;
    private PrinterBlockEntity.Mode mode;
    private class_342 x;
    private class_342 y;
    private class_342 z;
    private class_342 batch;
    private class_4185 configure;
    private class_4185 bind;
    private int refreshTicks;
    private boolean savingSettings;

    private UUID pendingSettings;

    private long sentAt;

    private PrinterScreen(PrinterNetwork.View view) {
        super(text("title"));
        this.view = view;
        this.mode = view.mode();
    }

    private static class_2561 text(String key, Object... values) {
        return class_2561.method_43469(
                "norlavio.printer." + key, values);
    }

    private static class_2561 state(String code) {
        class_2477 language = class_2477.method_10517();
        String printer = "norlavio.printer.state." + code;
        if (language.method_4678(printer)) {
            return class_2561.method_43471(printer);
        }
        String survival = "norlavio.survival.reason." + code;
        return language.method_4678(survival)
                ? class_2561.method_43471(survival)
                : class_2561.method_43470(code.replace('_', ' '));
    }

    public static void receive(PrinterNetwork.ViewEvent event) {
        class_310 mc = class_310.method_1551();
        PrinterNetwork.View incoming = event.view;
        bindReply(mc, incoming);
        if (ClientBridge.screen(mc) instanceof PrinterScreen screen
            && screen.view.pos().equals(incoming.pos())) {
            boolean saved = screen.savingSettings
                            && incoming.request().equals(screen.pendingSettings);
            boolean rebuild = saved
                              || screen.view.running() != incoming.running()
                              || screen.view.canEdit() != incoming.canEdit()
                              || !screen.view.job().equals(incoming.job());
            screen.view = incoming;
            if (saved) {
                screen.pendingSettings = null;
                screen.mode = incoming.mode();
                screen.x = null;
                screen.y = null;
                screen.z = null;
                screen.batch = null;
                screen.savingSettings = false;
            }
            if (rebuild) {
                screen.method_41843();
            }
            return;
        }
        if (incoming.open()) {
            ClientBridge.setScreen(mc, new PrinterScreen(incoming));
        }
    }

    private static void bindReply(class_310 mc, PrinterNetwork.View incoming) {
        PendingBind bind = pendingBind;
        if (bind == null || !incoming.request().equals(bind.id())) {
            return;
        }
        if (incoming.status().equals("checking")) {
            return;
        }
        pendingBind = null;
        if (incoming.status().equals("ready")
            && incoming.pos().equals(bind.pos())
            && PreviewClient.revision == bind.revision()
            && PreviewClient.hasPreview()) {
            PreviewClient.clear();
            if (mc.field_1724 != null) {
                ClientBridge.message(
                        mc.field_1724, text("bound", incoming.name()));
            }
        }
    }

    private void send(PrinterNetwork.Action action) {
        if (action == PrinterNetwork.Action.CONFIGURE && !validSpacing()) {
            return;
        }
        if (action == PrinterNetwork.Action.CONFIGURE) {
            if (savingSettings) {
                return;
            }
            savingSettings = true;
            pendingSettings = UUID.randomUUID();
            sentAt = System.nanoTime();
        }
        UUID source = MaterialClient.source();
        UUID request = action == PrinterNetwork.Action.CONFIGURE ? pendingSettings : EMPTY;
        if (action == PrinterNetwork.Action.BIND) {
            if (binding()) {
                return;
            }
            request = UUID.randomUUID();
            pendingBind = new PendingBind(request, view.pos(), PreviewClient.revision, System.nanoTime());
        }
        if (action == PrinterNetwork.Action.PAUSE
            || action == PrinterNetwork.Action.STOP) {
            if (pendingBind != null
                && pendingBind.pos().equals(view.pos())) {
                pendingBind = null;
            }
        }
        boolean sent = ClientPackets.sendToServer(new PrinterNetwork.Request(
                action,
                view.pos(),
                source == null ? EMPTY : source,
                PreviewClient.filename,
                PreviewClient.hasPreview() ? MaterialClient.draft() : BLANK,
                mode,
                action == PrinterNetwork.Action.CONFIGURE ? spacing() : view.spacing(),
                action == PrinterNetwork.Action.CONFIGURE
                        ? Integer.parseInt(batch.method_1882().trim())
                        : view.batchLimit(),
                request));
        if (action == PrinterNetwork.Action.BIND && !sent) {
            pendingBind = null;
        }
        if (action == PrinterNetwork.Action.CONFIGURE) {
            if (!sent) {
                savingSettings = false;
                pendingSettings = null;
            }
            method_41843();
        }
    }

    private class_2338 spacing() {
        return new class_2338(
                Integer.parseInt(x.method_1882().trim()),
                Integer.parseInt(y.method_1882().trim()),
                Integer.parseInt(z.method_1882().trim()));
    }

    private boolean validSpacing() {
        if (x == null || y == null || z == null || batch == null) {
            return false;
        }
        try {
            spacing();
            int n = Integer.parseInt(batch.method_1882().trim());
            return n >= 0 && n <= 9999;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private boolean editable() {
        return !savingSettings && view.canEdit() && !view.running()
               && view.job().equals(EMPTY);
    }

    private void uploadSelected() {
        if (!PreviewClient.hasPreview()
            || MaterialClient.checking() || MaterialClient.applying) {
            return;
        }
        if (MaterialClient.status.equals("idle")
            || MaterialClient.status.equals("stale")) {
            MaterialClient.refresh();
        }
    }

    private void updateControls() {
        if (configure != null) {
            configure.field_22763 = editable() && validSpacing();
        }
        if (bind != null) {
            bind.field_22763 = editable()
                    && !binding()
                    && PreviewClient.hasPreview()
                    && MaterialClient.source() != null
                    && MaterialClient.status.equals("ready")
                    && MaterialClient.snapshot != null
                    && !MaterialClient.snapshot.unavailable();
        }
        if (bind != null) {
            SendingClient.gate(bind);
        }
    }

    @Override
    protected void method_25426() {
        int left = this.field_22789 / 2 - 150;
        int top = Math.max(22, this.field_22790 / 2 - 108);
        boolean editable = editable();
        String draftX = x == null ? null : x.method_1882();
        String draftY = y == null ? null : y.method_1882();
        String draftZ = z == null ? null : z.method_1882();
        String draftBatch = batch == null ? null : batch.method_1882();
        this.method_37063(class_4185.method_46430(
                        text("mode." + mode.name().toLowerCase()),
                        b -> {
                            mode = PrinterBlockEntity.Mode.values()[
                                    (mode.ordinal() + 1) % PrinterBlockEntity.Mode.values().length];
                            b.method_25355(text("mode." + mode.name().toLowerCase()));
                        })
                .method_46434(left, top + 52, 150, 20)
                .method_46431()).field_22763 = editable;
        x = box(left, top + 93, view.spacing().method_10263());
        y = box(left + 103, top + 93, view.spacing().method_10264());
        z = box(left + 206, top + 93, view.spacing().method_10260());
        batch = box(left + 206, top + 52, view.batchLimit());
        batch.method_25355(text("batch_limit"));
        batch.method_47400(class_7919.method_47407(text("batch_hint")));
        if (draftBatch != null) batch.method_1852(draftBatch);
        if (draftX != null) x.method_1852(draftX);
        if (draftY != null) y.method_1852(draftY);
        if (draftZ != null) z.method_1852(draftZ);
        configure = button("configure", left, top + 119, 145,
                () -> send(PrinterNetwork.Action.CONFIGURE), editable);
        bind = button("bind", left + 155, top + 119, 145,
                () -> send(PrinterNetwork.Action.BIND), false);
        button("start", left, top + 145, 72,
                () -> send(PrinterNetwork.Action.START), view.canEdit());
        button("pause", left + 76, top + 145, 72,
                () -> send(PrinterNetwork.Action.PAUSE), view.canEdit());
        button("resume", left + 152, top + 145, 72,
                () -> send(PrinterNetwork.Action.RESUME), view.canEdit());
        button("stop", left + 228, top + 145, 72,
                () -> send(PrinterNetwork.Action.STOP), view.canEdit());
        button("done", left, top + 174, 145, this::method_25419, true);
        this.method_37063(WikiHelp.button(this, false, left + 155, top + 174, 145));
        uploadSelected();
        updateControls();
    }

    private class_342 box(int x, int y, int value) {
        class_342 box = new class_342(this.field_22793, x, y, 94, 20, class_2561.method_43473());
        box.method_1880(11);
        box.method_1852(Integer.toString(value));
        box.method_1888(editable());
        return this.method_37063(box);
    }

    private class_4185 button(String key, int x, int y, int w, Runnable action, boolean active) {
        IconButton.Icon icon = switch (key) {
            case "configure" -> IconButton.Icon.SAVE;
            case "bind" -> IconButton.Icon.BIND;
            case "start", "resume" -> IconButton.Icon.PLAY;
            case "pause" -> IconButton.Icon.PAUSE;
            case "stop" -> IconButton.Icon.STOP;
            default -> IconButton.Icon.DONE;
        };
        IconButton b = (IconButton) this.method_37063(IconButton.builder(
                icon, text(key), ignored -> action.run()).bounds(x, y, w, 20).build());
        b.field_22763 = active;
        return b;
    }

    @Override
    public void method_25393() {
        if (savingSettings && System.nanoTime() - sentAt > 30_000_000_000L) {
            savingSettings = false;
            pendingSettings = null;
            method_41843();
        }
        uploadSelected();
        updateControls();
        if (++refreshTicks >= 40) {
            refreshTicks = 0;
            send(PrinterNetwork.Action.REFRESH);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        ClientBridge.setScreen(this.field_22787, null);
    }

    public class_2960 powerSprite() {
        return class_2960.method_60656(view.powered()
                                             ? "block/redstone_torch"
                                             : "block/redstone_torch_off");
    }

    public int powerSpriteX() {
        int left = this.field_22789 / 2 - 150;
        return left + this.field_22793.method_27525(text("power_label")) + 6;
    }

    public int powerSpriteY() {
        return Math.max(22, this.field_22790 / 2 - 108) + 198;
    }

    @Override
    public class_2561 method_25435() {
        return this.field_22785.method_27661().method_27693(". ")
                .method_10852(text("power",
                        view.powered() ? text("on") : text("off")));
    }

    @Override
    public void method_25394(class_332 gui, int mx, int my, float delta) {
        super.method_25394(gui, mx, my, delta);
        int left = this.field_22789 / 2 - 150;
        int top = Math.max(22, this.field_22790 / 2 - 108);
        gui.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, top - 18, 0xFFFFFFFF);
        List<class_2561> details = List.of(
                text("owner", view.ownerName()),
                text("template", view.name().isEmpty() ? text("none") : class_2561.method_43470(view.name())),
                text("status", state(view.status())),
                text("target", view.target().method_23854()));
        for (int i = 0; i < details.size(); i++) {
            String line = details.get(i).getString();
            if (this.field_22793.method_1727(line) > 300) {
                line = this.field_22793.method_27523(line, 300 - this.field_22793.method_1727("...")) + "...";
            }
            gui.method_25303(this.field_22793, line, left, top + i * 13, i == 2 ? 0xFFE7F3CD : 0xFFDCE6CE);
        }
        gui.method_27535(this.field_22793, text("batch_limit"), left + 155, top + 58, 0xFFDCE6CE);
        gui.method_27535(this.field_22793, text(editable() && !validSpacing()
                                                        ? "invalid_spacing"
                                                        : "spacing"),
                left, top + 80, editable() && !validSpacing() ? 0xFFFF7777 : 0xFFDCE6CE);
        gui.method_27535(this.field_22793, text("power_label"), left, top + 202, 0xFFDCE6CE);
        gui.method_27535(this.field_22793,
                text("batch_progress", view.completed(),
                        view.batchLimit() == 0 ? "∞" : view.batchLimit()),
                left + 145, top + 202, 0xFFDCE6CE);
        class_1058 torch = ClientBridge.blockSprite(this.field_22787, powerSprite());
        gui.method_52709(class_10799.field_56883, torch,
                powerSpriteX(), powerSpriteY(), 16, 16);
        if (mx >= left && mx < powerSpriteX() + 16 && my >= powerSpriteY() && my < powerSpriteY() + 16) {
            gui.method_51438(this.field_22793, text("power",
                    view.powered() ? text("on") : text("off")), mx, my);
        }
        if (mx >= left && mx < left + 300) {
            for (int i = 0; i < details.size(); i++) {
                if (my >= top + i * 13 && my < top + i * 13 + this.field_22793.field_2035
                    && this.field_22793.method_27525(details.get(i)) > 300) {
                    gui.method_51438(this.field_22793, details.get(i), mx, my);
                }
            }
        }
    }

    private record PendingBind(UUID id, class_2338 pos, long revision, long sentAt) {}

    private static PendingBind pendingBind;

    private static boolean binding() {
        return pendingBind != null
            && System.nanoTime() - pendingBind.sentAt() < 60_000_000_000L;
    }
}
