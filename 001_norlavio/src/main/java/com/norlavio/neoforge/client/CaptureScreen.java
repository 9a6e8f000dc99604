/*
 * A form for naming a capture, showing and re-picking its two corners and origin, toggling fluids
 * and block entities, and starting the save. CaptureClient writes picks back through point and
 * corners, and sends progress codes through message, which rebuilds the widgets so the busy state
 * applies to them. Until the player picks an origin explicitly, the origin follows the first
 * corner. Status codes and labels are translation keys under "norlavio.capture.".
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.CaptureAccess;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

final class CaptureScreen extends PortScreen {
    private final class_437 parent;
    class_2338 first;
    class_2338 second;
    class_2338 origin;
    /**
     * The typed name, kept here so rebuilding the widgets restores it.
     */
    private String name = "";
    /**
     * Suffix of a translation key; any code starting with "hint" is recomputed on each rebuild.
     */
    private String status = "hint";
    private boolean fluids = true;
    private boolean blockEntities;
    /**
     * True only while the status is "working"; it disables every input except Done and the bar
     * toggle.
     */
    private boolean busy;
    /**
     * Once set, corner changes no longer move the origin.
     */
    private boolean originChosen;

    CaptureScreen(class_437 parent) {
        super(text("title"));
        this.parent = parent;
    }

    static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.capture." + key, args);
    }

    void point(int index, class_2338 pos) {
        switch (index) {
            case 0 -> first = pos.method_10062();
            case 1 -> second = pos.method_10062();
            // Index 2, or any other value, sets the origin and fixes it.
            default -> {
                origin = pos.method_10062();
                originChosen = true;
            }
        }
        // Until an origin is chosen, it tracks the first corner, so picking corner 0 also moves
        // the origin.
        if (!originChosen) {
            origin = first;
        }
    }

    /** Sets the two corners by hand; the origin follows the first until chosen. */
    void corners(class_2338 min, class_2338 max) {
        first = min.method_10062();
        second = max.method_10062();
        if (!originChosen) {
            origin = first;
        }
    }

    void message(String code) {
        status = code;
        busy = code.equals("working");
        // Widgets are rebuilt only if this form is showing; otherwise the next init picks up the
        // new status and busy flag.
        if (ClientBridge.screen(field_22787) == this) {
            method_41843();
        }
    }

    @Override
    protected void method_25426() {
        // The hint is chosen in order: a missing corner gives hint or hint_everyone depending on
        // SendingClient.capture(), then an invalid box gives hint_bounds, then points out of range
        // give hint_far. Example: both corners set, box valid, origin too far away gives hint_far.
        if (status.startsWith("hint")) {
            status = first == null || second == null || CaptureClient.boxValid()
                    ? first == null || second == null || CaptureClient.inRange()
                            ? SendingClient.capture() == CaptureAccess.EVERYONE
                                    ? "hint_everyone"
                                    : "hint"
                            : "hint_far"
                    : "hint_bounds";
        }
        final int left = field_22789 / 2 - 155;
        final var name = this.method_37063(new class_342(field_22793, left, 34, 310, 20, text("name")));
        // Names are limited to 48 characters.
        name.method_1880(48);
        name.method_47404(text("name"));
        name.method_1852(this.name);
        name.method_1863(value -> this.name = value);
        name.method_1888(!busy);

        final class_2338[] picked = {first, second, origin};
        // Three buttons, for corner 1, corner 2 and origin, at y 61, 85 and 109; each shows its
        // coordinates or "?" and starts a pick for that index.
        for (int i = 0; i < 3; ++i) {
            final int index = i;
            final var label = text(
                    "point" + (i + 1), picked[i] == null ? "?" : picked[i].method_23854());
            final var point = this.method_37063(class_4185.method_46430(
                    label,
                    button -> CaptureClient.choose(this, index)).method_46434(left, 61 + i * 24, 310, 20).method_46431());
            point.field_22763 = !busy;
        }
        final var fluidButton = this.method_37063(class_4185.method_46430(
                        text("fluids", class_2561.method_43471(
                                fluids ? "options.on" : "options.off")),
                        button -> {
                            fluids = !fluids;
                            method_41843();
                        })
                .method_46434(left, 135, 100, 20)
                .method_46431());
        fluidButton.field_22763 = !busy;
        final var dataButton = this.method_37063(class_4185.method_46430(
                        text("data_blocks", class_2561.method_43471(
                                blockEntities ? "options.on" : "options.off")),
                        button -> {
                            blockEntities = !blockEntities;
                            method_41843();
                        })
                .method_46434(left + 105, 135, 100, 20)
                .method_46431());
        dataButton.field_22763 = !busy;
        dataButton.method_47400(class_7919.method_47407(text("data_hint")));

        final var save = this.method_37063(class_4185.method_46430(text("save"), button -> {
                    // A save needs a name CaptureFiles.valid accepts and all three points;
                    // otherwise the status becomes name_error.
                    if (!CaptureFiles.valid(this.name) || first == null || second == null || origin == null) {
                        message("name_error");
                    } else {
                        CaptureClient.start(
                                this, this.name, first, second, origin, fluids, blockEntities);
                    }
                })
                .method_46434(left, field_22790 - 28, 150, 20)
                .method_46431());
        // Save stays disabled until both corners exist, and while a capture is pending.
        save.field_22763 = !busy && first != null && second != null;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(left + 160, field_22790 - 28, 150, 20)
                .method_46431());
        // Toggles the controls bar setting.
        this.method_37063(class_4185.method_46430(barText(), button -> {
                    ClientSettings.controlsBar(!ClientSettings.controlsBar());
                    button.method_25355(barText());
                })
                .method_46436(class_7919.method_47407(class_2561.method_43471("norlavio.settings.controls_bar_hint")))
                .method_46434(left + 210, 135, 100, 20)
                .method_46431());
    }

    /** The controls bar toggle's label. */
    private static class_2561 barText() {
        return class_2561.method_43469(
                "norlavio.settings.controls_bar",
                class_2561.method_43471(ClientSettings.controlsBar() ? "options.on" : "options.off"));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25394(g, mouseX, mouseY, partialTick);
        g.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
        final List<class_5481> lines = field_22793.method_1728(text(status), 310);
        // At most four wrapped status lines are drawn, starting at y 163.
        for (int line = 0; line < Math.min(4, lines.size()); ++line) {
            g.method_35720(field_22793, lines.get(line), field_22789 / 2 - 155, 163 + line * 10, 0xFFFFDFA0);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Only a selection or request that belongs to this form is cleared before returning to the
        // parent.
        CaptureClient.cancel(this);
        ClientBridge.setScreen(field_22787, parent);
    }
}
