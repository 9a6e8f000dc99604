/*
 * Stores named block substitution presets as small JSON files under config/norlavio/presets in the
 * game directory. Names are limited to lowercase letters, digits, underscore and dash, up to 48
 * characters, which keeps every path a direct child of the presets folder. Saving writes sorted
 * mappings with a schema number to a temporary file and moves it into place, and loading checks
 * size, schema and entry count before parsing the identifiers. Size and count limits are the same
 * for save and load, so a saved preset stays loadable.
 */
package com.norlavio.neoforge.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlavio.core.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

final class SubstitutionPresets {
    private final Path root;

    SubstitutionPresets(final Path game) {
        root = game.resolve("config/norlavio/presets");
    }

    private Path path(final String name) throws IOException {
        // The pattern admits no dot or slash, so a name cannot leave the presets folder.
        if (!name.matches("[a-z0-9_-]{1,48}")) throw new IOException("name");
        Files.createDirectories(root);
        final Path p = root.resolve(name + ".json");
        // A symbolic link at the preset path is refused for both reading and writing.
        if (Files.isSymbolicLink(p)) throw new IOException("path");
        return p;
    }

    List<String> names() throws IOException {
        Files.createDirectories(root);
        try (Stream<Path> files = Files.list(root)) {
            // Lists only regular files whose names match the preset pattern, strips ".json", sorts
            // them and returns at most 256.
            return files.filter(p -> !Files.isSymbolicLink(p) && Files.isRegularFile(p))
                    .map(p -> p.getFileName().toString()).filter(s -> s.matches("[a-z0-9_-]{1,48}\\.json"))
                    .map(s -> s.substring(0, s.length() - 5)).sorted().limit(256).toList();
        }
    }

    void save(final String name, final Map<Identifier, Identifier> mappings, final boolean replace) throws IOException {
        final Path p = path(name);
        // Without replace, an existing preset is an error rather than being overwritten.
        if (!replace && Files.exists(p)) throw new FileAlreadyExistsException(name);
        // The 256 cap applies only to new presets; replacing an existing one never counts against
        // it.
        if (!Files.exists(p) && names().size() >= 256) throw new IOException("limit");
        final JsonObject object = new JsonObject();
        object.addProperty("schema", 1);
        final JsonObject entries = new JsonObject();
        // Keys are sorted so the same mappings always produce the same file content.
        mappings.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> entries.addProperty(e.getKey().toString(), e.getValue().toString()));
        object.add("mappings", entries);
        final byte[] bytes = new GsonBuilder().setPrettyPrinting().create().toJson(object).getBytes(StandardCharsets.UTF_8);
        // Checked after serializing, so the 64 KiB limit covers the pretty-printed text that load
        // will measure.
        if (bytes.length > 64 * 1024 || mappings.size() > 1_024) throw new IOException("limit");
        final Path temp = Files.createTempFile(root, "preset-", ".tmp");
        // The temporary file is created in the presets folder itself so the move stays on one file
        // system, and the finally block deletes it if the move did not happen.
        try {
            Files.write(temp, bytes);
            if (replace) AtomicFiles.replace(temp, p); else Files.move(temp, p);
        } finally { Files.deleteIfExists(temp); }
    }

    Map<Identifier, Identifier> load(final String name) throws IOException {
        final Path p = path(name);
        // Oversized files are refused before being read into memory.
        if (Files.size(p) > 64 * 1024) throw new IOException("limit");
        // Gson and identifier parse failures, and missing schema or mappings fields, are all
        // reported as one IOException "invalid".
        try {
            final JsonObject json = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            if (json.get("schema").getAsInt() != 1) throw new IOException("schema");
            final JsonObject raw = json.getAsJsonObject("mappings");
            if (raw.size() > 1_024) throw new IOException("limit");
            final var result = new LinkedHashMap<Identifier, Identifier>();
            raw.entrySet().forEach(e -> result.put(Identifier.parse(e.getKey()), Identifier.parse(e.getValue().getAsString())));
            // Returns an unmodifiable copy; Map.copyOf does not keep the file's entry order.
            return Map.copyOf(result);
        } catch (final RuntimeException ex) { throw new IOException("invalid", ex); }
    }
}
