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

    /** The settings in {@code text}; none when the text is missing or cannot be read. */
    public static Properties read(String text) {
        Properties properties = new Properties();
        if (text != null) {
            try {
                properties.load(new StringReader(text));
            } catch (IOException | IllegalArgumentException unreadable) {
                return new Properties();
            }
        }
        return properties;
    }

    /** Whether the controls bar shows; on unless the file says {@code false}. */
    public static boolean showControlsBar(Properties properties) {
        return !properties.getProperty(CONTROLS_BAR, "true").trim().toLowerCase(Locale.ROOT).equals("false");
    }

    /** The file text: the loaded settings, keys this version does not know included, with the new choice. */
    public static String write(Properties loaded, Boolean controlsBar) {
        Properties out = new Properties();
        out.putAll(loaded);
        if (controlsBar != null) out.setProperty(CONTROLS_BAR, Boolean.toString(controlsBar));
        StringWriter text = new StringWriter();
        try {
            out.store(text, "Simple Schematics client settings. controlsBar is true or false.");
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return text.toString();
    }
}
