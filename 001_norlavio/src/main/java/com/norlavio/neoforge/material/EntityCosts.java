/*
 * Prices saved entity snapshots in items and collects the extra, non-storable requirements that
 * come with them. resolve upgrades a wrapper's snapshot and rebuilds it as a live entity through
 * SavedEntityData.preparePaid. Each member of the resulting entity graph is priced by costs, which
 * asks ResolveEvent listeners first, then SchematicRules, then a built-in fallback. The priced
 * snapshot is stripped of runtime identity and wrapped in an Entry. Living entities found in the
 * snapshot become Manual entries. resolve must run on the server thread and throws
 * IllegalStateException otherwise.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.VersionBridge;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_10255;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1534;
import net.minecraft.class_155;
import net.minecraft.class_1688;
import net.minecraft.class_1699;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

/** Entity material accounting for saved entity snapshots. */
public final class EntityCosts {
	private EntityCosts() { }

	/** The schematic's manual blocks, moved to their transformed placement positions. */
	public static List<Manual> manualBlocks(SchematicData data, PlacementTransform transform) {
		// Only each position is transformed; the type and count are copied, and block is set to
		// true, so the 4096 count cap in Manual does not apply here.
		return data.manualBlocks().stream().map(e -> {
			GridPos p = transform.apply(new GridPos(e.pos().method_10263(), e.pos().method_10264(), e.pos().method_10260()));
			return new Manual(e.type(), new class_2338(p.x(), p.y(), p.z()), e.count(), true);
		}).toList();
	}

	/** Saved entity snapshot, with its passenger nodes, and the material it costs. */
	public record Entry(class_2487 data, List<PlacementCosts.Ingredient> costs) {
		/**
		 * The snapshot is copied on the way in and on the way out, so callers cannot change a
		 * validated Entry. Every node must have a string "id" registered in
		 * class_7923.field_41177, must have no "UUID", and must have no receipt under
		 * "norlavio:entity_data", or the constructor throws "entity_data". resolve removes exactly
		 * those tags before building an Entry.
		 */
		public Entry { data = data.method_10553(); costs = List.copyOf(costs); SavedEntityData.bounded(data);
			for (class_2487 n : EntityGraphs.nodes(data)) if (!Nbt.has(n, "id", 8) || !class_7923.field_41177.method_10250(class_2960.method_60654(n.method_68564("id", ""))) || n.method_10545("UUID") || n.method_68568("norlavio:entity_data").method_10545("norlavio:entity_receipt")) throw new IllegalArgumentException("entity_data");
				else SavedEntityData.position(Nbt.list(n, "Pos", 6));
			// At most 64 distinct ingredients per entry.
			if (costs.size() > 64) throw new IllegalArgumentException("entity_cost"); }
		public class_2487 data() { return data.method_10553(); } }

	/** Non-storable contribution to an item operation summary. */
	public record Manual(class_2960 type, class_2338 pos, int count, boolean block) {
		public Manual(class_2960 type, class_2338 pos, int count) { this(type, pos, count, false); }
		/**
		 * Coordinates are cast to long before Math.abs, because Math.abs(Integer.MIN_VALUE) stays
		 * negative and would pass the 30,000,000 bound. The 4096 count cap applies only to
		 * non-block entries.
		 */
		public Manual { Objects.requireNonNull(type); pos = pos.method_10062();
			if (type.toString().length() > 256 || count < 1 || (!block && count > 4096) || Math.abs((long) pos.method_10263()) > 30_000_000 || Math.abs((long) pos.method_10260()) > 30_000_000 || Math.abs((long) pos.method_10264()) > 30_000_000) throw new IllegalArgumentException("entity_data"); } }
	public record Result(Entry entry, List<Manual> manual) { public Result { manual = List.copyOf(manual); } }

	/** Event that lets listeners declare the material cost of an entity. */
	public static final class ResolveEvent extends Event {
		/**
		 * costs stays null until a listener calls resolve. EntityCosts.costs reads null as "no
		 * listener answered" and falls back to the schematic rule.
		 */
		public final class_1299<?> type; public final class_7225.class_7874 registries; private final class_2487 data; private List<PlacementCosts.Ingredient> costs;
		private ResolveEvent(class_1297 entity) { type = entity.method_5864(); registries = entity.method_56673(); data = EntityGraphs.single(SavedEntityData.snapshot(entity)); }
		public class_2487 data() { return data.method_10553(); }
		public void resolve(List<PlacementCosts.Ingredient> costs) { this.costs = List.copyOf(costs); } }

	public static Result resolve(class_3218 level, class_2487 wrapper, int version, PlacementTransform transform) {
		// The world and entity calls below assume the server thread.
		if (!level.method_8503().method_18854()) throw new IllegalStateException("Entity costs require the server thread");
		// Price the version-normalized snapshot.
		class_2487 normalized = wrapper.method_10553();
		normalized.method_10566("nbt", SavedEntityData.upgrade(wrapper.method_68568("nbt"), version));
		// The snapshot has already been upgraded from the saved version, so the version passed
		// here comes from class_155, not from the caller. Both UUIDs are fresh random values and
		// are stripped again before the snapshot is stored.
		class_1297 e = SavedEntityData.preparePaid(level, normalized, class_155.method_16673().comp_4026().comp_4038(), transform, UUID.randomUUID(), UUID.randomUUID());
		ArrayList<Manual> manual = new ArrayList<>();
		class_2338 p = class_2338.method_49638(SavedEntityData.point(SavedEntityData.position(Nbt.list(wrapper, "pos", 6)), transform));
		// This runs before the null check, so living entities are still reported as manual work
		// when preparePaid yields no entity and the result has no Entry.
		collectManual(level, normalized.method_68568("nbt"), p, manual);
		if (e == null) return new Result(null, manual);
		LinkedHashMap<PlacementCosts.Ingredient, Integer> bill = new LinkedHashMap<>();
		// Each ingredient is re-keyed with count 1, so entries differing only in count share a map
		// slot, and their counts are summed with Math::addExact, which throws ArithmeticException
		// on int overflow. For example, a rider costing 2 and a vehicle costing 3 of the same key
		// and remainder become one ingredient of 5. The LinkedHashMap keeps first-seen order.
		for (class_1297 member : EntityGraphs.members(e)) for (PlacementCosts.Ingredient i : costs(level, member)) { PlacementCosts.Ingredient k = new PlacementCosts.Ingredient(i.key(), 1, i.remainder()); bill.merge(k, i.count(), Math::addExact); }
		ArrayList<PlacementCosts.Ingredient> costs = new ArrayList<>();
		bill.forEach((k, count) -> costs.add(new PlacementCosts.Ingredient(k.key(), count, k.remainder())));
		class_2487 data = SavedEntityData.snapshot(e);
		// Strip runtime UUIDs and entity receipts from the saved snapshot.
		for (class_2487 n : EntityGraphs.nodes(data)) { n.method_10551("UUID"); n.method_68568("norlavio:entity_data").method_10551("norlavio:entity_receipt"); if (n.method_68568("norlavio:entity_data").method_33133()) n.method_10551("norlavio:entity_data"); }
		return new Result(new Entry(data, costs), manual); }

	private static List<PlacementCosts.Ingredient> costs(class_3218 level, class_1297 e) {
		// Priority order: a listener's list wins. Otherwise the SchematicRules entry cost is used.
		// A rule with no cost falls through to the built-in pricing below.
		ResolveEvent event = new ResolveEvent(e); Events.post(event); List<PlacementCosts.Ingredient> costs = event.costs;
		SchematicRules.EntityRule rule = costs == null ? SchematicRules.entity(e.method_5864()) : null;
		if (rule != null && rule.cost() != null) costs = rule.cost().stream().map(c -> new PlacementCosts.Ingredient(c.item(), c.count(), c.remainder())).toList();
		// The fallback accepts only the nine listed types and class_10255 entities in the
		// "minecraft" namespace; any other type throws "entity_cost". Class_1533 entities cost a
		// base item, chosen by whether the type is GLOW_ITEM_FRAME, plus their held stack.
		// Class_1534 entities cost a fixed item. Class_1531 entities cost a base item plus
		// whatever is in the six listed slots.
		if (costs == null) { if (!Set.of(VersionBridge.ITEM_FRAME, VersionBridge.GLOW_ITEM_FRAME, VersionBridge.PAINTING, VersionBridge.ARMOR_STAND, VersionBridge.MINECART, VersionBridge.CHEST_MINECART, VersionBridge.FURNACE_MINECART, VersionBridge.TNT_MINECART, VersionBridge.HOPPER_MINECART).contains(e.method_5864()) && (!(e instanceof class_10255) || !class_7923.field_41177.method_10221(e.method_5864()).method_12836().equals("minecraft"))) throw new IllegalArgumentException("entity_cost"); costs = new ArrayList<>(); class_1799 base; if (e instanceof class_1533 f) { base = new class_1799(f.method_5864() == VersionBridge.GLOW_ITEM_FRAME ? class_1802.field_28408 : class_1802.field_8143); add(costs, f.method_6940(), level); }
		else if (e instanceof class_1534) base = new class_1799(class_1802.field_8892); else if (e instanceof class_1531 s) { base = new class_1799(class_1802.field_8694); for (class_1304 slot : List.of(class_1304.field_6173, class_1304.field_6171, class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169)) add(costs, s.method_6118(slot), level); }
		else if (e instanceof class_10255 b) base = b.method_31480(); else if (e instanceof class_1688 m && !m.method_5864().method_65893() && !(m instanceof class_1699)) base = m.method_31480(); else throw new IllegalArgumentException("entity_cost"); if (base == null || base.method_7960()) throw new IllegalArgumentException("entity_cost"); add(costs, base, level); }
		return costs; }

	private static void add(List<PlacementCosts.Ingredient> costs, class_1799 stack, class_3218 level) {
		// Empty stacks add nothing. The remainder is class_1802.field_8162, the same item that
		// ItemKey refuses as a material.
		if (!stack.method_7960()) costs.add(new PlacementCosts.Ingredient(ItemKey.of(stack, level.method_30349()), stack.method_7947(), class_1802.field_8162)); }

	private static void collectManual(class_3218 level, class_2487 data, class_2338 pos, List<Manual> output) {
		// Every node must resolve to a creatable entity type other than PLAYER, otherwise
		// "entity_type" is thrown. Each living node adds one non-block Manual at the same
		// placement position, so a graph with two living members yields two entries.
		for (class_2487 n : EntityGraphs.nodes(data)) { class_1299<?> type = Port26.entityType(n).orElseThrow(() -> new IllegalArgumentException("entity_type")); class_1297 e = Port26.create(type, level); if (e == null || type == VersionBridge.PLAYER) throw new IllegalArgumentException("entity_type"); if (SavedEntityData.living(e)) output.add(new Manual(class_7923.field_41177.method_10221(type), pos, 1)); } }
}
