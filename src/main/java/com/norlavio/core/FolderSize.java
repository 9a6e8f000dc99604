/*
 * Adds the sizes of regular files up to maxDepth levels under a folder to a starting byte count,
 * and stops walking once the running total passes limit.
 */
package com.norlavio.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

/** Disk use of a folder tree, for storage budgets. */
public final class FolderSize {
    private FolderSize() {}

    public static long bytes(Path directory, int maxDepth, long extraBytes, long limit) throws IOException {
        long size = extraBytes;
        // A missing folder returns extraBytes unchanged.
        if (Files.exists(directory)) {
            try (Stream<Path> files = Files.walk(directory, maxDepth)) {
                Iterator<Path> iterator = files.filter(Files::isRegularFile).iterator();
                // The limit is checked before each file, so the result can exceed limit by up to
                // one file's size. Math.addExact throws ArithmeticException instead of wrapping
                // past Long.MAX_VALUE.
                while (iterator.hasNext() && size <= limit) {
                    size = Math.addExact(size, Files.size(iterator.next()));
                }
            }
        }
        return size;
    }
}
