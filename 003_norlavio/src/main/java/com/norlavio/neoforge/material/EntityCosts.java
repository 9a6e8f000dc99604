/*
 * Works out what it costs to place a saved entity from a schematic, and which parts must be
 * supplied by hand. resolve runs on the server thread and upgrades the wrapper's "nbt". It builds
 * the entity graph through SavedEntityData.preparePaid, gathers Manual entries for living members,
 * then sums the costs of every graph member into one bill. Each member's cost comes from a posted
 * ResolveEvent first, then from a SchematicRules entry for its type, then from built-in rules for
 * a fixed set of types; anything else fails with "entity_cost". The returned Entry holds a
 * snapshot with "UUID" and receipt data stripped, which the Entry constructor then requires.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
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

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1534;
import net.minecraft.class_155;
import net.minecraft.class_1688;
import net.minecraft.class_1690;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

public final class EntityCosts {
	private EntityCosts() {}

	/**
	 * Each manual block position is converted to a GridPos, passed through the placement transform
	 * and converted back. The result is flagged as a block, so the 4096 count cap in Manual does
	 * not apply to it.
	 */
	public static List<Manual> manualBlocks(SchematicData data, PlacementTransform transform) {
		return data.manualBlocks().stream().map(entry -> {
			GridPos point = transform.apply(new GridPos(entry.pos().method_10263(), entry.pos().method_10264(), entry.pos().method_10260()));
			return new Manual(entry.type(), new class_2338(point.x(), point.y(), point.z()), entry.count(), true);
		}).toList();
	}

	/**
	 * The compact constructor rejects a node whose "id" is not a string tag (type 8) naming a
	 * registered entity type. It also rejects a node that still has "UUID" or an entity receipt.
	 * The else branch checks each accepted node's "Pos" list of doubles (type 6), and one bad node
	 * rejects the whole entry. At most 64 cost lines are allowed.
	 */
	public record Entry(class_2487 data, List<PlacementCosts.Ingredient> costs) {
		public Entry {
			data = data.method_10553();
			costs = List.copyOf(costs);
			SavedEntityData.bounded(data);
			for (class_2487 n : EntityGraphs.nodes(data)) if (!n.method_10573("id", 8)
					|| !class_7923.field_41177.method_10250(new class_2960(n.method_10558("id"))) || n.method_10545("UUID")
					|| n.method_10562("norlavio:entity_data").method_10545("norlavio:entity_receipt"))
				throw new IllegalArgumentException("entity_data");
			else SavedEntityData.position(n.method_10554("Pos", 6));
			if (costs.size() > 64) throw new IllegalArgumentException("entity_cost");
		}

		@Override
		public class_2487 data() {
			return data.method_10553();
		}
	}

	/**
	 * The type id may be at most 256 characters and the count must be at least 1. Non-block
	 * entries are capped at 4096. Each coordinate must lie within ±30,000,000. The cast to long
	 * before Math.abs stops Integer.MIN_VALUE, whose int absolute value stays negative, from
	 * slipping past the bound.
	 */
	public record Manual(class_2960 type, class_2338 pos, int count, boolean block) {
		public Manual(class_2960 type, class_2338 pos, int count) {
			this(type, pos, count, false);
		}

		public Manual {
			Objects.requireNonNull(type);
			pos = pos.method_10062();
			if (type.toString().length() > 256 || count < 1 || !block && count > 4096 || Math.abs((long) pos.method_10263()) > 30_000_000L
					|| Math.abs((long) pos.method_10260()) > 30_000_000L || Math.abs((long) pos.method_10264()) > 30_000_000L) throw new IllegalArgumentException("entity_data");
		}
	}

	/**
	 * One event is posted per graph member, and data is that member alone, taken through
	 * EntityGraphs.single. Calling resolve leaves costs non-null, which makes EntityCosts skip the
	 * rule and built-in fallbacks. If resolve is called more than once, the last list wins.
	 */
	public static final class ResolveEvent extends Event {
		private final class_2487 data;
		public final class_1299<?> type;
		public final class_7225.class_7874 registries;
		private List<PlacementCosts.Ingredient> costs;

		private ResolveEvent(class_1297 entity) {
			type = entity.method_5864();
			registries = entity.method_37908().method_30349();
			data = EntityGraphs.single(SavedEntityData.snapshot(entity));
		}

		public class_2487 data() {
			return data.method_10553();
		}

		public void resolve(List<PlacementCosts.Ingredient> costs) {
			this.costs = List.copyOf(costs);
		}
	}

	/**
	 * entry is null when preparePaid yields no root entity; manual is filled either way.
	 */
	public record Result(Entry entry, List<Manual> manual) {
		public Result {
			manual = List.copyOf(manual);
		}
	}

	public static Result resolve(class_3218 level, class_2487 wrapper, int version, PlacementTransform transform) {
		// The thread check comes before any copying or entity creation.
		if (!level.method_8503().method_18854())
			throw new IllegalStateException("Entity costs require the server thread");
		class_2487 normalized = wrapper.method_10553();
		// The copy's "nbt" is upgraded from the caller's version. preparePaid then gets the
		// version read from class_155, because the copy has already been upgraded.
		normalized.method_10566("nbt", SavedEntityData.upgrade(wrapper.method_10562("nbt"), version));
		class_1297 root = SavedEntityData.preparePaid(level, normalized, class_155.method_16673().method_37912().method_38494(), transform, UUID.randomUUID(), UUID.randomUUID());
		ArrayList<Manual> manual = new ArrayList<>();
		// Every manual entry uses this single position, taken from the wrapper's "pos" list
		// through the transform.
		class_2338 base = class_2338.method_49638(SavedEntityData.point(SavedEntityData.position(wrapper.method_10554("pos", 6)), transform));
		// This runs before the null check, so living entries are reported even when no root entity
		// is built.
		collectManual(level, normalized.method_10562("nbt"), base, manual);
		if (root == null) return new Result(null, manual);
		LinkedHashMap<PlacementCosts.Ingredient, Integer> bill = new LinkedHashMap<>();
		for (class_1297 member : EntityGraphs.members(root))
			for (PlacementCosts.Ingredient cost : costs(level, member))
				bill.merge(new PlacementCosts.Ingredient(cost.key(), 1, cost.remainder()), cost.count(), Math::addExact);
		ArrayList<PlacementCosts.Ingredient> costs = new ArrayList<>();
		bill.forEach((key, count) -> costs.add(new PlacementCosts.Ingredient(key.key(), count, key.remainder())));
		class_2487 data = SavedEntityData.snapshot(root);
		// The stripping here matches the Entry constructor's checks. An entity_data compound left
		// empty is removed as well.
		for (class_2487 n : EntityGraphs.nodes(data)) {
			n.method_10551("UUID");
			n.method_10562("norlavio:entity_data").method_10551("norlavio:entity_receipt");
			if (n.method_10562("norlavio:entity_data").method_33133()) n.method_10551("norlavio:entity_data");
		}
		return new Result(new Entry(data, costs), manual);
	}

	private static List<PlacementCosts.Ingredient> costs(class_3218 level, class_1297 entity) {
		ResolveEvent event = new ResolveEvent(entity);
		Events.post(event);
		List<PlacementCosts.Ingredient> costs = event.costs;
		// The rule table is consulted only when no listener resolved. A rule with a null cost
		// falls through to the built-in cases.
		SchematicRules.EntityRule configured = costs == null ? SchematicRules.entity(entity.method_5864()) : null;
		if (configured != null && configured.cost() != null)
			costs = configured.cost().stream().map(cost -> new PlacementCosts.Ingredient(cost.item(), cost.count(), cost.remainder())).toList();
		if (costs == null) {
			// Types outside this set are rejected before any built-in case is tried.
			if (!Set.of(class_1299.field_6043, class_1299.field_28401, class_1299.field_6120, class_1299.field_6131, class_1299.field_6121,
					class_1299.field_38096, class_1299.field_6096, class_1299.field_6126, class_1299.field_6080, class_1299.field_6053,
					class_1299.field_6058).contains(entity.method_5864())) throw new IllegalArgumentException("entity_cost");
			costs = new ArrayList<>();
			class_1799 base;
			// A frame costs one of two items, chosen by its type, plus the item it holds.
			if (entity instanceof class_1533 frame) {
				base = new class_1799(frame.method_5864() == class_1299.field_28401 ? class_1802.field_28408 : class_1802.field_8143);
				add(costs, frame.method_6940(), level);
			} else if (entity instanceof class_1534) base = new class_1799(class_1802.field_8892);
			else if (entity instanceof class_1531 stand) {
				base = new class_1799(class_1802.field_8694);
				// An armor stand costs its base item plus whatever stack sits in each of these six
				// slots; add skips empty slots.
				for (class_1304 slot : List.of(class_1304.field_6173, class_1304.field_6171, class_1304.field_6166, class_1304.field_6172,
						class_1304.field_6174, class_1304.field_6169))
					add(costs, stand.method_6118(slot), level);
			} else if (entity instanceof class_1690 boat) base = new class_1799(boat.method_7557());
			else if (entity instanceof class_1688 cart) {
				if (cart.method_5833() || cart.method_7518() == class_1688.class_1689.field_7680)
					throw new IllegalArgumentException("entity_cost");
				base = cart.method_31480();
			} else throw new IllegalArgumentException("entity_cost");
			// A null or empty base throws, so every built-in cost contains the base item.
			if (base == null || base.method_7960()) throw new IllegalArgumentException("entity_cost");
			add(costs, base, level);
		}
		return costs;
	}

	/**
	 * Empty stacks add nothing. The remainder is class_1802.field_8162, the same item ItemKey
	 * refuses as a material.
	 */
	private static void add(List<PlacementCosts.Ingredient> costs, class_1799 stack, class_3218 level) {
		if (!stack.method_7960()) costs.add(new PlacementCosts.Ingredient(ItemKey.of(stack, level.method_30349()), stack.method_7947(),
				class_1802.field_8162));
	}

	/**
	 * Each node must name an entity type that method_5883 can create and that is not
	 * class_1299.field_6097, or "entity_type" is thrown. Nodes for which SavedEntityData.living is
	 * true add one non-block Manual entry of count 1 at pos.
	 */
	private static void collectManual(class_3218 level, class_2487 data, class_2338 pos, List<Manual> output) {
		for (class_2487 n : EntityGraphs.nodes(data)) {
			class_1299<?> type = class_1299.method_17684(n).orElseThrow(() -> new IllegalArgumentException("entity_type"));
			class_1297 entity = type.method_5883(level);
			if (entity == null || type == class_1299.field_6097) throw new IllegalArgumentException("entity_type");
			if (SavedEntityData.living(entity)) output.add(new Manual(class_7923.field_41177.method_10221(type), pos, 1));
		}
	}
}
