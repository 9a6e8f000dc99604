/*
 * Screen for setting up a capture, with a name field, three point buttons, fluid and data-block
 * toggles, and save and done buttons. Point buttons hand control to CaptureClient.choose.
 * CaptureClient later calls point with the picked block and message with status codes. message
 * rebuilds the widgets when this screen is shown, so the busy state disables the controls while a
 * capture is working. Closing cancels a capture owned by this screen and returns to the parent
 * screen.
 */
package com.norlavio.neoforge.client;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

final class CaptureScreen extends class_437 {
    private final class_437 parent;
    /**
     * Package-visible so CaptureClient.render can outline the first and second points.
     */
    class_2338 first;
    class_2338 second;
    class_2338 origin;
    private String name = "";
    private String status = "hint";
    private boolean fluids = true;
    private boolean blockEntities;
    /**
     * True only while the status is "working".
     */
    private boolean busy;

    CaptureScreen(class_437 parent) {
        super(text("title"));
        this.parent = parent;
    }

    /**
     * All keys share the "norlavio.capture." prefix.
     */
    static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.capture." + key, args);
    }

    /**
     * Index 0 sets first, 1 sets second and any other value sets origin.
     */
    void point(int index, class_2338 pos) {
        switch (index) {
            case 0 -> first = pos.method_10062();
            case 1 -> second = pos.method_10062();
            default -> origin = pos.method_10062();
        }
        // Origin follows the first point until one is chosen. For example, picking point 1 at P
        // sets both first and origin to P; a later origin pick replaces it.
        if (origin == null) origin = first;
    }

    void message(String code) {
        status = code;
        busy = code.equals("working");
        // Widgets are rebuilt only when this screen is showing; otherwise only the status changes,
        // and the next init picks it up.
        if (field_22787.field_1755 == this) method_41843();
    }

    @Override
    protected void method_25426() {
        int left = field_22789 / 2 - 155;
        class_342 box = new class_342(field_22793, left, 34, 310, 20, text("name"));
        box.method_1880(48);
        box.method_47404(text("name"));
        box.method_1852(name);
        box.method_1863(v -> name = v);
        method_37063(box);
        box.method_1888(!busy);

        class_2338[] positions = {first, second, origin};
        for (int i = 0; i < 3; i++) {
            // Effectively final copy for the lambda; it is the index passed to point later.
            int index = i;
            class_2561 label = text("point" + (i + 1), positions[i] == null ? "?" : positions[i].method_23854());
            class_4185 button = method_37063(class_4185.method_46430(label,
                b -> CaptureClient.choose(this, index)).method_46434(left, 61 + i * 24, 310, 20).method_46431());
            button.field_22763 = !busy;
        }
        ((class_4185) method_37063(class_4185.method_46430(text("fluids",
            class_2561.method_43471(fluids ? "options.on" : "options.off")),
            b -> {
                fluids = !fluids;
                // Rebuild so the toggle label shows the new state.
                method_41843();
            }).method_46434(left, 135, 150, 20).method_46431())).field_22763 = !busy;
        class_4185 data = (class_4185) method_37063(class_4185.method_46430(text("data_blocks",
            class_2561.method_43471(blockEntities ? "options.on" : "options.off")),
            b -> {
                blockEntities = !blockEntities;
                method_41843();
            }).method_46434(left + 160, 135, 150, 20).method_46431());
        data.field_22763 = !busy;
        data.method_47400(class_7919.method_47407(text("data_hint")));
        ((class_4185) method_37063(class_4185.method_46430(text("save"),
            b -> {
                // Save needs a valid name and all three points; origin is normally set already
                // because point copies first into it.
                if (!CaptureFiles.valid(name) || first == null || second == null || origin == null) {
                    message("name_error");
                } else {
                    CaptureClient.start(this, name, first, second, origin, fluids, blockEntities);
                }
            }).method_46434(left, field_22790 - 28, 150, 20).method_46431()))
            .field_22763 = !busy && first != null && second != null;
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"),
            b -> method_25419()).method_46434(left + 160, field_22790 - 28, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 g, int x, int y, float tick) {
        method_25420(g);
        super.method_25394(g, x, y, tick);
        g.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFF);
        List<class_5481> lines = field_22793.method_1728(text(status), 310);
        // At most four wrapped lines of status, each 310 wide, are drawn.
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            g.method_35720(field_22793, lines.get(i), field_22789 / 2 - 155, 163 + i * 10, 0xFFDFA0);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Only clears CaptureClient's state if this screen is the one it holds.
        CaptureClient.cancel(this);
        field_22787.method_1507(parent);
    }
}
