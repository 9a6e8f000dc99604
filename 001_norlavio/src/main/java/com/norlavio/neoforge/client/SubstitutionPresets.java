/*
 * Saves and loads named block-substitution mappings as small JSON files under
 * config/norlavio/presets in the game directory. Names are checked and resolved by path, which
 * also creates the directory. Saving writes a sorted, schema-tagged object through a temporary
 * file, and loading parses and checks it back into an unmodifiable map.
 */
package com.norlavio.neoforge.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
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

import net.minecraft.class_2960;

final class SubstitutionPresets {
    private final Path root;

    SubstitutionPresets(Path game) {
        this.root = game.resolve("config/norlavio/presets");
    }

    private Path path(String name) throws IOException {
        // Allows lowercase letters, digits, underscore and dash, 1 to 48 characters, which keeps
        // the name from leaving the presets directory.
        if (!name.matches("[a-z0-9_-]{1,48}")) throw new IOException("name");
        Files.createDirectories(root);
        Path p = root.resolve(name + ".json");
        // A symbolic link at the target is rejected rather than followed.
        if (Files.isSymbolicLink(p)) throw new IOException("path");
        return p;
    }

    List<String> names() throws IOException {
        Files.createDirectories(root);
        try (Stream<Path> files = Files.list(root)) {
            // Lists at most 256 names, sorted, keeping only regular files whose names follow the
            // same rule with a .json suffix.
            return files.filter(p -> !Files.isSymbolicLink(p) && Files.isRegularFile(p))
                    .map(p -> p.getFileName().toString())
                    .filter(s -> s.matches("[a-z0-9_-]{1,48}\\.json"))
                    .map(s -> s.substring(0, s.length() - 5))
                    .sorted().limit(256).toList();
        }
    }

    void save(String name, Map<class_2960, class_2960> mappings, boolean replace) throws IOException {
        Path p = path(name);
        if (!replace && Files.exists(p)) throw new FileAlreadyExistsException(name);
        // The 256 limit applies only to new files; overwriting an existing preset is always
        // allowed.
        if (!Files.exists(p) && names().size() >= 256) throw new IOException("limit");
        JsonObject object = new JsonObject();
        object.addProperty("schema", 1);
        JsonObject entries = new JsonObject();
        mappings.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> entries.addProperty(e.getKey().toString(), e.getValue().toString()));
        object.add("mappings", entries);
        byte[] bytes = new GsonBuilder().setPrettyPrinting().create().toJson(object).getBytes(StandardCharsets.UTF_8);
        // Size limits are checked on the serialized bytes, before anything touches the disk.
        if (bytes.length > 65_536 || mappings.size() > 1_024) throw new IOException("limit");
        // The temporary file is created in the same directory so the move onto the target stays on
        // one file system.
        Path temp = Files.createTempFile(root, "preset-", ".tmp");
        try {
            Files.write(temp, bytes);
            if (replace) AtomicFiles.replace(temp, p);
            else Files.move(temp, p);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }

    Map<class_2960, class_2960> load(String name) throws IOException {
        Path p = path(name);
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (Files.size(p) > 65_536) throw new IOException("limit");
        try {
            JsonObject json = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            if (json.get("schema").getAsInt() != 1) throw new IOException("schema");
            JsonObject raw = json.getAsJsonObject("mappings");
            if (raw.size() > 1_024) throw new IOException("limit");
            LinkedHashMap<class_2960, class_2960> result = new LinkedHashMap<>();
            raw.entrySet().forEach(e -> result.put(class_2960.method_60654(e.getKey()),
                    class_2960.method_60654(((JsonElement) e.getValue()).getAsString())));
            // The returned map is unmodifiable and does not keep the file's entry order.
            return Map.copyOf(result);
        } catch (RuntimeException ex) {
            throw new IOException("invalid", ex);
        }
    }
}
