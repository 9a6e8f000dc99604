/*
 * Button that draws a 16 px icon, a label, or both, centred in its bounds. The icon is either an
 * item stack or a GUI sprite. Buttons are made through `Builder`, and a message of "<" or ">"
 * makes an icon-only button whose tooltip and narration use translated previous/next text.
 * `visibleLabel` swaps some long translation keys for shorter "norlavio.ui." keys on the button
 * face, while tooltip and narration keep the full message. The public geometry methods share one
 * layout: the icon and label are centred as one block, with a 4 px gap between them.
 */
package com.norlavio.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class IconButton extends Button {
    public static final int ICON_SIZE = 16;
    public static final int TARGET_WIDTH = 24;
    /**
     * Default button size when `bounds` is not called.
     */
    public static final int TARGET_HEIGHT = 20;

    private final Icon icon;
    private final ItemStack itemIcon;
    /**
     * When true the label is neither measured nor drawn.
     */
    private final boolean iconOnly;
    /**
     * Cleared by `textOnly`; an icon is still drawn if `iconOnly` is set.
     */
    private final boolean decorated;

    private IconButton(Builder builder) {
        super(builder.x, builder.y, builder.width, builder.height,
                builder.message, builder.onPress, DEFAULT_NARRATION);
        this.icon = builder.icon;
        this.iconOnly = builder.iconOnly;
        this.decorated = builder.decorated;
        // Built once per button; sprite icons get an empty stack, which routes `extractContents`
        // to the sprite branch.
        this.itemIcon = icon.item == null ? ItemStack.EMPTY : new ItemStack(icon.item);
        setTooltip(Tooltip.create(actionLabel(builder.message)));
    }

    /**
     * Only the literal arrow labels are rewritten; every other message is its own tooltip and
     * narration text.
     */
    private static Component actionLabel(Component message) {
        if (message.getString().equals("<")) return Component.translatable("norlavio.library.previous");
        if (message.getString().equals(">")) return Component.translatable("norlavio.library.next");
        return message;
    }

    public static Builder builder(Icon icon, Component message, Button.OnPress onPress) {
        return new Builder(icon, message, onPress);
    }

    public boolean isIconOnly() { return iconOnly; }

    public boolean hasIcon() { return iconOnly || decorated; }

    public Component visibleLabel() {
        // Only translatable messages with a listed key get a short alias; literal text and other
        // keys are shown unchanged.
        String alias = getMessage().getContents() instanceof TranslatableContents content ? switch (content.getKey()) {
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
        } : null;
        // The alias becomes a "norlavio.ui." key, so each alias needs that translation.
        return alias == null ? getMessage() : Component.translatable("norlavio.ui." + alias);
    }

    public int labelWidth() {
        return iconOnly ? 0 : Minecraft.getInstance().font.width(visibleLabel());
    }

    public int contentWidth() {
        // A 40 px label with an icon gives 40 + 16 + 4 = 60; icon-only gives 16; `textOnly` gives
        // 40.
        return labelWidth() + (hasIcon() ? ICON_SIZE + (iconOnly ? 0 : 4) : 0);
    }

    private int contentX() {
        // With x 10, width 100 and content 60, content starts at 10 + 20 = 30; content wider than
        // the button gives a start left of x.
        return getX() + (getWidth() - contentWidth()) / 2;
    }

    public int iconX() { return contentX(); }

    public int iconY() {
        // In a 20 px button the icon sits 2 px below the top.
        return getY() + (getHeight() - ICON_SIZE) / 2;
    }

    public int iconWidth() { return hasIcon() ? ICON_SIZE : 0; }

    public int iconHeight() { return hasIcon() ? ICON_SIZE : 0; }

    /**
     * The label starts after the icon and a 4 px gap, matching the gap counted in `contentWidth`.
     */
    public int labelX() { return contentX() + (hasIcon() ? ICON_SIZE + 4 : 0); }

    public void tooltipContext(Component context) {
        // Adds a context line under the action text; a later `setMessage` rebuilds the tooltip
        // without it.
        setTooltip(Tooltip.create(actionLabel(getMessage()).copy().append("\n").append(context)));
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        // Keeps the tooltip in step with the new message, including the arrow rewrite.
        setTooltip(Tooltip.create(actionLabel(message)));
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        return wrapDefaultNarrationMessage(actionLabel(getMessage()));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractDefaultSprite(graphics);
        Font font = Minecraft.getInstance().font;
        if (hasIcon()) {
            // The dimming for inactive buttons applies only to sprite icons; item icons are drawn
            // untinted.
            float tint = active ? 1.0F : 0.45F;
            if (!itemIcon.isEmpty()) {
                graphics.item(itemIcon, iconX(), iconY());
            } else {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, icon.sprite, iconX(), iconY(),
                        ICON_SIZE, ICON_SIZE, ARGB.colorFromFloat(alpha, tint, tint, tint));
            }
        }
        if (!iconOnly) {
            // Vertically centred on the font line height, then shifted down 1 px.
            graphics.text(font, visibleLabel(), labelX(), getY() + (getHeight() - font.lineHeight) / 2 + 1, labelColor(this));
        }
    }

    static int labelColor(AbstractWidget widget) {
        // Alpha 1.0 gives 255; inactive widgets get grey instead of white.
        return ARGB.color(Mth.ceil(widget.getAlpha() * 255.0F), widget.active ? 0xffffff : 0xa0a0a0);
    }

    public static final class Builder {
        private final Icon icon;
        private final Component message;
        private final Button.OnPress onPress;
        private boolean iconOnly;
        private boolean decorated = true;
        private int x;
        private int y;
        private int width = TARGET_WIDTH;
        private int height = TARGET_HEIGHT;

        private Builder(Icon icon, Component message, Button.OnPress onPress) {
            this.icon = icon;
            this.message = message;
            this.onPress = onPress;
            // Arrow messages start icon-only, so callers need not call `iconOnly` for paging
            // buttons.
            this.iconOnly = message.getString().equals("<") || message.getString().equals(">");
        }

        public Builder textOnly() {
            this.decorated = false;
            return this;
        }

        public Builder iconOnly() {
            this.iconOnly = true;
            return this;
        }

        public Builder bounds(int x, int y, int slotWidth, int height) {
            // Width is never below 20 (`TARGET_HEIGHT`); a slot width of 10 becomes 20, while
            // height is taken as given.
            this.width = Math.max(TARGET_HEIGHT, slotWidth);
            this.height = height;
            this.x = x;
            this.y = y;
            return this;
        }

        public IconButton build() { return new IconButton(this); }
    }

    /**
     * Each constant sets exactly one of `item` or `sprite`; sprite paths are resolved in the
     * default namespace.
     */
    public enum Icon {
        BACK("spectator/scroll_left"), NEXT("spectator/scroll_right"), UP("server_list/move_up"),
        REFRESH(Items.COMPASS), FOLDER(Items.BOOKSHELF), WIKI(Items.BOOK), RULES(Items.WRITABLE_BOOK),
        MATERIALS(Items.BRICKS), BUILD(Items.IRON_PICKAXE), PLAY("world_list/join"),
        PAUSE(Items.CLOCK), STOP(Items.BARRIER), DONE("icon/checkmark"), CLEAR(Items.LAVA_BUCKET),
        UNDO(Items.RECOVERY_COMPASS), PARTIAL_UNDO(Items.RECOVERY_COMPASS), HISTORY(Items.CLOCK),
        COPY(Items.PAPER), SAVE(Items.KNOWLEDGE_BOOK), BIND(Items.LEAD),
        SETTINGS(Items.REPEATER), SEARCH(Items.SPYGLASS), SHOW(Items.ENDER_EYE), SLOTS(Items.IRON_CHESTPLATE),
        SWAP(Items.STONECUTTER), ENTITY(Items.ARMOR_STAND), RECOVERY(Items.BUNDLE), PASTE(Items.STRUCTURE_BLOCK),
        LAYOUT(Items.FILLED_MAP), EDIT(Items.NAME_TAG),
        CHEST(Items.CHEST), WARNING("world_list/warning_highlighted"),
        HELP("icon/info"), INCLUDE("icon/checkmark"), EXCLUDE("spectator/close");

        private final Item item;
        private final Identifier sprite;
        Icon(Item item) { this.item = item; this.sprite = null; }
        Icon(String sprite) { this.item = null; this.sprite = Identifier.withDefaultNamespace(sprite); }
    }
}
