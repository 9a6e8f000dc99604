/*
 * Blueprint details kept in a JSON sidecar next to the blueprint file. read parses bytes into a
 * record, and draft checks edited fields and builds a new record that carries over the unknown
 * keys. toBytes writes the record back out. Static helpers name sidecar files, search blueprints
 * by text, and step through or gather tags. Problems are reported as short code strings in Read
 * and Draft rather than as exceptions.
 */
package com.norlavio.core.library;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A blueprint's details, kept in a JSON sidecar beside its file: a friendly name, a description, an item icon
 * and tags. Keys this version does not know are kept in {@code extra} so a save does not lose them.
 */
public record BlueprintMeta(String name, String description, String icon, List<String> tags,
                            Map<String, JsonElement> extra) {
    /**
     * Every string is empty, so displayName returns the file name.
     */
    public static final BlueprintMeta EMPTY = new BlueprintMeta("", "", "", List.of(), Map.of());
    private static final int MAX_BYTES = 16_384;
    private static final String SIDECAR = ".meta.json";
    private static final int MAX_NAME = 128;
    private static final int MAX_DESCRIPTION = 400;
    private static final int MAX_ICON = 128;
    private static final int MAX_TAGS = 32;
    private static final int MAX_TAG = 32;
    /**
     * An optional lower-case namespace ending in a colon, then a lower-case path that may contain
     * slashes. For example, stone and mod:stone match, but Stone does not.
     */
    private static final Pattern ICON = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    public BlueprintMeta {
        tags = List.copyOf(tags);
        // The copies reject null elements, so a null tag or extra value throws
        // NullPointerException here.
        extra = Map.copyOf(extra);
    }

    /**
     * read sets exactly one of meta and problem.
     */
    public record Read(BlueprintMeta meta, String problem) {
        public boolean readable() {
            return meta != null;
        }
    }

    public record Draft(BlueprintMeta meta, String problem) {}

    public String displayName(String fileName) {
        // A name made only of spaces counts as missing; any other name is returned with its outer
        // spaces removed.
        return name.isBlank() ? fileName : name.strip();
    }

    public byte[] toBytes() {
        JsonObject root = new JsonObject();
        root.addProperty("name", name);
        root.addProperty("description", description);
        root.addProperty("icon", icon);
        JsonArray list = new JsonArray();
        tags.forEach(list::add);
        root.add("tags", list);
        // Known keys come first in a fixed order and unknown ones follow sorted by key, so the
        // output does not depend on map order.
        new TreeMap<>(extra).forEach(root::add);
        // HTML escaping is off, so characters such as < and = stay as typed.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root)
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Callers pass up to one byte past the limit, so more than 16384 bytes is "too_large". */
    public static Read read(byte[] bytes) {
        // The size is checked before the bytes are decoded, so an oversized sidecar is never
        // parsed.
        if (bytes.length > MAX_BYTES) return new Read(null, "too_large");
        try {
            // A top level that is not an object throws from getAsJsonObject, and like parse errors
            // this ends as malformed.
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            var extra = new LinkedHashMap<String, JsonElement>();
            for (var entry : root.entrySet()) {
                if (!List.of("name", "description", "icon", "tags").contains(entry.getKey())) {
                    extra.put(entry.getKey(), entry.getValue());
                }
            }
            var tags = new ArrayList<String>();
            if (root.has("tags")) {
                // A non-array tags value or a non-string tag throws, which is caught below. Unlike
                // in draft, tags read here keep their case and repeats.
                for (JsonElement tag : root.getAsJsonArray("tags")) tags.add(text(tag));
            }
            return new Read(new BlueprintMeta(field(root, "name"), field(root, "description"), field(root, "icon"),
                    tags, extra), null);
        } catch (RuntimeException malformed) {
            // Every runtime failure while parsing becomes the single code malformed.
            return new Read(null, "malformed");
        }
    }

    public static Draft draft(BlueprintMeta base, String name, String description, String icon, String tagsText) {
        // Fields are stripped before the length checks, so outer spaces never count against the
        // limits.
        String n = name.strip(), d = description.strip(), i = icon.strip();
        if (n.length() > MAX_NAME) return new Draft(null, "name_long");
        if (d.length() > MAX_DESCRIPTION) return new Draft(null, "description_long");
        // An empty icon passes; a non-empty icon must meet both the length limit and the ICON
        // pattern.
        if (i.length() > MAX_ICON || !i.isEmpty() && !iconShape(i)) return new Draft(null, "icon_shape");
        var tags = new LinkedHashSet<String>();
        // Tags are split on commas, trimmed and lower-cased, with empty entries skipped and
        // repeats collapsed in first-seen order. For example, "Farm, farm ,,Wheat" gives [farm,
        // wheat].
        for (String raw : tagsText.split(",")) {
            String tag = raw.strip().toLowerCase(Locale.ROOT);
            if (tag.isEmpty()) continue;
            if (tag.length() > MAX_TAG) return new Draft(null, "tag_long");
            tags.add(tag);
        }
        // The count is checked after repeats are removed, so 40 entries naming 32 distinct tags
        // pass.
        if (tags.size() > MAX_TAGS) return new Draft(null, "tags_many");
        // Unknown keys come from base, so an edit keeps them.
        return new Draft(new BlueprintMeta(n, d, i, List.copyOf(tags), base.extra()), null);
    }

    public static boolean iconShape(String id) {
        return ICON.matcher(id).matches();
    }

    public static boolean isSidecar(String fileName) {
        // At least one character must come before the suffix, so a name equal to .meta.json is not
        // a sidecar.
        return fileName.length() > SIDECAR.length() && fileName.endsWith(SIDECAR);
    }

    public static String sidecarName(String fileName) {
        return fileName + SIDECAR;
    }

    public static boolean matches(String query, String fileName, BlueprintMeta details) {
        String q = query.strip().toLowerCase(Locale.ROOT);
        // An empty query matches everything, and the file name is searched even when details is
        // null.
        if (q.isEmpty() || fileName.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (details == null) return false;
        // Name, description and tags are searched as lower-case substrings; the icon is not
        // searched.
        return details.name.toLowerCase(Locale.ROOT).contains(q)
                || details.description.toLowerCase(Locale.ROOT).contains(q)
                || details.tags.stream().anyMatch(tag -> tag.toLowerCase(Locale.ROOT).contains(q));
    }

    public static String nextTag(List<String> tags, String current) {
        // null gives the first tag and the last tag gives null. A tag not in the list also gives
        // the first, because indexOf returns -1.
        int next = current == null ? 0 : tags.indexOf(current) + 1;
        return next < tags.size() ? tags.get(next) : null;
    }

    public static List<String> tagsPresent(List<BlueprintMeta> details) {
        var all = new TreeSet<String>();
        // The TreeSet merges and sorts tags across all records and skips null entries.
        details.stream().filter(Objects::nonNull).forEach(d -> all.addAll(d.tags));
        return List.copyOf(all);
    }

    private static String field(JsonObject root, String key) {
        // A missing key reads as empty. A present non-string value throws, which read reports as
        // malformed.
        return root.has(key) ? text(root.get(key)) : "";
    }

    private static String text(JsonElement e) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("not a string");
        return e.getAsString();
    }
}
