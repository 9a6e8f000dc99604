/*
 * Keeps the controls-bar flag, read lazily from config/norlavio-client.properties and written back
 * on the IO pool. load reads at most 64 KiB from a regular, non-link file, passes null text to
 * ClientHudSettings.read on any failure, and keeps the parsed Properties so save can write them
 * back together with the new flag. save writes a temporary file in the same folder, then swaps it
 * in with AtomicFiles.replace.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.AtomicFiles;
import com.norlavio.core.hud.ClientHudSettings;
import com.norlavio.neoforge.NorlaVio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

/** Simple Schematics' client-local settings which may be changed from in-game UI. */
final class ClientSettings {
    /**
     * Lock for loaded and for each whole save sequence.
     */
    private static final Object WRITE = new Object();
    /**
     * Null until the first load; volatile so the IO thread running save sees the latest value.
     */
    private static volatile Boolean controlsBar;
    private static Properties loaded = new Properties();

    static boolean controlsBar() {
        if (controlsBar == null) {
            load();
        }
        return controlsBar;
    }

    static void controlsBar(boolean show) {
        if (controlsBar == null) {
            load();
        }
        // The flag is set before the save is queued, and save reads it when it runs, so quick
        // successive changes each write the newest value.
        controlsBar = show;
        Util.ioPool().execute(ClientSettings::save);
    }

    static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("norlavio-client.properties");
    }

    static synchronized void load() {
        Path path = file();
        String text = null;
        try {
            // A missing, linked, non-regular or oversized file leaves text null rather than
            // failing.
            if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= 65_536L) {
                text = Files.readString(path, StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException ex) {
            NorlaVio.LOGGER.warn("Could not read {}; using the default client settings", path, ex);
        }
        Properties read = ClientHudSettings.read(text);
        // loaded is replaced under WRITE so it never changes in the middle of a save.
        synchronized (WRITE) {
            loaded = read;
        }
        controlsBar = ClientHudSettings.showControlsBar(read);
    }

    private static void save() {
        synchronized (WRITE) {
            Path path = file();
            Path temporary = null;
            try {
                String text = ClientHudSettings.write(loaded, controlsBar);
                Files.createDirectories(path.getParent());
                // A symbolic link at the target is refused, so the link is left in place.
                if (Files.isSymbolicLink(path)) {
                    throw new IOException("Refusing to replace a symbolic link: " + path);
                }
                temporary = Files.createTempFile(path.getParent(), "norlavio-client-", ".tmp");
                Files.writeString(temporary, text, StandardCharsets.UTF_8);
                AtomicFiles.replace(temporary, path);
                // Cleared once moved, so the finally block does not delete the new file.
                temporary = null;
                // Parsed again from the written text, so loaded matches what is on disk.
                loaded = ClientHudSettings.read(text);
            } catch (IOException | RuntimeException ex) {
                NorlaVio.LOGGER.warn("Could not save {}", path, ex);
            } finally {
                if (temporary != null) {
                    try {
                        Files.deleteIfExists(temporary);
                    } catch (IOException ignored) {
                        // Best-effort cleanup of the temporary file.
                    }
                }
            }
        }
    }

    private ClientSettings() {
    }
}
