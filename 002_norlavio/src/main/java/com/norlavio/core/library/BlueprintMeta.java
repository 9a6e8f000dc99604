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
    public static final BlueprintMeta EMPTY = new BlueprintMeta("", "", "", List.of(), Map.of());
    private static final int MAX_BYTES = 16_384;
    private static final String SIDECAR = ".meta.json";
    private static final int MAX_NAME = 128;
    private static final int MAX_DESCRIPTION = 400;
    private static final int MAX_ICON = 128;
    private static final int MAX_TAGS = 32;
    private static final int MAX_TAG = 32;
    private static final Pattern ICON = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    public BlueprintMeta {
        tags = List.copyOf(tags);
        extra = Map.copyOf(extra);
    }

    /** A sidecar as read: the details, or null with the reason they cannot be used. */
    public record Read(BlueprintMeta meta, String problem) {
        public boolean readable() {
            return meta != null;
        }
    }

    /** Details made from the edit fields, or null with the first problem found. */
    public record Draft(BlueprintMeta meta, String problem) {}

    /** The friendly name, else the file name. */
    public String displayName(String fileName) {
        return name.isBlank() ? fileName : name.strip();
    }

    /** The sidecar text: the known fields first, then the kept unknown keys. */
    public byte[] toBytes() {
        JsonObject root = new JsonObject();
        root.addProperty("name", name);
        root.addProperty("description", description);
        root.addProperty("icon", icon);
        JsonArray list = new JsonArray();
        tags.forEach(list::add);
        root.add("tags", list);
        new TreeMap<>(extra).forEach(root::add);
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads sidecar bytes; callers pass up to one byte past the limit, so more than 16384 bytes is
     * "too_large". Anything but a JSON object with string fields and a list of string tags is "malformed".
     */
    public static Read read(byte[] bytes) {
        if (bytes.length > MAX_BYTES) return new Read(null, "too_large");
        try {
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            var extra = new LinkedHashMap<String, JsonElement>();
            for (var entry : root.entrySet()) {
                if (!List.of("name", "description", "icon", "tags").contains(entry.getKey())) {
                    extra.put(entry.getKey(), entry.getValue());
                }
            }
            var tags = new ArrayList<String>();
            if (root.has("tags")) {
                for (JsonElement tag : root.getAsJsonArray("tags")) tags.add(text(tag));
            }
            return new Read(new BlueprintMeta(field(root, "name"), field(root, "description"), field(root, "icon"),
                    tags, extra), null);
        } catch (RuntimeException malformed) {
            return new Read(null, "malformed");
        }
    }

    /**
     * Checks the edit fields against {@code base}, whose unknown keys are kept. Tags are split at commas,
     * trimmed, lower-cased and kept once each, in order.
     */
    public static Draft draft(BlueprintMeta base, String name, String description, String icon, String tagsText) {
        String n = name.strip(), d = description.strip(), i = icon.strip();
        if (n.length() > MAX_NAME) return new Draft(null, "name_long");
        if (d.length() > MAX_DESCRIPTION) return new Draft(null, "description_long");
        if (i.length() > MAX_ICON || !i.isEmpty() && !iconShape(i)) return new Draft(null, "icon_shape");
        var tags = new LinkedHashSet<String>();
        for (String raw : tagsText.split(",")) {
            String tag = raw.strip().toLowerCase(Locale.ROOT);
            if (tag.isEmpty()) continue;
            if (tag.length() > MAX_TAG) return new Draft(null, "tag_long");
            tags.add(tag);
        }
        if (tags.size() > MAX_TAGS) return new Draft(null, "tags_many");
        return new Draft(new BlueprintMeta(n, d, i, List.copyOf(tags), base.extra()), null);
    }

    /** Whether {@code id} is shaped like an item id, {@code namespace:path} or a bare path. */
    public static boolean iconShape(String id) {
        return ICON.matcher(id).matches();
    }

    public static boolean isSidecar(String fileName) {
        return fileName.length() > SIDECAR.length() && fileName.endsWith(SIDECAR);
    }

    public static String sidecarName(String fileName) {
        return fileName + SIDECAR;
    }

    /** Whether a blank query, or the query found in the file name, friendly name, description or a tag, ignoring case. */
    public static boolean matches(String query, String fileName, BlueprintMeta details) {
        String q = query.strip().toLowerCase(Locale.ROOT);
        if (q.isEmpty() || fileName.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (details == null) return false;
        return details.name.toLowerCase(Locale.ROOT).contains(q)
                || details.description.toLowerCase(Locale.ROOT).contains(q)
                || details.tags.stream().anyMatch(tag -> tag.toLowerCase(Locale.ROOT).contains(q));
    }

    /** The tag after {@code current} in {@code tags}; null (all) after the last one. */
    public static String nextTag(List<String> tags, String current) {
        int next = current == null ? 0 : tags.indexOf(current) + 1;
        return next < tags.size() ? tags.get(next) : null;
    }

    /** Every tag the details carry, sorted; null details are skipped. */
    public static List<String> tagsPresent(List<BlueprintMeta> details) {
        var all = new TreeSet<String>();
        details.stream().filter(Objects::nonNull).forEach(d -> all.addAll(d.tags));
        return List.copyOf(all);
    }

    private static String field(JsonObject root, String key) {
        return root.has(key) ? text(root.get(key)) : "";
    }

    private static String text(JsonElement e) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("not a string");
        return e.getAsString();
    }
}
