/*
 * Loads rule JSON from two sources, datapack files and rules authored in the world, and publishes
 * one immutable snapshot that the static lookups read. apply and setWorld each replace one source
 * under the class lock and call rebuild. rebuild parses every rule and decides which rule owns
 * each "kind id" target string. It then builds the lookup maps, per-rule reports and SHA-256
 * digests, and swaps them into the volatile current field in one write. Listeners run after the
 * lock is released. Lookups never lock and see either the old snapshot or the new one, never a
 * mix.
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

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4309;
import net.minecraft.class_5699;
import net.minecraft.class_7654;
import net.minecraft.class_7923;

/**
 * Datapack and world rules for saved block entity and entity data, entity links
 * and costs. Rules are keyed by registry id. Every rule is validated as structured
 * JSON and skipped on error.
 */
public final class SchematicRules {
	/** Effective outcome of a rule or of one of its targets. */
	public enum Status { ACTIVE, OVERRIDDEN, CONFLICT, INVALID, UNUSED, PARTIAL }

	/** An item a target costs, and the item given back afterwards. */
	public record Cost(class_1792 item, int count, class_1792 remainder) {}

	/** Fields kept by one rule and fields its exact target may derive itself. */
	public record Data(Set<String> settings, Set<String> contents, Set<String> derived) {}

	/** Data, link policies and cost for one entity type. */
	public record EntityRule(Data data, Map<String, Link> links, List<Cost> cost) {}

	/** Where a rule came from. */
	public enum Source { WORLD, DATAPACK }

	/** One target of one rule, resolved against every active rule. */
	public record Target(String id, Status status) {}

	/** One loaded rule, with every target it names and its outcome. */
	public record Entry(Source source, String name, String json, String kind, List<String> ids,
			Status status, String message, List<Target> targets) {
		/**
		 * List.copyOf makes the record immutable; it throws on a null list or a null element.
		 */
		public Entry {
			ids = List.copyOf(ids);
			targets = List.copyOf(targets);
		}

		public Entry(Source source, String name, String json, String kind, List<String> ids,
				Status status, String message) {
			this(source, name, json, kind, ids, status, message, List.of());
		}
	}

	/** How an entity rule treats one linked field. */
	public enum Link { REMAP, CLEAR, REMAP_OR_CLEAR }

	public static final String DIRECTORY = "norlavio/rules";
	/**
	 * Caps three things: how many fields a list may name, how long each field name may be, and how
	 * many links a rule may have.
	 */
	public static final int MAX_FIELDS = 256;
	public static final int MAX_COSTS = 64;
	/**
	 * Each cost entry's count must fall in 1..MAX_COUNT; the count defaults to 1 when the entry
	 * omits it.
	 */
	public static final int MAX_COUNT = 4096;
	/**
	 * Keys that can never appear in settings, contents, ignore_when_comparing or as link fields.
	 */
	private static final Set<String> META = Set.of("id", "x", "y", "z");
	/**
	 * Every key allowed at the top level of a rule object; parse rejects any other key.
	 */
	private static final Set<String> TOP = Set.of("block_entity", "block", "entity", "settings", "contents", "ignore_when_comparing", "cost", "links");

	/**
	 * Snapshot with no rules and an empty revision, used until rules first load and after clear.
	 */
	private static final Rules EMPTY = new Rules(Map.of(), Map.of(), Map.of(), "", List.of(), Map.of());
	/**
	 * Volatile so a snapshot built under the lock in rebuild is fully visible to the lookups,
	 * which never take the lock.
	 */
	private static volatile Rules current = EMPTY;

	/**
	 * Raw inputs of each source, replaced as a whole; rebuild reads both while the lock is held.
	 */
	private static Map<class_2960, JsonElement> datapack = Map.of();
	private static Map<String, JsonElement> world = Map.of();
	/**
	 * Copy-on-write so changed can iterate while listeners add or remove themselves.
	 */
	private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

	private SchematicRules() {}

	/** Rules for a block entity type, or null when none apply. */
	public static Data blockData(class_2591<?> type) {
		// A type with no registry id yields null, the same as a type with no rule.
		class_2960 id = class_7923.field_41181.method_10221(type);
		return id == null ? null : current.blockData().get(id);
	}

	/** Fields ignored when comparing the exact block entity id, or an empty set. */
	public static Set<String> derived(String blockEntityId) {
		// An unparsable id string gives null and so an empty set, not an exception.
		class_2960 id = class_2960.method_12829(blockEntityId);
		Data rule = id == null ? null : current.blockData().get(id);
		return rule == null ? Set.of() : rule.derived();
	}

	/** Cost of a block, or null when no rule sets one. */
	public static List<Cost> blockCost(class_2248 block) {
		return current.blockCosts().get(class_7923.field_41175.method_10221(block));
	}

	/** Rules for one exact entity id, or null when there is none. */
	public static EntityRule entity(class_1299<?> type) {
		// The lookup matches the exact registry id only, so a rule for one entity type never
		// applies to another.
		return current.entities().get(class_7923.field_41177.method_10221(type));
	}

	/** Link policies for this exact entity type, or an empty map. */
	public static Map<String, Link> links(class_1299<?> type) {
		EntityRule rule = entity(type);
		return rule == null ? Map.of() : rule.links();
	}

	/** SHA-256 over the active rules, empty when none are active. */
	public static String revision() { return current.revision(); }

	public static List<Entry> entries() { return current.entries(); }

	/**
	 * Target strings use the same "kind id" format as Parsed.targets, so they can be passed to
	 * fingerprint.
	 */
	public static String blockTarget(class_2248 block) {
		return "block " + class_7923.field_41175.method_10221(block);
	}

	public static String blockEntityTarget(class_2591<?> type) {
		return "block_entity " + class_7923.field_41181.method_10221(type);
	}

	public static String entityTarget(class_1299<?> type) {
		return "entity " + class_7923.field_41177.method_10221(type);
	}

	/** SHA-256 of the active rules for targets, empty when none of them has one. */
	public static String fingerprint(Collection<String> targets) {
		// byTarget is read once, so the whole fingerprint comes from a single snapshot. The
		// TreeSet sorts and de-duplicates the targets, so their order does not change the hash.
		// Targets with no active rule add nothing; if none has one, the result is "" rather than a
		// hash of empty text.
		Map<String, String> byTarget = current.byTarget();
		StringBuilder text = new StringBuilder();
		for (String target : new TreeSet<>(targets)) {
			String json = byTarget.get(target);
			if (json != null) text.append(target).append('=').append(json).append('\n');
		}
		return text.isEmpty() ? "" : sha256(text.toString());
	}

	/** The rules authored in this world. */
	public static synchronized Map<String, JsonElement> world() {
		// Returns a sorted copy, so callers cannot change the stored map.
		return new TreeMap<>(world);
	}

	/** Null when a rule is usable, otherwise the reason it is not. */
	public static String check(JsonElement json) {
		// Runs the full parse, so ids that are not installed are not an error here; they only make
		// a loaded rule UNUSED.
		try {
			parse(json);
			return null;
		} catch (IllegalArgumentException ex) {
			return ex.getMessage();
		}
	}

	/** Whether name is usable as a world rule name. */
	public static boolean validName(String name) {
		// Allows 1 to 64 characters, each a lowercase letter, digit, underscore, dot or hyphen.
		return name != null && name.matches("[a-z0-9_.-]{1,64}");
	}

	/** Runs listener after rules are applied from either source; the returned Runnable removes it. */
	public static Runnable listen(Runnable listener) {
		// The returned Runnable removes this exact listener instance.
		LISTENERS.add(listener);
		return () -> LISTENERS.remove(listener);
	}

	/**
	 * Replaces every datapack rule at once and returns rebuild's errors. Swapping the map and
	 * rebuilding under one lock keeps a concurrent setWorld from interleaving.
	 */
	public static List<String> apply(Map<class_2960, JsonElement> files) {
		List<String> errors;
		synchronized (SchematicRules.class) {
			datapack = new TreeMap<>(files);
			errors = rebuild();
		}
		changed();
		return errors;
	}

	/** Installs the world rules; invalid ones are skipped and their errors returned. */
	public static List<String> setWorld(Map<String, JsonElement> rules) {
		List<String> errors;
		synchronized (SchematicRules.class) {
			world = new TreeMap<>(rules);
			errors = rebuild();
		}
		changed();
		return errors;
	}

	/**
	 * Goes through setWorld, so listeners are notified and datapack rules stay active.
	 */
	public static void clearWorld() {
		setWorld(Map.of());
	}

	/**
	 * Resets both sources and the snapshot directly, without rebuilding or notifying listeners.
	 */
	public static void clear() {
		synchronized (SchematicRules.class) {
			datapack = Map.of();
			world = Map.of();
			current = EMPTY;
		}
	}

	/**
	 * A listener that throws is logged so the remaining listeners still run.
	 */
	private static void changed() {
		for (Runnable listener : LISTENERS) {
			try {
				listener.run();
			} catch (RuntimeException ex) {
				NorlaVio.LOGGER.error("Simple Schematics rule listener failed", ex);
			}
		}
	}

	/**
	 * Used as a map key in rebuild; source plus name keep each one distinct, because each source
	 * is a map keyed by name.
	 */
	private record Raw(Source source, String name, JsonElement json) {}

	private static String label(Raw raw) {
		return (raw.source() == Source.WORLD ? "world rule " : "") + raw.name();
	}

	/** Rebuild the active index and explain every loaded rule's outcome. */
	private static List<String> rebuild() {
		// World rules are tried first, so they decide conflicts with datapacks.
		List<Raw> raws = new ArrayList<>();
		world.forEach((name, json) -> raws.add(new Raw(Source.WORLD, name, json)));
		datapack.forEach((name, json) -> raws.add(new Raw(Source.DATAPACK, name.toString(), json)));

		List<String> errors = new ArrayList<>();
		Map<Raw, Parsed> parsed = new LinkedHashMap<>();
		Map<Raw, Status> status = new HashMap<>();
		Map<Raw, String> message = new HashMap<>();
		// An invalid rule gets no parsed entry and so can never own a target. A rule whose ids are
		// all absent is kept as UNUSED with no targets.
		for (Raw raw : raws) {
			try {
				Parsed p = parse(raw.json());
				parsed.put(raw, p);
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

		// Two rules of the same source that set the same target have no winner.
		Map<String, Raw> owners = new HashMap<>();
		// Targets claimed by two rules of the same source; no rule applies to them.
		Set<String> conflicted = new HashSet<>();
		// WORLD comes first in Source.values(), so world rules claim targets before any datapack
		// rule regardless of list order. Within one source, a later rule naming an owned target
		// marks both rules CONFLICT. For example, world rules a and b both naming entity
		// minecraft:pig are both CONFLICT, and pig gets no active rule. A datapack rule that hits
		// a world-owned target becomes OVERRIDDEN unless it already has a status.
		for (Source source : Source.values()) {
			for (Map.Entry<Raw, Parsed> e : parsed.entrySet()) {
				Raw raw = e.getKey();
				if (raw.source() != source) continue;
				for (String target : e.getValue().targets()) {
					Raw previous = owners.putIfAbsent(target, raw);
					if (previous == null) continue;
					if (previous.source() == source) {
						conflicted.add(target);
						status.put(raw, Status.CONFLICT);
						status.put(previous, Status.CONFLICT);
						message.put(raw, target + " is also set by " + label(previous)
								+ ". Neither rule applies.");
						// putIfAbsent keeps the first conflict message for the earlier rule when
						// it collides again later.
						message.putIfAbsent(previous, target + " is also set by "
								+ label(raw) + ". Neither rule applies.");
						errors.add(label(raw) + ": " + target + " is also set by "
								+ label(previous) + "; neither rule applies");
					} else if (!status.containsKey(raw)) {
						status.put(raw, Status.OVERRIDDEN);
						message.put(raw, target + " is overridden by world rule " + previous.name() + ".");
					}
				}
			}
		}

		Map<class_2960, Data> blockData = new HashMap<>();
		Map<class_2960, List<Cost>> blockCosts = new HashMap<>();
		Map<class_2960, EntityRule> entities = new HashMap<>();
		TreeMap<String, String> digest = new TreeMap<>();
		// Each owned, unconflicted target is split at its first space to recover the id. The kind
		// chooses the map; entity rules bundle data, links and cost. digest stores the owner's
		// compact JSON under the target; it feeds both revision and byTarget.
		owners.forEach((target, owner) -> {
			if (conflicted.contains(target)) return;
			Parsed p = parsed.get(owner);
			class_2960 id = class_2960.method_12829(target.substring(target.indexOf(' ') + 1));
			switch (p.kind()) {
				case "block_entity" -> blockData.put(id, p.data());
				case "block" -> blockCosts.put(id, p.cost());
				default -> entities.put(id, new EntityRule(p.data(), p.links(), p.cost()));
			}
			digest.put(target, owner.json().toString());
		});

		errors.forEach(error -> NorlaVio.LOGGER.error("Skipped Simple Schematics rule {}", error));
		// Pretty printing without HTML escaping keeps the JSON in entries readable.
		Gson pretty = new GsonBuilder().setPrettyPrinting()
				.disableHtmlEscaping().create();
		List<Entry> entries = new ArrayList<>();
		// Rules that failed to parse have no outcomes and keep the INVALID status set above.
		for (Raw raw : raws) {
			Parsed p = parsed.get(raw);
			List<Target> outcomes = new ArrayList<>();
			if (p != null)
				for (String id : p.named()) {
					String target = p.kind() + " " + class_2960.method_12829(id);
					Status outcome = !p.targets().contains(target) ? Status.UNUSED
							: conflicted.contains(target) ? Status.CONFLICT
							: owners.get(target) == raw ? Status.ACTIVE : Status.OVERRIDDEN;
					outcomes.add(new Target(id, outcome));
				}
			// The summary is PARTIAL when targets differ, for example pig ACTIVE and an absent id
			// UNUSED. It is the shared status when all targets agree, and the recorded status, or
			// ACTIVE, when there are no targets.
			List<Status> distinct = outcomes.stream().map(Target::status).distinct().toList();
			Status summary = distinct.size() > 1 ? Status.PARTIAL
					: distinct.size() == 1 ? distinct.get(0) : status.getOrDefault(raw, Status.ACTIVE);
			entries.add(new Entry(raw.source(), raw.name(), pretty.toJson(raw.json()),
					p == null ? "" : p.kind(), p == null ? List.of() : p.named(), summary,
					summary == Status.PARTIAL ? "See target outcomes for effective status." : message.getOrDefault(raw, ""), outcomes));
		}
		// digest is a TreeMap, so its text is sorted and the revision stays the same for the same
		// active rules.
		String revision = digest.isEmpty() ? "" : sha256(digest.toString());
		// Immutable copies are published in one volatile write.
		current = new Rules(Map.copyOf(blockData), Map.copyOf(blockCosts), Map.copyOf(entities),
				revision, List.copyOf(entries), Map.copyOf(digest));
		if (!raws.isEmpty()) NorlaVio.LOGGER.info("Loaded {} Simple Schematics rule(s), {} active target(s)", raws.size(), digest.size());
		return errors;
	}

	/**
	 * ids holds only installed ids; named holds every given string in order, for reporting.
	 */
	private record Parsed(String kind, List<class_2960> ids, List<String> named,
			Data data, Map<String, Link> links, List<Cost> cost) {
		List<String> targets() {
			return ids.stream().map(id -> kind + " " + id).toList();
		}
	}

	/**
	 * Checks the rule and builds its parts, throwing IllegalArgumentException with a message that
	 * check, rebuild and entries show as the reason.
	 */
	private static Parsed parse(JsonElement json) {
		if (!json.isJsonObject()) throw new IllegalArgumentException("a rule file must be a JSON object");
		JsonObject o = json.getAsJsonObject();
		for (String key : o.keySet()) if (!TOP.contains(key)) throw new IllegalArgumentException("unknown field \"" + key + "\"");
		// Exactly one kind key must be present; it chooses the registry that the ids are checked
		// against.
		List<String> kinds = List.of("block_entity", "block", "entity").stream().filter(o::has).toList();
		if (kinds.size() != 1) throw new IllegalArgumentException("name exactly one of block_entity, block or entity");
		String kind = kinds.get(0);
		class_2378<?> registry = switch (kind) {
			case "block_entity" -> class_7923.field_41181;
			case "block" -> class_7923.field_41175;
			default -> class_7923.field_41177;
		};
		List<class_2960> ids = new ArrayList<>();
		List<String> named = strings(o.get(kind), kind, 64);
		for (String name : named) {
			class_2960 id = class_2960.method_12829(name);
			if (id == null) throw new IllegalArgumentException("invalid id \"" + name + "\"");
			// Ids that are not installed are dropped quietly, so one rule can target ids from
			// packages that may or may not be present.
			if (registry.method_10250(id)) ids.add(id);
			else NorlaVio.LOGGER.debug("Simple Schematics rule for absent {} {} skipped", kind, id);
		}
		boolean hasData = o.has("settings") || o.has("contents");
		Data data = null;
		// data is built when any of the three field lists is present; block rules may not carry
		// any of them, and entity rules may not use ignore_when_comparing.
		if (hasData || o.has("ignore_when_comparing")) {
			if (kind.equals("block")) throw new IllegalArgumentException("settings and contents belong in a block_entity rule");
			if (kind.equals("entity") && o.has("ignore_when_comparing"))
				throw new IllegalArgumentException("ignore_when_comparing is only for block_entity rules");
			Set<String> settings = fields(o, "settings");
			Set<String> contents = fields(o, "contents");
			Set<String> derived = fields(o, "ignore_when_comparing");
			for (String key : settings) if (contents.contains(key))
				throw new IllegalArgumentException("\"" + key + "\" is in both settings and contents");
			data = new Data(settings, contents, derived);
		}
		if (kind.equals("block_entity") && data == null)
			throw new IllegalArgumentException("a block_entity rule needs settings or contents");
		if (!kind.equals("entity") && o.has("links")) throw new IllegalArgumentException("links are only for entity rules");
		Map<String, Link> links = o.has("links") ? links(o.get("links")) : Map.of();
		if (kind.equals("block_entity") && o.has("cost"))
			throw new IllegalArgumentException("cost belongs in a block or entity rule");
		// null means no cost was given, which differs from an empty list; costs never returns an
		// empty list.
		List<Cost> cost = o.has("cost") ? costs(o.get("cost")) : null;
		if (kind.equals("block") && cost == null)
			throw new IllegalArgumentException("a block rule needs a cost");
		if (kind.equals("entity") && data == null && links.isEmpty() && cost == null)
			throw new IllegalArgumentException("an entity rule needs settings, contents, links or cost");
		// Defensive copies keep the parsed lists immutable.
		return new Parsed(kind, List.copyOf(ids), List.copyOf(named), data, links, cost);
	}

	/**
	 * An absent list becomes an empty set. LinkedHashSet keeps the listed order and drops
	 * duplicate names without an error.
	 */
	private static Set<String> fields(JsonObject o, String name) {
		if (!o.has(name)) return Set.of();
		LinkedHashSet<String> out = new LinkedHashSet<>();
		for (String key : strings(o.get(name), name, MAX_FIELDS)) {
			if (key.isEmpty() || key.length() > MAX_FIELDS) throw new IllegalArgumentException("invalid field name in " + name);
			if (META.contains(key)) throw new IllegalArgumentException("\"" + key + "\" is handled by Simple Schematics and cannot be listed");
			out.add(key);
		}
		return Collections.unmodifiableSet(out);
	}

	private static Map<String, Link> links(JsonElement json) {
		if (!json.isJsonObject()) throw new IllegalArgumentException("links must be an object of field: policy");
		LinkedHashMap<String, Link> out = new LinkedHashMap<>();
		// A key must be 1..MAX_FIELDS characters and must not be a META key or UUID.
		for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
			String key = e.getKey();
			if (key.isEmpty() || key.length() > MAX_FIELDS || META.contains(key) || key.equals("UUID"))
				throw new IllegalArgumentException("invalid link field \"" + key + "\"");
			if (key.equals("Passengers")) throw new IllegalArgumentException("Passengers are always kept as a group and cannot have a link policy");
			// Only a JSON primitive is accepted; a number or boolean is read as text and then
			// fails the switch below.
			if (!e.getValue().isJsonPrimitive()) throw new IllegalArgumentException("link policy for \"" + key + "\" must be remap, clear or remap_or_clear");
			Link policy = switch (e.getValue().getAsString()) {
				case "remap" -> Link.REMAP;
				case "clear" -> Link.CLEAR;
				case "remap_or_clear" -> Link.REMAP_OR_CLEAR;
				default -> throw new IllegalArgumentException("link policy for \"" + key + "\" must be remap, clear or remap_or_clear");
			};
			out.put(key, policy);
		}
		// The size is checked after the loop, so at most MAX_FIELDS links are allowed.
		if (out.size() > MAX_FIELDS) throw new IllegalArgumentException("too many links");
		return Collections.unmodifiableMap(out);
	}

	private static List<Cost> costs(JsonElement json) {
		// Accepts 1 to MAX_COSTS entries; each entry may hold only item, count and remainder.
		if (!json.isJsonArray() || json.getAsJsonArray().isEmpty())
			throw new IllegalArgumentException("cost must be a non-empty list");
		if (json.getAsJsonArray().size() > MAX_COSTS)
			throw new IllegalArgumentException("cost has more than " + MAX_COSTS + " entries");
		List<Cost> out = new ArrayList<>();
		for (JsonElement entry : json.getAsJsonArray()) {
			if (!entry.isJsonObject()) throw new IllegalArgumentException("each cost entry must be an object");
			JsonObject c = entry.getAsJsonObject();
			for (String key : c.keySet()) if (!Set.of("item", "count", "remainder").contains(key))
				throw new IllegalArgumentException("unknown cost field \"" + key + "\"");
			// A missing item makes c.get return null, and item() reports that as "item must be an
			// item id".
			class_1792 item = item(c.get("item"));
			if (item == class_1802.field_8162) throw new IllegalArgumentException("a cost item cannot be air");
			int count = 1;
			if (c.has("count")) {
				try { count = c.get("count").getAsInt(); }
				catch (RuntimeException ex) { throw new IllegalArgumentException("count must be a whole number"); }
			}
			if (count < 1 || count > MAX_COUNT)
				throw new IllegalArgumentException("count must be between 1 and " + MAX_COUNT);
			// remainder defaults to the same item the air check rejects as a cost item.
			out.add(new Cost(item, count, c.has("remainder") ? item(c.get("remainder")) : class_1802.field_8162));
		}
		return List.copyOf(out);
	}

	/**
	 * Converts a JSON string to an installed item; a non-string or missing value, an unparsable id
	 * or an unknown id all raise IllegalArgumentException.
	 */
	private static class_1792 item(JsonElement json) {
		String name;
		try { name = json.getAsString(); }
		catch (RuntimeException ex) { throw new IllegalArgumentException("item must be an item id"); }
		class_2960 id = class_2960.method_12829(name);
		if (id == null || !class_7923.field_41178.method_10250(id))
			throw new IllegalArgumentException("unknown item \"" + name + "\"");
		return class_7923.field_41178.method_63535(id);
	}

	/**
	 * Accepts one string or an array of strings, and rejects more than limit entries.
	 */
	private static List<String> strings(JsonElement json, String name, int limit) {
		List<String> out = new ArrayList<>();
		if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) out.add(json.getAsString());
		else if (json.isJsonArray()) {
			for (JsonElement e : json.getAsJsonArray()) {
				if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) out.add(e.getAsString());
				else throw new IllegalArgumentException(name + " must list strings");
			}
		} else throw new IllegalArgumentException(name + " must be a string or a list of strings");
		if (out.size() > limit) throw new IllegalArgumentException(name + " lists more than " + limit + " entries");
		return out;
	}

	/**
	 * Lowercase hex of the UTF-8 bytes. Every Java platform must provide SHA-256, so the checked
	 * exception is only wrapped.
	 */
	private static String sha256(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Loads JSON policy files from norlavio/rules in datapacks. */
	public static class Loader extends class_4309<JsonElement> {
		public Loader() {
			// Uses the same path text as DIRECTORY.
			super(class_5699.field_40721, class_7654.method_45114("norlavio/rules"));
		}

		@Override
		protected void method_18788(Map<class_2960, JsonElement> files, class_3300 manager, class_3695 profiler) {
			// Hands over every loaded file at once, so a reload replaces the full datapack rule
			// set.
			SchematicRules.apply(files);
		}

		protected Object method_18789(class_3300 manager, class_3695 profiler) {
			return super.method_20731(manager, profiler);
		}
	}

	/**
	 * byTarget maps each active target string to its owning rule's compact JSON, which fingerprint
	 * hashes.
	 */
	private record Rules(Map<class_2960, Data> blockData, Map<class_2960, List<Cost>> blockCosts,
			Map<class_2960, EntityRule> entities, String revision, List<Entry> entries,
			Map<String, String> byTarget) {}
}
