/*
 * Client screen for one printer block: it shows the view the server sends and turns button presses
 * into PrinterNetwork requests. Views arrive through receive, which either updates the open screen
 * for the same position or opens a new one, and rebuilds widgets only when running state, edit
 * rights, job or a settings save changed. A settings save and a template bind are each tracked by
 * a random request id that the reply must echo. A save locks editing until its reply or a 30
 * second timeout, and a bind blocks further binds for 60 seconds, while tick polls the server with
 * a REFRESH every 40 ticks.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.network.PrinterNetwork;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.platform.client.ClientPackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class PrinterScreen extends PortScreen {
    /**
     * Sent as the request id when no reply is tracked and as the source when MaterialClient has
     * none, and compared with view.job() to tell whether a job is attached.
     */
    private static final UUID EMPTY = new UUID(0, 0);

    /**
     * Material draft sent in place of MaterialClient.draft() whenever no preview is loaded.
     */
    private static final MaterialNetwork.Draft BLANK =
            new MaterialNetwork.Draft(BlockPos.ZERO, 0, false, false, MaterialOptions.DEFAULT);

    /**
     * Latest server view, replaced on each matching receive.
     */
    private PrinterNetwork.View view;
    /**
     * Local choice from the mode button, sent with every request; it is reset to the server's mode
     * only after a settings save is confirmed.
     */
    private PrinterBlockEntity.Mode mode;
    private EditBox x;
    private EditBox y;
    private EditBox z;
    private EditBox batch;
    private Button configure;
    private Button bind;
    /**
     * Counts ticks toward the next REFRESH.
     */
    private int refreshTicks;
    /**
     * True from a CONFIGURE send until the matching reply or the timeout in tick; while set,
     * editable() is false.
     */
    private boolean savingSettings;

    /**
     * Request id of the outstanding settings save; a reply counts as confirmation only if its
     * request equals this.
     */
    private UUID pendingSettings;

    /**
     * nanoTime of the last settings save, used for the 30 second timeout.
     */
    private long sentAt;

    private PrinterScreen(PrinterNetwork.View view) {
        super(text("title"));
        this.view = view;
        this.mode = view.mode();
    }

    private static Component text(String key, Object... values) {
        return Component.translatable(
                "norlavio.printer." + key, values);
    }

    /**
     * Tries a printer state key first, then a survival reason key, and otherwise falls back to the
     * raw code with underscores turned into spaces, so "no_power" would show as "no power".
     */
    private static Component state(String code) {
        Language language = Language.getInstance();
        String printer = "norlavio.printer.state." + code;
        if (language.has(printer)) {
            return Component.translatable(printer);
        }
        String survival = "norlavio.survival.reason." + code;
        return language.has(survival)
                ? Component.translatable(survival)
                : Component.literal(code.replace('_', ' '));
    }

    /**
     * Handles each view from the server. bindReply runs first whatever screen is open, because the
     * pending bind is static and must be resolved even without this screen.
     */
    public static void receive(PrinterNetwork.ViewEvent event) {
        Minecraft mc = Minecraft.getInstance();
        PrinterNetwork.View incoming = event.view;
        bindReply(mc, incoming);
        if (ClientBridge.screen(mc) instanceof PrinterScreen screen
            && screen.view.pos().equals(incoming.pos())) {
            // The reply confirms the save only if a save is in flight and the reply echoes its
            // request id.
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
                // Dropping the edit boxes stops init from restoring the old draft text, so the
                // rebuilt boxes show the values the server accepted.
                screen.x = null;
                screen.y = null;
                screen.z = null;
                screen.batch = null;
                screen.savingSettings = false;
            }
            if (rebuild) {
                screen.rebuildWidgets();
            }
            return;
        }
        // Only views flagged open create a new screen; other views, for a closed screen or another
        // position, are dropped.
        if (incoming.open()) {
            ClientBridge.setScreen(mc, new PrinterScreen(incoming));
        }
    }

    /**
     * Resolves the outstanding bind once its reply arrives. A "checking" status keeps waiting and
     * any other status ends it, but only a "ready" reply for the same position, while the preview
     * revision is still the one bound and a preview exists, clears the preview and tells the
     * player.
     */
    private static void bindReply(Minecraft mc, PrinterNetwork.View incoming) {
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
            if (mc.player != null) {
                ClientBridge.message(
                        mc.player, text("bound", incoming.name()));
            }
        }
    }

    /**
     * Builds and sends one request. CONFIGURE needs valid fields and no save in flight, gets a
     * fresh request id and starts the timeout; BIND gets its own id unless a bind is still
     * pending; every other action sends EMPTY as its id.
     */
    private void send(PrinterNetwork.Action action) {
        // Checking validity first also keeps the parseInt calls below from throwing.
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
        // Pausing or stopping this printer abandons a bind pending for it, so a later reply does
        // not clear the preview.
        if (action == PrinterNetwork.Action.PAUSE
            || action == PrinterNetwork.Action.STOP) {
            if (pendingBind != null
                && pendingBind.pos().equals(view.pos())) {
                pendingBind = null;
            }
        }
        // Spacing and batch limit come from the edit boxes only for CONFIGURE; other actions echo
        // the server's current values.
        boolean sent = ClientPackets.sendToServer(new PrinterNetwork.Request(
                action,
                view.pos(),
                source == null ? EMPTY : source,
                PreviewClient.filename,
                PreviewClient.hasPreview() ? MaterialClient.draft() : BLANK,
                mode,
                action == PrinterNetwork.Action.CONFIGURE ? spacing() : view.spacing(),
                action == PrinterNetwork.Action.CONFIGURE
                        ? Integer.parseInt(batch.getValue().trim())
                        : view.batchLimit(),
                request));
        // A failed send must release the bind lock, or binding() would block binds for 60 seconds.
        if (action == PrinterNetwork.Action.BIND && !sent) {
            pendingBind = null;
        }
        // Rebuilding after CONFIGURE makes the boxes read-only while savingSettings is set, or
        // editable again if the send failed.
        if (action == PrinterNetwork.Action.CONFIGURE) {
            if (!sent) {
                savingSettings = false;
                pendingSettings = null;
            }
            rebuildWidgets();
        }
    }

    /**
     * Parses the three edit boxes and throws NumberFormatException on blank or out-of-range text,
     * so callers check validSpacing first.
     */
    private BlockPos spacing() {
        return new BlockPos(
                Integer.parseInt(x.getValue().trim()),
                Integer.parseInt(y.getValue().trim()),
                Integer.parseInt(z.getValue().trim()));
    }

    /**
     * False if the boxes are not built yet, any field fails to parse as an int, or the batch limit
     * lies outside 0 to 9999.
     */
    private boolean validSpacing() {
        if (x == null || y == null || z == null || batch == null) {
            return false;
        }
        try {
            spacing();
            int n = Integer.parseInt(batch.getValue().trim());
            return n >= 0 && n <= 9999;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Settings can be edited only with edit rights, while nothing runs, no job is attached and no
     * save is waiting.
     */
    private boolean editable() {
        return !savingSettings && view.canEdit() && !view.running()
               && view.job().equals(EMPTY);
    }

    /**
     * Asks MaterialClient to refresh when a preview is loaded, no check or apply is under way and
     * its status is idle or stale; called from init and every tick.
     */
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

    /**
     * Recomputes button states every tick, since they depend on client state that changes without
     * a rebuild.
     */
    private void updateControls() {
        if (configure != null) {
            configure.active = editable() && validSpacing();
        }
        if (bind != null) {
            bind.active = editable()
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
    protected void init() {
        // Centres a 300 pixel column; top is clamped to at least 22 so the title drawn 18 pixels
        // above stays on screen.
        int left = this.width / 2 - 150;
        int top = Math.max(22, this.height / 2 - 108);
        boolean editable = editable();
        // Keeps typed text across rebuilds; receive nulls the boxes when a save is confirmed, so
        // this copy is then skipped.
        String draftX = x == null ? null : x.getValue();
        String draftY = y == null ? null : y.getValue();
        String draftZ = z == null ? null : z.getValue();
        String draftBatch = batch == null ? null : batch.getValue();
        this.addRenderableWidget(Button.builder(
                        text("mode." + mode.name().toLowerCase()),
                        b -> {
                            // Cycles to the next mode by ordinal and wraps from the last back to
                            // the first.
                            mode = PrinterBlockEntity.Mode.values()[
                                    (mode.ordinal() + 1) % PrinterBlockEntity.Mode.values().length];
                            b.setMessage(text("mode." + mode.name().toLowerCase()));
                        })
                .bounds(left, top + 52, 150, 20)
                .build()).active = editable;
        x = box(left, top + 93, view.spacing().getX());
        y = box(left + 103, top + 93, view.spacing().getY());
        z = box(left + 206, top + 93, view.spacing().getZ());
        batch = box(left + 206, top + 52, view.batchLimit());
        batch.setMessage(text("batch_limit"));
        batch.setTooltip(Tooltip.create(text("batch_hint")));
        if (draftBatch != null) batch.setValue(draftBatch);
        if (draftX != null) x.setValue(draftX);
        if (draftY != null) y.setValue(draftY);
        if (draftZ != null) z.setValue(draftZ);
        configure = button("configure", left, top + 119, 145,
                () -> send(PrinterNetwork.Action.CONFIGURE), editable);
        // Starts disabled; updateControls enables it later in the same init call once every bind
        // condition holds.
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
        button("done", left, top + 174, 145, this::onClose, true);
        this.addRenderableWidget(WikiHelp.button(this, false, left + 155, top + 174, 145));
        uploadSelected();
        updateControls();
    }

    /**
     * Builds a numeric edit box; 11 characters fits the longest int text, "-2147483648", though 11
     * digits such as 99999999999 still overflow and so fail validSpacing.
     */
    private EditBox box(int x, int y, int value) {
        EditBox box = new EditBox(this.font, x, y, 94, 20, Component.empty());
        box.setMaxLength(11);
        box.setValue(Integer.toString(value));
        box.setEditable(editable());
        return this.addRenderableWidget(box);
    }

    /**
     * The icon is chosen by key, and any key not listed, such as "done", gets the DONE icon.
     */
    private Button button(String key, int x, int y, int w, Runnable action, boolean active) {
        IconButton.Icon icon = switch (key) {
            case "configure" -> IconButton.Icon.SAVE;
            case "bind" -> IconButton.Icon.BIND;
            case "start", "resume" -> IconButton.Icon.PLAY;
            case "pause" -> IconButton.Icon.PAUSE;
            case "stop" -> IconButton.Icon.STOP;
            default -> IconButton.Icon.DONE;
        };
        IconButton b = this.addRenderableWidget(IconButton.builder(
                icon, text(key), ignored -> action.run()).bounds(x, y, w, 20).build());
        b.active = active;
        return b;
    }

    @Override
    public void tick() {
        // 30_000_000_000 ns is 30 seconds; an unanswered save unlocks the form and rebuilds it.
        if (savingSettings && System.nanoTime() - sentAt > 30_000_000_000L) {
            savingSettings = false;
            pendingSettings = null;
            rebuildWidgets();
        }
        uploadSelected();
        updateControls();
        // Every 40th tick sends a REFRESH, which carries the server's own spacing and batch limit
        // and EMPTY as its request id.
        if (++refreshTicks >= 40) {
            refreshTicks = 0;
            send(PrinterNetwork.Action.REFRESH);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        ClientBridge.setScreen(this.minecraft, null);
    }

    public Identifier powerSprite() {
        return Identifier.withDefaultNamespace(view.powered()
                                             ? "block/redstone_torch"
                                             : "block/redstone_torch_off");
    }

    /**
     * Places the torch sprite 6 pixels after the end of the power label text.
     */
    public int powerSpriteX() {
        int left = this.width / 2 - 150;
        return left + this.font.width(text("power_label")) + 6;
    }

    public int powerSpriteY() {
        // Uses the same clamped top as init, so the 16 pixel sprite sits beside the power label
        // drawn at top + 202.
        return Math.max(22, this.height / 2 - 108) + 198;
    }

    @Override
    public Component getNarrationMessage() {
        return this.title.copy().append(". ")
                .append(text("power",
                        view.powered() ? text("on") : text("off")));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mx, int my, float delta) {
        super.extractRenderState(gui, mx, my, delta);
        int left = this.width / 2 - 150;
        int top = Math.max(22, this.height / 2 - 108);
        gui.centeredText(this.font, this.title, this.width / 2, top - 18, 0xFFFFFFFF);
        // Each detail line is cut to 300 pixels when drawn, and the hover check at the end shows
        // the full line as a tooltip.
        List<Component> details = List.of(
                text("owner", view.ownerName()),
                text("template", view.name().isEmpty() ? text("none") : Component.literal(view.name())),
                text("status", state(view.status())),
                text("target", view.target().toShortString()));
        for (int i = 0; i < details.size(); i++) {
            String line = details.get(i).getString();
            if (this.font.width(line) > 300) {
                // Cuts to 300 pixels minus the width of the ellipsis, so the appended "..." still
                // fits.
                line = this.font.plainSubstrByWidth(line, 300 - this.font.width("...")) + "...";
            }
            // Index 2 is the status line, drawn in its own colour.
            gui.text(this.font, line, left, top + i * 13, i == 2 ? 0xFFE7F3CD : 0xFFDCE6CE);
        }
        gui.text(this.font, text("batch_limit"), left + 155, top + 58, 0xFFDCE6CE);
        // The spacing label turns red with the invalid text only while the form is editable.
        gui.text(this.font, text(editable() && !validSpacing()
                                                        ? "invalid_spacing"
                                                        : "spacing"),
                left, top + 80, editable() && !validSpacing() ? 0xFFFF7777 : 0xFFDCE6CE);
        gui.text(this.font, text("power_label"), left, top + 202, 0xFFDCE6CE);
        // A batch limit of 0 is shown as the infinity sign.
        gui.text(this.font,
                text("batch_progress", view.completed(),
                        view.batchLimit() == 0 ? "∞" : view.batchLimit()),
                left + 145, top + 202, 0xFFDCE6CE);
        gui.blitSprite(RenderPipelines.GUI_TEXTURED, ClientBridge.blockSprite(this.minecraft, powerSprite()),
                powerSpriteX(), powerSpriteY(), 16, 16);
        // The hover area starts at the left edge, so it covers the power label as well as the
        // sprite.
        if (mx >= left && mx < powerSpriteX() + 16 && my >= powerSpriteY() && my < powerSpriteY() + 16) {
            gui.setTooltipForNextFrame(this.font, text("power",
                    view.powered() ? text("on") : text("off")), mx, my);
        }
        if (mx >= left && mx < left + 300) {
            for (int i = 0; i < details.size(); i++) {
                if (my >= top + i * 13 && my < top + i * 13 + this.font.lineHeight
                    && this.font.width(details.get(i)) > 300) {
                    gui.setTooltipForNextFrame(this.font, details.get(i), mx, my);
                }
            }
        }
    }

    /**
     * Outstanding bind: request id, printer position, preview revision at send time and the send
     * time for the 60 second limit.
     */
    private record PendingBind(UUID id, BlockPos pos, long revision, long sentAt) {}

    /**
     * Static so the bind outlives the screen, and replies are matched even after it closes or
     * reopens.
     */
    private static PendingBind pendingBind;

    /**
     * A pending bind blocks new binds for 60 seconds after sending; after that it stops blocking,
     * though bindReply can still match its reply.
     */
    private static boolean binding() {
        return pendingBind != null
            && System.nanoTime() - pendingBind.sentAt() < 60_000_000_000L;
    }
}
