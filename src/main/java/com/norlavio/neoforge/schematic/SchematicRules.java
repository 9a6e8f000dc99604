/*
 * Loads JSON schematic rules from two sources, world rules and datapack files, and checks each
 * one. It decides which rule owns each "kind id" target and publishes the result as one immutable
 * snapshot that the static lookups read without locking. apply and setWorld each replace one
 * source while holding the class lock, then call rebuild, then notify listeners after the lock is
 * released. World rules win over datapack rules for the same target. Two rules from the same
 * source that claim one target cancel each other. revision and fingerprint hash the JSON of the
 * rules that own targets, so callers can tell when the effective rules change.
 */
package com.norlavio.neoforge.schematic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norlavio.neoforge.NorlaVio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The rule language for declarative preservation and reconstruction. */
public final class SchematicRules {
    /**
     * Loader reads every JSON file under this resource path through FileToIdConverter.json.
     */
    public static final String DIRECTORY = "norlavio/rules";
    /**
     * MAX_FIELDS caps settings, contents, ignore_when_comparing and links. MAX_COSTS caps both the
     * id list of a rule and its cost entries. MAX_COUNT caps each cost count.
     */
    public static final int MAX_FIELDS = 256, MAX_COSTS = 64, MAX_COUNT = 4096;
    /**
     * These names are rejected in field lists and as link keys, so a rule can never list them.
     */
    private static final Set<String> META = Set.of("id", "x", "y", "z");
    /**
     * Top-level keys outside this set make parse fail with "unknown field".
     */
    private static final Set<String> TOP = Set.of(
            "block_entity", "block", "entity", "settings", "contents",
            "ignore_when_comparing", "cost", "links");
    public enum Link { REMAP, CLEAR, REMAP_OR_CLEAR }
    /**
     * parse rejects any key found in both settings and contents. derived comes from
     * ignore_when_comparing.
     */
    public record Data(Set<String> settings, Set<String> contents, Set<String> derived) {}
    /**
     * count is between 1 and MAX_COUNT. When the rule gives no remainder, it is stored as
     * Items.AIR.
     */
    public record Cost(Item item, int count, Item remainder) {}
    public record EntityRule(Data data, Map<String, Link> links, List<Cost> cost) {}
    /**
     * The published snapshot. byTarget maps each active "kind id" target to the compact JSON text
     * of the rule that owns it, and fingerprint reads this map.
     */
    private record Rules(Map<Identifier, Data> blockData, Map<Identifier, List<Cost>> blocks,
            Map<Identifier, EntityRule> entities, String revision, List<Entry> entries,
            Map<String, String> byTarget) {}
    /**
     * Snapshot in place before the first rebuild and after clear.
     */
    private static final Rules EMPTY = new Rules(Map.of(), Map.of(), Map.of(), "", List.of(), Map.of());
    /**
     * volatile so that lock-free readers see a fully built snapshot. rebuild and clear replace it
     * only while holding the class lock.
     */
    private static volatile Rules current = EMPTY;
    /**
     * The raw rule sources. Both are guarded by the class lock and replaced as a whole, never
     * changed in place.
     */
    private static Map<Identifier, JsonElement> datapack = Map.of();
    private static Map<String, JsonElement> world = Map.of();
    /**
     * Copy-on-write lets changed iterate while other threads register or remove listeners.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    public enum Source { WORLD, DATAPACK }
    public enum Status { ACTIVE, OVERRIDDEN, CONFLICT, INVALID, UNUSED, PARTIAL }
    public record Target(String id, Status status) {}
    /**
     * One report row per rule file. ids holds the names as written in the file, and json is the
     * pretty-printed source.
     */
    public record Entry(Source source, String name, String json, String kind, List<String> ids,
            Status status, String message, List<Target> targets) {
        /**
         * Defensive copies, so a record's lists cannot change after it is built.
         */
        public Entry { ids = List.copyOf(ids); targets = List.copyOf(targets); }
        public Entry(Source source, String name, String json, String kind, List<String> ids,
                Status status, String message) { this(source, name, json, kind, ids, status, message, List.of()); }
    }

    private SchematicRules() {}

    /**
     * Returns null when the type has no registry key or no active block_entity rule targets it.
     */
    public static Data blockData(BlockEntityType<?> type) {
        Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        return id == null ? null : current.blockData().get(id);
    }

    /**
     * Returns an empty set rather than null when the id does not parse or no rule applies.
     */
    public static Set<String> derived(String blockEntityId) {
        Identifier id = Identifier.tryParse(blockEntityId);
        Data rule = id == null ? null : current.blockData().get(id);
        return rule == null ? Set.of() : rule.derived();
    }

    /**
     * Returns null when no active block rule exists. When one exists, the list is the rule's
     * non-empty cost list.
     */
    public static List<Cost> blockCost(Block block) {
        return current.blocks().get(BuiltInRegistries.BLOCK.getKey(block));
    }

    public static EntityRule entity(EntityType<?> type) {
        return current.entities().get(BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    public static Map<String, Link> links(EntityType<?> type) {
        EntityRule rule = entity(type);
        return rule == null ? Map.of() : rule.links();
    }

    /**
     * The hash changes whenever the owning JSON of any active target changes. It is empty when no
     * target is active.
     */
    public static String revision() { return current.revision(); }
    public static List<Entry> entries() { return current.entries(); }
    /**
     * These strings match the "kind id" keys that rebuild builds, so they can be passed to
     * fingerprint.
     */
    public static String blockTarget(Block block) {
        return "block " + BuiltInRegistries.BLOCK.getKey(block);
    }
    public static String blockEntityTarget(BlockEntityType<?> type) {
        return "block_entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
    }
    public static String entityTarget(EntityType<?> type) {
        return "entity " + BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }
    /**
     * Sorting through a TreeSet makes the result independent of input order and duplicates.
     * Targets without an active rule add nothing. For a single active target "block
     * minecraft:stone", the hashed text is that target, "=", the rule's compact JSON and a
     * newline.
     */
    public static String fingerprint(Collection<String> targets) {
        Map<String, String> byTarget = current.byTarget();
        StringBuilder text = new StringBuilder();
        for (String target : new TreeSet<>(targets)) {
            String json = byTarget.get(target);
            if (json != null) text.append(target).append('=').append(json).append('\n');
        }
        return text.isEmpty() ? "" : sha256(text.toString());
    }

    /**
     * Returns a sorted copy taken under the lock, so callers never hold the live map.
     */
    public static Map<String, JsonElement> world() {
        synchronized (SchematicRules.class) {
            return new TreeMap<>(world);
        }
    }

    /**
     * Runs the same validation as a load but installs nothing. Returns null when the rule is
     * valid, otherwise the first error message.
     */
    public static String check(JsonElement json) {
        try { parse(json); return null; } catch (IllegalArgumentException ex) { return ex.getMessage(); }
    }

    /**
     * Accepts 1 to 64 characters drawn from lowercase letters, digits, underscore, dot and hyphen.
     */
    public static boolean validName(String name) {
        return name != null && name.matches("[a-z0-9_.-]{1,64}");
    }

    /**
     * The returned Runnable unregisters this listener.
     */
    public static Runnable listen(Runnable listener) {
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    /**
     * Listeners run outside the synchronized block, so they can call back into this class without
     * holding the lock. Returns the invalid-rule and conflict messages.
     */
    public static List<String> apply(Map<Identifier, JsonElement> files) {
        List<String> errors;
        synchronized (SchematicRules.class) {
            datapack = new TreeMap<>(files);
            errors = rebuild();
        }
        changed();
        return errors;
    }

    public static List<String> setWorld(Map<String, JsonElement> rules) {
        List<String> errors;
        synchronized (SchematicRules.class) {
            world = new TreeMap<>(rules);
            errors = rebuild();
        }
        changed();
        return errors;
    }

    public static void clearWorld() { setWorld(Map.of()); }
    /**
     * Resets both sources and the snapshot directly, without rebuild and without notifying
     * listeners.
     */
    public static void clear() {
        synchronized (SchematicRules.class) {
            datapack = Map.of(); world = Map.of(); current = EMPTY;
        }
    }

    private static void changed() {
        // A failing listener is logged and does not stop the remaining listeners from running.
        for (Runnable listener : LISTENERS) {
            try { listener.run(); }
            catch (RuntimeException ex) {
                NorlaVio.LOGGER.error("Simple Schematics rule listener failed", ex);
            }
        }
    }

    private record Raw(Source source, String name, JsonElement json) {}
    private static String label(Raw raw) {
        return (raw.source() == Source.WORLD ? "world rule " : "") + raw.name();
    }

    /**
     * Callers must hold the class lock, because this reads both source maps and replaces current.
     */
    private static List<String> rebuild() {
        List<Raw> raws = new ArrayList<>();
        // World rules are added first, so in the entries list they come before datapack rules.
        world.forEach((name, json) -> raws.add(new Raw(Source.WORLD, name, json)));
        datapack.forEach((name, json) -> raws.add(new Raw(Source.DATAPACK, name.toString(), json)));
        List<String> errors = new ArrayList<>();
        Map<Raw, Parsed> parsed = new LinkedHashMap<>();
        Map<Raw, Status> status = new HashMap<>();
        Map<Raw, String> message = new HashMap<>();
        for (Raw raw : raws) {
            try {
                Parsed p = parse(raw.json());
                parsed.put(raw, p);
                // A valid rule that names no installed id stays in parsed but has no targets, so
                // it owns nothing.
                if (p.ids().isEmpty()) {
                    status.put(raw, Status.UNUSED);
                    message.put(raw, "None of the named ids are installed.");
                }
            } catch (IllegalArgumentException ex) {
                status.put(raw, Status.INVALID);
                message.put(raw, ex.getMessage());
                errors.add(label(raw) + ": " + ex.getMessage());
            }
        }
        Map<String, Raw> owners = new HashMap<>();
        Set<String> conflicted = new HashSet<>();
        // WORLD is scanned before DATAPACK, so putIfAbsent gives each target to the first world
        // claimant. A later datapack claim is marked OVERRIDDEN, while a second claim from the
        // same source marks both rules CONFLICT.
        for (Source source : Source.values()) {
            for (Map.Entry<Raw, Parsed> e : parsed.entrySet()) {
                Raw raw = e.getKey();
                if (raw.source() != source) continue;
                for (String target : e.getValue().targets()) {
                    Raw previous = owners.putIfAbsent(target, raw);
                    if (previous == null) continue;
                    // The target stays in owners but goes into conflicted, so rebuild installs
                    // neither rule for it.
                    if (previous.source() == source) {
                        conflicted.add(target);
                        status.put(raw, Status.CONFLICT);
                        status.put(previous, Status.CONFLICT);
                        message.put(raw, target + " is also set by " + label(previous)
                                + ". Neither rule applies.");
                        message.putIfAbsent(previous, target + " is also set by " + label(raw)
                                + ". Neither rule applies.");
                        errors.add(label(raw) + ": " + target + " is also set by "
                                + label(previous) + "; neither rule applies");
                    } else if (!status.containsKey(raw)) {
                        status.put(raw, Status.OVERRIDDEN);
                        message.put(raw, target + " is overridden by world rule " + previous.name() + ".");
                    }
                }
            }
        }
        Map<Identifier, Data> blockData = new HashMap<>();
        Map<Identifier, List<Cost>> blocks = new HashMap<>();
        Map<Identifier, EntityRule> entities = new HashMap<>();
        TreeMap<String, String> digest = new TreeMap<>();
        owners.forEach((target, owner) -> {
            // Conflicted targets are skipped, so lookups return nothing for them.
            if (conflicted.contains(target)) return;
            Parsed ownerParsed = parsed.get(owner);
            // The id is the text after the first space of "kind id".
            Identifier id = Identifier.tryParse(target.substring(target.indexOf(' ') + 1));
            switch (ownerParsed.kind()) {
                case "block_entity" -> blockData.put(id, ownerParsed.data());
                case "block" -> blocks.put(id, ownerParsed.cost());
                // The default branch covers entity, the only remaining kind after parse.
                default -> entities.put(id, new EntityRule(ownerParsed.data(), ownerParsed.links(), ownerParsed.cost()));
            }
            // digest is a TreeMap, so the revision string does not depend on hash-map order.
            digest.put(target, owner.json().toString());
        });
        errors.forEach(error -> NorlaVio.LOGGER.error("Skipped Simple Schematics rule {}", error));
        Gson pretty = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        List<Entry> entries = new ArrayList<>();
        for (Raw raw : raws) {
            Parsed p = parsed.get(raw);
            List<Target> outcomes = new ArrayList<>();
            // Rules that failed to parse have no Parsed value and report no per-id outcomes.
            if (p != null) for (String id : p.named()) {
                // Targets are keyed by the parsed id, so "stone" matches "minecraft:stone"
                String target = p.kind() + " " + Identifier.tryParse(id);
                // Ids that are not installed are absent from targets and report UNUSED. Otherwise
                // the target is CONFLICT, or ACTIVE when this rule owns it, or OVERRIDDEN.
                Status outcome = !p.targets().contains(target) ? Status.UNUSED
                        : conflicted.contains(target) ? Status.CONFLICT
                        : owners.get(target) == raw ? Status.ACTIVE : Status.OVERRIDDEN;
                outcomes.add(new Target(id, outcome));
            }
            List<Status> distinct = outcomes.stream().map(Target::status).distinct().toList();
            // Mixed outcomes give PARTIAL. For example, an installed stone that is active plus an
            // absent id gives ACTIVE and UNUSED, so PARTIAL. A rule with no outcomes, such as an
            // invalid one or one with an empty id list, falls back to its recorded status, and to
            // ACTIVE when none was recorded.
            Status summary = distinct.size() > 1 ? Status.PARTIAL
                    : distinct.size() == 1 ? distinct.get(0) : status.getOrDefault(raw, Status.ACTIVE);
            entries.add(new Entry(raw.source(), raw.name(), pretty.toJson(raw.json()),
                    p == null ? "" : p.kind(), p == null ? List.of() : p.named(), summary,
                    summary == Status.PARTIAL ? "See target outcomes for effective status."
                            : message.getOrDefault(raw, ""), outcomes));
        }
        // Hashes the sorted target-to-JSON map. It is empty when no target is active.
        String revision = digest.isEmpty() ? "" : sha256(digest.toString());
        // Immutable copies are published in one volatile write, so readers see either the old
        // snapshot or the new one.
        current = new Rules(Map.copyOf(blockData), Map.copyOf(blocks),
                Map.copyOf(entities), revision, List.copyOf(entries), Map.copyOf(digest));
        if (!raws.isEmpty()) NorlaVio.LOGGER.info(
                "Loaded {} Simple Schematics rule(s), {} active target(s)", raws.size(), digest.size());
        return errors;
    }

    /**
     * ids keeps only the names installed in the registry. named keeps every string as written in
     * the file.
     */
    private record Parsed(String kind, List<Identifier> ids, List<String> named, Data data,
            Map<String, Link> links, List<Cost> cost) {
        /**
         * Produces "kind namespace:path" keys, the same format the public target helpers build.
         */
        List<String> targets() { return ids.stream().map(id -> kind + " " + id).toList(); }
    }

    /**
     * Only throws IllegalArgumentException with a user-facing message. It changes no state and
     * only logs absent ids at debug level.
     */
    private static Parsed parse(JsonElement json) {
        if (!json.isJsonObject()) throw new IllegalArgumentException("a rule file must be a JSON object");
        JsonObject object = json.getAsJsonObject();
        for (String key : object.keySet()) if (!TOP.contains(key))
            throw new IllegalArgumentException("unknown field \"" + key + "\"");
        // Exactly one of the three kind keys must be present. Its value lists the ids.
        List<String> kinds = List.of("block_entity", "block", "entity").stream().filter(object::has).toList();
        if (kinds.size() != 1) throw new IllegalArgumentException("name exactly one of block_entity, block or entity");
        String kind = kinds.get(0);
        Registry<?> registry = switch (kind) {
            case "block_entity" -> BuiltInRegistries.BLOCK_ENTITY_TYPE;
            case "block" -> BuiltInRegistries.BLOCK;
            default -> BuiltInRegistries.ENTITY_TYPE;
        };
        List<Identifier> ids = new ArrayList<>();
        // A single string or a list is accepted, capped at MAX_COSTS names.
        List<String> named = strings(object.get(kind), kind, MAX_COSTS);
        for (String name : named) {
            Identifier id = Identifier.tryParse(name);
            if (id == null) throw new IllegalArgumentException("invalid id \"" + name + "\"");
            // Unknown ids are skipped instead of failing, so a rule naming something that is not
            // installed still parses.
            if (registry.containsKey(id)) ids.add(id); else NorlaVio.LOGGER.debug(
                    "Simple Schematics rule for absent {} {} skipped", kind, id);
        }
        boolean hasData = object.has("settings") || object.has("contents");
        Data data = null;
        // Data is built when any of the three data keys is present. block rules reject them all,
        // and entity rules reject ignore_when_comparing.
        if (hasData || object.has("ignore_when_comparing")) {
            if (kind.equals("block")) throw new IllegalArgumentException("settings and contents belong in a block_entity rule");
            if (kind.equals("entity") && object.has("ignore_when_comparing"))
                throw new IllegalArgumentException("ignore_when_comparing is only for block_entity rules");
            Set<String> settings = fields(object, "settings");
            Set<String> contents = fields(object, "contents");
            Set<String> derived = fields(object, "ignore_when_comparing");
            for (String key : settings) if (contents.contains(key))
                throw new IllegalArgumentException("\"" + key + "\" is in both settings and contents");
            data = new Data(settings, contents, derived);
        }
        // block_entity needs data and takes neither links nor cost. block needs cost and takes
        // neither data nor links. entity needs at least one of data, links or cost.
        if (kind.equals("block_entity") && data == null)
            throw new IllegalArgumentException("a block_entity rule needs settings or contents");
        if (!kind.equals("entity") && object.has("links"))
            throw new IllegalArgumentException("links are only for entity rules");
        Map<String, Link> links = object.has("links") ? links(object.get("links")) : Map.of();
        if (kind.equals("block_entity") && object.has("cost"))
            throw new IllegalArgumentException("cost belongs in a block or entity rule");
        // null means no cost key was given. An explicit empty list is rejected by costs.
        List<Cost> cost = object.has("cost") ? costs(object.get("cost")) : null;
        if (kind.equals("block") && cost == null) throw new IllegalArgumentException("a block rule needs a cost");
        if (kind.equals("entity") && data == null && links.isEmpty() && cost == null)
            throw new IllegalArgumentException("an entity rule needs settings, contents, links or cost");
        return new Parsed(kind, List.copyOf(ids), List.copyOf(named), data, links, cost);
    }

    /**
     * A missing key gives an empty set. Duplicates collapse in first-seen order, but the
     * MAX_FIELDS limit counts the raw entries.
     */
    private static Set<String> fields(JsonObject object, String name) {
        if (!object.has(name)) return Set.of();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String key : strings(object.get(name), name, MAX_FIELDS)) {
            if (key.isEmpty() || key.length() > 256) throw new IllegalArgumentException("invalid field name in " + name);
            if (META.contains(key)) throw new IllegalArgumentException("\"" + key
                    + "\" is handled by Simple Schematics and cannot be listed");
            out.add(key);
        }
        return Collections.unmodifiableSet(out);
    }

    private static Map<String, Link> links(JsonElement json) {
        if (!json.isJsonObject()) throw new IllegalArgumentException("links must be an object of field: policy");
        LinkedHashMap<String, Link> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            String key = e.getKey();
            // UUID and the META names cannot take a policy.
            if (key.isEmpty() || key.length() > 256 || META.contains(key) || key.equals("UUID"))
                throw new IllegalArgumentException("invalid link field \"" + key + "\"");
            if (key.equals("Passengers"))
                throw new IllegalArgumentException("Passengers are always kept as a group and cannot have a link policy");
            if (!e.getValue().isJsonPrimitive()) throw new IllegalArgumentException(
                    "link policy for \"" + key + "\" must be remap, clear or remap_or_clear");
            // Any other text, including a number read as text, fails through the default branch.
            Link link = switch (e.getValue().getAsString()) {
                case "remap" -> Link.REMAP;
                case "clear" -> Link.CLEAR;
                case "remap_or_clear" -> Link.REMAP_OR_CLEAR;
                default -> throw new IllegalArgumentException("link policy for \"" + key
                        + "\" must be remap, clear or remap_or_clear");
            };
            out.put(key, link);
        }
        // Checked after every key is validated, so an oversized object still reports any earlier
        // bad key first.
        if (out.size() > MAX_FIELDS) throw new IllegalArgumentException("too many links");
        return Collections.unmodifiableMap(out);
    }

    private static List<Cost> costs(JsonElement json) {
        // The list must have between 1 and MAX_COSTS entries.
        if (!json.isJsonArray() || json.getAsJsonArray().isEmpty())
            throw new IllegalArgumentException("cost must be a non-empty list");
        if (json.getAsJsonArray().size() > MAX_COSTS)
            throw new IllegalArgumentException("cost has more than " + MAX_COSTS + " entries");
        List<Cost> out = new ArrayList<>();
        for (JsonElement entry : json.getAsJsonArray()) {
            if (!entry.isJsonObject()) throw new IllegalArgumentException("each cost entry must be an object");
            JsonObject costObject = entry.getAsJsonObject();
            for (String key : costObject.keySet()) if (!Set.of("item", "count", "remainder").contains(key))
                throw new IllegalArgumentException("unknown cost field \"" + key + "\"");
            Item item = item(costObject.get("item"));
            // Air is rejected only as the cost item. An explicit remainder goes through item
            // without this check.
            if (item == Items.AIR) throw new IllegalArgumentException("a cost item cannot be air");
            int count = 1;
            // count defaults to 1. A value that getAsInt cannot read becomes the "whole number"
            // error.
            if (costObject.has("count")) try { count = costObject.get("count").getAsInt(); }
                catch (RuntimeException ex) { throw new IllegalArgumentException("count must be a whole number"); }
            if (count < 1 || count > MAX_COUNT) throw new IllegalArgumentException(
                    "count must be between 1 and " + MAX_COUNT);
            out.add(new Cost(item, count, costObject.has("remainder")
                    ? item(costObject.get("remainder")) : Items.AIR));
        }
        return List.copyOf(out);
    }

    private static Item item(JsonElement json) {
        String name;
        try { name = json.getAsString(); }
        catch (RuntimeException ex) { throw new IllegalArgumentException("item must be an item id"); }
        Identifier id = Identifier.tryParse(name);
        // Unparsable ids and unregistered ids both give the same "unknown item" error.
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) return BuiltInRegistries.ITEM.getValue(id);
        throw new IllegalArgumentException("unknown item \"" + name + "\"");
    }

    /**
     * An empty array gives an empty list. The limit is checked only after every element has been
     * checked to be a string.
     */
    private static List<String> strings(JsonElement json, String name, int limit) {
        ArrayList<String> out = new ArrayList<>();
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            out.add(json.getAsString());
        } else if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
                    throw new IllegalArgumentException(name + " must list strings");
                out.add(element.getAsString());
            }
        } else throw new IllegalArgumentException(name + " must be a string or a list of strings");
        if (out.size() > limit) throw new IllegalArgumentException(name + " lists more than " + limit + " entries");
        return out;
    }

    /**
     * Returns 64 lowercase hex characters. Every Java platform must provide SHA-256, so the
     * exception path only wraps the checked exception.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) { throw new IllegalStateException(ex); }
    }

    /**
     * On each resource reload, replaces the datapack rules with the JSON files found under
     * DIRECTORY. rebuild has already logged the returned errors.
     */
    public static class Loader extends SimpleJsonResourceReloadListener<JsonElement> {
        /**
         * ExtraCodecs.JSON passes the raw JSON through unchanged, so parse does all the checking.
         */
        public Loader() { super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY)); }
        @Override protected void apply(Map<Identifier, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
            SchematicRules.apply(files);
        }
    }
}
