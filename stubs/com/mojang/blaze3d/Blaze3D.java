// Stand-in for Minecraft's Blaze3D (the game cannot be had here): nothing is opened; the links and folders asked
// for are recorded.
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Blaze3D {
    private static final List<String> OPENED = new ArrayList<>();

    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        OPENED.add(uri.toString());
    }

    public static void openPath(Path path) {
        OPENED.add(path.toUri().toString());
    }

    /** What was handed to the system to open, oldest first. */
    public static List<String> opened() {
        return OPENED;
    }
}
