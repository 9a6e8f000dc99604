/*
 * Builds icon buttons that open external guide pages only after a link confirmation screen, then
 * return to the screen that made them.
 */
package com.norlavio.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class WikiHelp {
    /**
     * The rules and previewer addresses are both built on the home address.
     */
    static final String HOME = "https://guide.example", RULES = HOME + "/rules/#first-rule", PREVIEW = HOME + "/previewer/";
    private WikiHelp() {}
    /**
     * Defaults to a labeled button.
     */
    static Button button(Screen parent, boolean help, int x, int y, int width) { return button(parent, help, x, y, width, true); }
    static Button button(Screen parent, boolean help, int x, int y, int width, boolean labeled) {
        // `help` selects both the rules page with the help icon and its label; otherwise the home
        // page with the wiki icon is used.
        var url = help ? RULES : HOME;
        return linkButton(parent, url, help ? IconButton.Icon.HELP : IconButton.Icon.WIKI,
                Component.translatable(help ? "norlavio.wiki.rules_help" : "norlavio.wiki.open"),
                Component.translatable("norlavio.wiki.tooltip", url), x, y, width, labeled);
    }
    /** Opens the web previewer after a link confirmation. */
    static Button previewButton(Screen parent, int x, int y, int width) { return previewButton(parent, x, y, width, true); }
    static Button previewButton(Screen parent, int x, int y, int width, boolean labeled) {
        return linkButton(parent, PREVIEW, IconButton.Icon.SHOW,
                Component.translatable("norlavio.preview.open"),
                Component.translatable("norlavio.preview.tooltip", PREVIEW), x, y, width, labeled);
    }
    private static Button linkButton(Screen parent, String url, IconButton.Icon icon, Component label, Component tooltip,
            int x, int y, int width, boolean labeled) {
        var builder = IconButton.builder(icon, label, button -> {
            var minecraft = Minecraft.getInstance();
            // The confirmation screen replaces the current one. The link opens only if the player
            // accepts, and the parent is restored either way.
            ClientBridge.setScreen(minecraft, ClientBridge.confirmLink(open -> {
                if (open) ClientBridge.openUri(url);
                ClientBridge.setScreen(minecraft, parent);
            }, url, true));
        });
        if (!labeled) builder.textOnly();
        var button = builder.bounds(x, y, width, 20).build();
        // The tooltip names the target address.
        button.tooltipContext(tooltip);
        return button;
    }
}
