/*
 * Checks capture names and writes capture bytes as a .schem file in the schematic folder, never
 * replacing an existing file.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

final class CaptureFiles {
    /**
     * Names are 1 to 48 lowercase letters, digits, underscores or hyphens, and may not equal a
     * reserved device name such as con or com1.
     */
    static boolean valid(String name) {
        return name.matches("[a-z0-9_-]{1,48}") && !name.matches("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])");
    }

    /**
     * Rejects a bad name, empty data, or data over 4194304 bytes (4 MiB). Bytes go to a temporary
     * file in the same folder and are then moved into place. The move has no replace option, so it
     * also fails if the file appeared meanwhile. The finally block removes the temporary file when
     * the write or move fails.
     */
    static Path write(Path game, String name, byte[] bytes) throws IOException {
        if (!valid(name) || bytes.length == 0 || bytes.length > 4194304)
            throw new IOException("Invalid capture name or size");
        Path root = new SchematicRepository(game).root();
        Path file = root.resolve(name + ".schem");
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) throw new FileAlreadyExistsException(name + ".schem");
        Path temp = Files.createTempFile(root, "capture-", ".tmp");
        try { Files.write(temp, bytes); Files.move(temp, file); return file; }
        finally { Files.deleteIfExists(temp); }
    }
    private CaptureFiles() {}
}
