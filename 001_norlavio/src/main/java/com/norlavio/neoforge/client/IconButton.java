/*
 * A button that draws either an item stack or a GUI sprite as its icon, optionally followed by a
 * text label, over the standard button background. Icon and label are centred as one block, so
 * contentWidth, contentX, iconX and labelX must agree on the same 16-pixel icon and 4-pixel gap.
 * Buttons are made only through Builder, which carries position, size and the icon-only and
 * decorated flags into the private constructor. The bare "<" and ">" messages are swapped for
 * translated previous/next text in tooltips and narration, while the face shows only the arrow
 * icon.
 */
package com.norlavio.neoforge.client;

import net.minecraft.class_10799;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_5250;
import net.minecraft.class_7919;
import net.minecraft.class_8666;
import net.minecraft.class_9848;

public final class IconButton extends class_4185 {
    public static final int ICON_SIZE = 16;
    public static final int TARGET_WIDTH = 24;
    public static final int TARGET_HEIGHT = 20;

    private final Icon icon;
    private final class_1799 itemIcon;
    private final boolean iconOnly;
    private final boolean decorated;

    public enum Icon {
        BACK("spectator/scroll_left"),
        NEXT("spectator/scroll_right"),
        UP("server_list/move_up"),
        REFRESH(class_1802.field_8251),
        FOLDER(class_1802.field_8536),
        WIKI(class_1802.field_8529),
        RULES(class_1802.field_8674),
        MATERIALS(class_1802.field_20390),
        BUILD(class_1802.field_8403),
        PLAY("world_list/join"),
        PAUSE(class_1802.field_8557),
        STOP(class_1802.field_8077),
        DONE("icon/checkmark"),
        CLEAR(class_1802.field_8187),
        UNDO(class_1802.field_38747),
        PARTIAL_UNDO(class_1802.field_38747),
        HISTORY(class_1802.field_8557),
        COPY(class_1802.field_8407),
        SAVE(class_1802.field_8361),
        BIND(class_1802.field_8719),
        SETTINGS(class_1802.field_8619),
        SEARCH(class_1802.field_27070),
        SHOW(class_1802.field_8449),
        SLOTS(class_1802.field_8523),
        SWAP(class_1802.field_16305),
        ENTITY(class_1802.field_8694),
        RECOVERY(class_1802.field_27023),
        PASTE(class_1802.field_8238),
        LAYOUT(class_1802.field_8204),
        EDIT(class_1802.field_8448),
        CHEST(class_1802.field_8106),
        WARNING("world_list/warning_highlighted"),
        HELP("icon/info"),
        INCLUDE("icon/checkmark"),
        EXCLUDE("spectator/close");

        private final class_1792 item;
        private final class_2960 sprite;

        /**
         * Item-based icons leave sprite null, and sprite-based icons leave item null; the render
         * method relies on exactly one of the two being set.
         */
        Icon(class_1792 item) {
            this.item = item;
            this.sprite = null;
        }

        Icon(String sprite) {
            this.item = null;
            this.sprite = class_2960.method_60656(sprite);
        }
    }

    private IconButton(Builder builder) {
        super(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress, field_40754);
        this.icon = builder.icon;
        this.iconOnly = builder.iconOnly;
        this.decorated = builder.decorated;
        // Sprite-based icons get the empty stack here, which is what makes the render method fall
        // back to drawing the sprite.
        this.itemIcon = icon.item == null ? class_1799.field_8037 : new class_1799(icon.item);
        method_47400(class_7919.method_47407(actionLabel(builder.message)));
    }

    private static class_2561 actionLabel(class_2561 message) {
        // Arrow-only messages would read as a bare symbol in the tooltip and narration, so they
        // are replaced by translated previous/next text; any other message passes through
        // unchanged.
        if (message.getString().equals("<")) return class_2561.method_43471("norlavio.library.previous");
        if (message.getString().equals(">")) return class_2561.method_43471("norlavio.library.next");
        return message;
    }

    public static Builder builder(Icon icon, class_2561 message, class_4185.class_4241 onPress) {
        return new Builder(icon, message, onPress);
    }

    public boolean isIconOnly() { return iconOnly; }
    public boolean hasIcon() { return iconOnly || decorated; }

    public class_2561 visibleLabel() {
        // The cast to Object is needed for the pattern match on the translatable contents. Known
        // keys map to shorter keys under "norlavio.ui.", for example "norlavio.history.undo_all"
        // becomes "norlavio.ui.undo_all"; literal text and unlisted keys fall through to the full
        // message.
        if ((Object) this.method_25369().method_10851() instanceof class_2588 translated) {
            var alias = switch (translated.method_11022()) {
            case "norlavio.paste.title" -> "paste_menu";
            case "norlavio.construction.title" -> "build_options";
            case "norlavio.library.undo" -> "undo";
            case "norlavio.printer.bind" -> "bind_schematic";
            case "norlavio.survival.copy_recovery" -> "copy_recovery";
            case "norlavio.history.undo_all" -> "undo_all";
            case "norlavio.history.undo_partial" -> "undo_unchanged";
            case "norlavio.history.show" -> "show_area";
            case "norlavio.history.copy" -> "copy_details";
            case "norlavio.material.substitutions" -> "swap_blocks";
            case "norlavio.material.slots" -> "protect_slots";
            case "norlavio.rules.copy_to_world" -> "copy_rule";
            case "norlavio.rules.new.block_cost" -> "block_rule";
            case "norlavio.material.mode.both" -> "sources_all";
            case "norlavio.material.mode.inventory" -> "sources_inventory";
            case "norlavio.material.mode.containers" -> "sources_containers";
            case "norlavio.material.missing_only" -> "missing";
            case "norlavio.material.all_items" -> "all_items";
            default -> null;
            };
            if (alias != null) return class_2561.method_43471("norlavio.ui." + alias);
        }
        return this.method_25369();
    }

    public int labelWidth() {
        // Icon-only buttons draw no text, so they report zero width even when the message is
        // non-empty.
        return iconOnly ? 0 : class_310.method_1551().field_1772.method_27525(visibleLabel());
    }

    public int contentWidth() {
        // The 4-pixel gap is added only when both icon and label are drawn: a 30-pixel label gives
        // 30 + 16 + 4 = 50 when decorated, 16 when icon-only, and 30 when text-only.
        return labelWidth() + (hasIcon() ? ICON_SIZE + (iconOnly ? 0 : 4) : 0);
    }

    /**
     * Centres the icon-plus-label block in the button: on a 100-wide button with 50 pixels of
     * content, drawing starts 25 pixels from the left edge.
     */
    private int contentX() { return method_46426() + (method_25368() - contentWidth()) / 2; }
    public int iconX() { return contentX(); }
    public int iconY() { return method_46427() + (method_25364() - ICON_SIZE) / 2; }
    public int iconWidth() { return hasIcon() ? ICON_SIZE : 0; }
    public int iconHeight() { return hasIcon() ? ICON_SIZE : 0; }
    /**
     * Uses the same 16 + 4 offset as contentWidth, so the label sits just after the icon and the
     * block stays centred.
     */
    public int labelX() { return contentX() + (hasIcon() ? ICON_SIZE + 4 : 0); }
    /**
     * Adds the given context as a second tooltip line under the action label; a later setMessage
     * call rebuilds the tooltip without it.
     */
    public void tooltipContext(class_2561 context) { method_47400(class_7919.method_47407(actionLabel(method_25369()).method_27661().method_27693("\n").method_10852(context))); }

    @Override
    public void method_25355(class_2561 message) {
        super.method_25355(message);
        method_47400(class_7919.method_47407(actionLabel(message)));
    }

    @Override
    protected class_5250 method_25360() {
        return method_32602(actionLabel(method_25369()));
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        background(g, method_46426(), method_46427(), method_25368(), method_25364(), this.field_22763, this.method_25367(), this.field_22765);
        class_327 font = class_310.method_1551().field_1772;
        if (hasIcon()) {
            // Inactive buttons dim sprite icons to 45% brightness; item icons are drawn without
            // this tint.
            float shade = this.field_22763 ? 1F : 0.45F;
            if (!itemIcon.method_7960()) g.method_51427(itemIcon, iconX(), iconY());
            else g.method_52707(class_10799.field_56883, icon.sprite, iconX(), iconY(), ICON_SIZE, ICON_SIZE, class_9848.method_61318(this.field_22765, shade, shade, shade));
        }
        // 9 is the font's line height
        if (!iconOnly) g.method_27535(font, visibleLabel(), labelX(), method_46427() + (method_25364() - 9) / 2 + 1, labelColor(this.field_22765, this.field_22763));
    }

    /**
     * Packs the widget alpha, scaled to 0–255, with full white for active buttons or the dimmer
     * 0xA0A0A0 for inactive ones; alpha 1.0 gives 255 and alpha 0.5 gives about 128.
     */
    static int labelColor(float alpha, boolean active) {
        return class_9848.method_61330(class_3532.method_15386(alpha * 255.0F), active ? 0xFFFFFF : 0xA0A0A0);
    }

    /**
     * Three background sprites, picked by the active and hovered state.
     */
    private static final class_8666 BUTTON = new class_8666(class_2960.method_60656("widget/button"), class_2960.method_60656("widget/button_disabled"), class_2960.method_60656("widget/button_highlighted"));

    /**
     * Static and package-visible so other widgets can draw the same background at any rectangle
     * and alpha.
     */
    static void background(class_332 g, int x, int y, int width, int height, boolean active, boolean hovered, float alpha) {
        g.method_52707(class_10799.field_56883, BUTTON.method_52729(active, hovered), x, y, width, height, class_9848.method_61317(alpha));
    }

    /**
     * Defaults to a 24 by 20 button at 0,0 with a decorated icon; callers normally call bounds
     * before build.
     */
    public static final class Builder {
        private final Icon icon;
        private final class_2561 message;
        private final class_4185.class_4241 onPress;
        private boolean iconOnly;
        private boolean decorated = true;
        private int x;
        private int y;
        private int width = TARGET_WIDTH;
        private int height = TARGET_HEIGHT;

        private Builder(Icon icon, class_2561 message, class_4185.class_4241 onPress) {
            this.icon = icon;
            this.message = message;
            this.onPress = onPress;
            // Arrow-only messages ("<" or ">") start as icon-only, so pager buttons need no
            // explicit iconOnly call.
            this.iconOnly = message.getString().equals("<") || message.getString().equals(">");
        }

        /**
         * Hides the icon only while iconOnly is false, because hasIcon is true if either flag is
         * set.
         */
        public Builder textOnly() {
            decorated = false;
            return this;
        }

        public Builder iconOnly() {
            iconOnly = true;
            return this;
        }

        /**
         * Width is raised to at least 20, so a slot of 12 still gives a 20-wide button; height is
         * used as given.
         */
        public Builder bounds(int x, int y, int slotWidth, int height) {
            this.width = Math.max(20, slotWidth);
            this.height = height;
            this.x = x;
            this.y = y;
            return this;
        }

        public IconButton build() {
            return new IconButton(this);
        }
    }
}
