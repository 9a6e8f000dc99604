/*
 * Saves named copies of a schematic's placement preferences as name.nbt files in a folder beside
 * the preference file, reading and writing them through PlacementPreferences. Names are limited to
 * lower-case letters, digits, underscore and hyphen, at most 256 slots can be saved, and loading
 * rejects a slot whose fingerprint differs from the one given.
 */
package com.norlavio.neoforge.client;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** Named placement slots, kept in a folder beside the schematic's own preference file. */
final class PlacementSlots {
    private final Path root;

    PlacementSlots(final Path preferenceFile) {
        final String file = preferenceFile.getFileName().toString();
        // Drops the last four characters of the file name, so "abc.nbt" gets the sibling folder
        // "abc-slots"; the name must end in a four-character extension.
        root = preferenceFile.resolveSibling(file.substring(0, file.length() - 4) + "-slots");
    }

    private Path path(final String name) throws IOException {
        // The pattern keeps the name a single path part without separators or dots.
        if (!name.matches("[a-z0-9_-]{1,48}")) throw new IOException("Use 1 to 48 of a-z, 0-9, _ and - for the name.");
        Files.createDirectories(root);
        final Path p = root.resolve(name + ".nbt");
        if (Files.isSymbolicLink(p)) throw new IOException("The slot file is a link.");
        return p;
    }

    List<String> names() throws IOException {
        Files.createDirectories(root);
        try (Stream<Path> files = Files.list(root)) {
            // Lists only regular, non-link files whose names fit the slot pattern, sorted, with
            // the .nbt removed, at most 256.
            return files.filter(p -> !Files.isSymbolicLink(p) && Files.isRegularFile(p))
                    .map(p -> p.getFileName().toString()).filter(s -> s.matches("[a-z0-9_-]{1,48}\\.nbt"))
                    .map(s -> s.substring(0, s.length() - 4)).sorted().limit(256).toList();
        }
    }

    void save(final String name, final PlacementPreferences value, final boolean replace) throws IOException {
        final Path p = path(name);
        if (!replace && Files.exists(p)) throw new FileAlreadyExistsException(name);
        // The count is checked only when the slot is new, so an existing slot can still be
        // replaced when all 256 are used.
        if (!Files.exists(p) && names().size() >= 256) throw new IOException("At most 256 slots can be saved.");
        value.write(p);
    }

    PlacementPreferences load(final String name, final String fingerprint) throws IOException {
        final PlacementPreferences saved = PlacementPreferences.load(path(name));
        if (saved == null) throw new NoSuchFileException(name);
        // The fingerprint must match exactly; other mismatches surface as IOExceptions from
        // PlacementPreferences.load.
        if (!saved.fingerprint().equals(fingerprint)) throw new IOException("This slot was saved for another version of the file.");
        return saved;
    }
}
