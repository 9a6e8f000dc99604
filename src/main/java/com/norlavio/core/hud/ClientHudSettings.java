/*
 * Reads and writes the client HUD properties text, where the only key handled here is whether the
 * controls bar is shown. write copies the previously read properties first, so keys it does not
 * touch survive a save.
 */
package com.norlavio.core.hud;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Properties;

/** The client's HUD choices in {@code norlavio-client.properties}. */
public final class ClientHudSettings {
    private static final String CONTROLS_BAR = "controlsBar";

    private ClientHudSettings() {}

    public static Properties read(String text) {
        Properties properties = new Properties();
        if (text != null) {
            try {
                properties.load(new StringReader(text));
            } catch (IOException | IllegalArgumentException unreadable) {
                // Text that Properties cannot load, such as a malformed unicode escape, gives
                // empty properties, so defaults apply instead of an error.
                return new Properties();
            }
        }
        return properties;
    }

    public static boolean showControlsBar(Properties properties) {
        // Any value other than false, ignoring case and spaces, shows the bar; a missing key shows
        // it too.
        return !properties.getProperty(CONTROLS_BAR, "true").trim().toLowerCase(Locale.ROOT).equals("false");
    }

    public static String write(Properties loaded, Boolean controlsBar) {
        Properties out = new Properties();
        out.putAll(loaded);
        // A null choice keeps the loaded value, or leaves the key absent.
        if (controlsBar != null) out.setProperty(CONTROLS_BAR, Boolean.toString(controlsBar));
        StringWriter text = new StringWriter();
        try {
            out.store(text, "Simple Schematics client settings. controlsBar is true or false.");
        } catch (IOException impossible) {
            // StringWriter does not throw IOException; the wrap only satisfies the checked
            // signature of store.
            throw new UncheckedIOException(impossible);
        }
        return text.toString();
    }
}
