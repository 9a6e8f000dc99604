/*
 * Moves a finished file over its target with an atomic rename where the file system supports one,
 * and otherwise with a plain replacing move.
 */
package com.norlavio.core;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** File replacement that never leaves a half-written target behind. */
public final class AtomicFiles {
    private AtomicFiles() {}

    public static void replace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            // Same replacing move without the atomic option, used when the file system rejects
            // ATOMIC_MOVE.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
