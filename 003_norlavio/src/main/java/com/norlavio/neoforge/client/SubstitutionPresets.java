/*
 * Saves and loads named maps from one identifier to another as small JSON files under
 * config/norlavio/presets in the given game directory. path() validates names and rejects symbolic
 * links before any read or write. save serialises with sorted keys, checks size and count limits,
 * writes a temporary file in the same directory and then moves it into place. load enforces the
 * same limits and turns any parse or shape error into IOException "invalid".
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

import net.minecraft.class_2960;

/** Client-local explicit substitution presets stored as JSON files. */
final class SubstitutionPresets {
    private final Path root;
    SubstitutionPresets(Path game) { root = game.resolve("config/norlavio/presets"); }
    private Path path(String name) throws IOException {
        // Allows 1 to 48 characters from lowercase letters, digits, '_' and '-', so a name can
        // never contain a separator or a dot.
        if (!name.matches("[a-z0-9_-]{1,48}")) throw new IOException("name");
        Files.createDirectories(root); Path p = root.resolve(name + ".json");
        if (Files.isSymbolicLink(p)) throw new IOException("path"); return p;
    }
    List<String> names() throws IOException {
        Files.createDirectories(root);
        try (Stream<Path> files = Files.list(root)) {
            // Skips links, directories and files not matching the name pattern, then keeps only
            // the first 256 names in sorted order.
            return files.filter(p -> !Files.isSymbolicLink(p) && Files.isRegularFile(p))
                    .map(p -> p.getFileName().toString()).filter(s -> s.matches("[a-z0-9_-]{1,48}\\.json"))
                    .map(s -> s.substring(0, s.length()-5)).sorted().limit(256).toList();
        }
    }
    void save(String name, Map<class_2960, class_2960> mappings, boolean replace)
            throws IOException {
        // Without replace, an existing preset is refused rather than overwritten.
        Path p = path(name); if (!replace && Files.exists(p)) throw new FileAlreadyExistsException(name);
        // The 256-preset cap applies only when creating a new file; replacing an existing one is
        // always allowed.
        if (!Files.exists(p) && names().size() >= 256) throw new IOException("limit");
        JsonObject o = new JsonObject(); o.addProperty("schema", 1); JsonObject m = new JsonObject();
        // Sorting keys makes the same mappings always serialise to the same text.
        mappings.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> m.addProperty(e.getKey().toString(), e.getValue().toString()));
        o.add("mappings", m);
        byte[] bytes = new GsonBuilder().setPrettyPrinting().create().toJson(o).getBytes(StandardCharsets.UTF_8);
        // Checked after serialising, since the byte limit depends on the encoded text; load
        // enforces the same two limits.
        if (bytes.length > 65_536 || mappings.size() > 1024) throw new IOException("limit");
        // Created beside the target so the final move stays within one directory.
        Path temp = Files.createTempFile(root, "preset-", ".tmp");
        try {
            Files.write(temp, bytes);
            if (replace) AtomicFiles.replace(temp, p); else Files.move(temp, p);
        } finally { Files.deleteIfExists(temp); }
    }
    Map<class_2960, class_2960> load(String name) throws IOException {
        // The size is checked before the file is read into memory.
        Path p = path(name); if (Files.size(p) > 65_536) throw new IOException("limit");
        try {
            JsonObject o = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            // A missing schema or mappings member raises a runtime exception, which the catch
            // turns into "invalid".
            if (o.get("schema").getAsInt() != 1) throw new IOException("schema");
            JsonObject m = o.getAsJsonObject("mappings"); if (m.size() > 1024) throw new IOException("limit");
            LinkedHashMap<class_2960, class_2960> result=new LinkedHashMap<>();
            m.entrySet().forEach(e -> result.put(new class_2960(e.getKey()),
                    new class_2960(e.getValue().getAsString())));
            return Map.copyOf(result);
        } catch (RuntimeException ex) { throw new IOException("invalid", ex); }
    }
}
