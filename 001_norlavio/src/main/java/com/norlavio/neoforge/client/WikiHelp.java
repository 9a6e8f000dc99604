/*
 * Builds buttons that open a help page only after the player confirms the link. Every public
 * overload reaches linkButton, which picks the page, icon, label and a tooltip showing the
 * address.
 */
package com.norlavio.neoforge.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class WikiHelp {
  static final String HOME = "https://wiki.example";
  static final String RULES = HOME + "/rules/#first-rule";
  static final String PREVIEW = HOME + "/previewer/";

  private WikiHelp() {}

  static class_4185 button(class_437 parent, boolean rules, int x, int y, int width) {
    // The shorter overloads default to the decorated style.
    return button(parent, rules, x, y, width, true);
  }

  static class_4185 button(class_437 parent, boolean rules, int x, int y, int width, boolean decorated) {
    // The rules form opens the rules section with the help icon; otherwise the home page with the
    // wiki icon.
    var url = rules ? RULES : HOME;
    return linkButton(parent, url, rules ? IconButton.Icon.HELP : IconButton.Icon.WIKI,
        class_2561.method_43471(rules ? "norlavio.wiki.rules_help" : "norlavio.wiki.open"),
        class_2561.method_43469("norlavio.wiki.tooltip", url), x, y, width, decorated);
  }

  static class_4185 previewButton(class_437 parent, int x, int y, int width) {
    return previewButton(parent, x, y, width, true);
  }

  static class_4185 previewButton(class_437 parent, int x, int y, int width, boolean decorated) {
    return linkButton(parent, PREVIEW, IconButton.Icon.SHOW,
        class_2561.method_43471("norlavio.preview.open"),
        class_2561.method_43469("norlavio.preview.tooltip", PREVIEW), x, y, width, decorated);
  }

  private static class_4185 linkButton(class_437 parent, String url, IconButton.Icon icon,
      class_2561 label, class_2561 tooltip, int x, int y, int width, boolean decorated) {
    var builder = IconButton.builder(icon, label, button -> {
      var minecraft = class_310.method_1551();
      ClientBridge.setScreen(minecraft, ClientBridge.confirmLink(open -> {
        if (open) ClientBridge.openUri(url);
        // The parent screen is restored whichever answer is given; the page is opened only on
        // confirmation.
        ClientBridge.setScreen(minecraft, parent);
      }, url, true));
    });
    // Undecorated buttons draw their text only.
    if (!decorated) builder.textOnly();
    var button = builder.bounds(x, y, width, 20).build();
    button.tooltipContext(tooltip);
    return button;
  }
}
