/*
 * Checks, places and undoes entities paid for through survival plans. inspect restores the planned
 * entity and either returns an empty Check, when an equivalent entity is already present, or
 * returns a Check carrying the costs, the spawn record and the entity once validate passes. apply
 * validates again, holds the entity and spawns it. rollback removes the entity only while it is
 * still the same unchanged instance, and release ends the hold. Refusals surface as PaidWorld.Wait
 * with a short reason, and waitFor translates PasteException messages into those reasons.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.server.CreativeRecord;
import com.norlavio.neoforge.server.EntityWorld;
import com.norlavio.neoforge.server.PasteException;
import com.norlavio.platform.EntityMetadata;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1530;
import net.minecraft.class_1542;
import net.minecraft.class_1688;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;

public final class PaidEntities {
	private PaidEntities() {
	}

	/**
	 * Looks for a live entity with no vehicle inside the desired box grown by 0.5. It must carry a
	 * receipt naming one of the predecessors, and its anonymized snapshot must equal the expected
	 * data.
	 */
	private static boolean placedBy(class_3218 level, class_1297 desired, class_2487 data, Set<UUID> predecessors) {
		var expected = anonymous(data);
		return level.method_8333((class_1297) null, desired.method_5829().method_1014(.5),
			entity -> entity.method_5805() && entity.method_5854() == null && receipt(entity) != null && predecessors.contains(receipt(entity)))
			.stream()
			.anyMatch(entity -> anonymous(SavedEntityData.snapshot(entity)).equals(expected));
	}

	private static UUID receipt(class_1297 entity) {
		var data = EntityMetadata.data(entity);
		return Nbt.hasUuid(data, "norlavio:entity_receipt") ? Nbt.uuid(data, "norlavio:entity_receipt") : null;
	}

	/**
	 * Strips the UUID and the receipt and paid-operation metadata from every node of the graph.
	 * When that leaves the metadata compound empty, the compound is removed too, so a placed
	 * entity compares equal to freshly restored plan data.
	 */
	private static class_2487 anonymous(class_2487 data) {
		var copy = SavedEntityData.comparable(data);
		for (var node : EntityGraphs.nodes(copy)) {
			node.method_10551("UUID");
			var meta = node.method_68568("norlavio:entity_data").method_10553();
			meta.method_10551("norlavio:entity_receipt");
			meta.method_10551("norlavio:paid_operation");
			if (meta.method_33133()) node.method_10551("norlavio:entity_data");
			else node.method_10566("norlavio:entity_data", meta);
		}
		return copy;
	}

	public static PaidWorld.Check inspect(class_3218 level, class_3222 player, SurvivalPlan plan, int operation, UUID job, boolean supports) {
		return inspect(level, player, plan, operation, job, supports, null);
	}

	public static PaidWorld.Check inspect(class_3218 level, class_3222 player, SurvivalPlan plan, int operation, UUID job, boolean supports, UUID predecessor) {
		return inspectWithAncestors(level, player, plan, operation, job, supports, predecessor == null ? Set.of() : Set.of(predecessor));
	}

	public static PaidWorld.Check inspectWithAncestors(class_3218 level, class_3222 player, SurvivalPlan plan, int operation, UUID job, boolean supports, Set<UUID> predecessors) {
		var entity = SavedEntityData.restore(level, plan.entityData(operation, job));
		var spawn = new CreativeRecord.Spawn(entity.method_5667(), SavedEntityData.snapshot(entity));
		// An opted chunk must be loaded before presence is treated as authoritative.
		if (plan.printerNamespace != null) {
			try {
				EntityWorld.loaded(level, entity);
			} catch (PasteException e) {
				throw waitFor(e);
			}
			// Once the chunk is loaded, an entity already holding the planned UUID counts as done
			// if it is alive, riding nothing and equal after anonymizing, which gives a Check with
			// no costs; any other holder is a conflict.
			class_1297 existing = level.method_66347(entity.method_5667());
			if (existing != null) {
				if (existing.method_5805() && existing.method_5854() == null && anonymous(SavedEntityData.snapshot(existing)).equals(anonymous(spawn.data()))) return new PaidWorld.Check(List.of(), List.of());
				throw new PaidWorld.Wait("entity_conflict");
			}
		}
		// An existing group can only prove itself after its exact imported hierarchy is present.
		if (!predecessors.isEmpty() && placedBy(level, entity, spawn.data(), predecessors)) return new PaidWorld.Check(List.of(), List.of());
		var check = new PaidWorld.Check(List.of(), plan.costs(operation), spawn, entity);
		validate(level, player, check, supports);
		return check;
	}

	public static boolean adopted(class_3218 level, EntityCosts.Entry entry, UUID predecessor) {
		return adoptedWithAncestors(level, entry, predecessor == null ? Set.of() : Set.of(predecessor));
	}

	public static boolean adoptedWithAncestors(class_3218 level, EntityCosts.Entry entry, Set<UUID> predecessors) {
		// An empty predecessor set returns false without restoring anything.
		if (predecessors.isEmpty()) return false;
		var entity = SavedEntityData.restore(level, EntityGraphs.identify(entry.data(), UUID.randomUUID(), UUID.randomUUID(), 0));
		return placedBy(level, entity, SavedEntityData.snapshot(entity), predecessors);
	}

	public static void inspect(class_3218 level, class_3222 player, EntityCosts.Entry entry) {
		// This only validates, without support checks: it returns normally when the entry could be
		// placed and throws a Wait otherwise.
		var identified = EntityGraphs.identify(entry.data(), UUID.randomUUID(), UUID.randomUUID(), 0);
		var entity = SavedEntityData.restore(level, identified);
		var spawn = new CreativeRecord.Spawn(entity.method_5667(), SavedEntityData.snapshot(entity));
		validate(level, player, new PaidWorld.Check(List.of(), entry.costs(), spawn, entity), false);
	}

	public static void validate(class_3218 level, class_3222 player, PaidWorld.Check check, boolean supports) {
		// The checks run in this order, which decides the reason reported: members for which
		// living holds, then permission, then the snapshot match, then UUID clashes and
		// obstruction for each member.
		for (var member : EntityGraphs.members(check.entity()))
			if (SavedEntityData.living(member)) throw new PaidWorld.Wait("entity_data");
		try { EntityWorld.permission(player, check.entity(), false); } catch (PasteException e) { throw waitFor(e); }
		if (!SavedEntityData.matches(check.entity(), check.spawn().data())) throw new PaidWorld.Wait("entity_conflict");
		for (var member : EntityGraphs.members(check.entity())) {
			if (level.method_66347(member.method_5667()) != null) throw new PaidWorld.Wait("entity_conflict");
			// A live entity other than class_1542 and class_1303 instances blocks the member if it
			// overlaps the member's box shrunk by 1.0E-7, so boxes that only meet at a face within
			// rounding do not count.
			if (!level.method_17892(member) || !level.method_8333(member, member.method_5829().method_1011(1.0E-7), entity -> !(entity instanceof class_1542) && !(entity instanceof class_1303) && entity.method_5805()).isEmpty()) throw new PaidWorld.Wait("entity_obstruction");
		}
		if (supports) {
			var entity = check.entity();
			var pos = entity.method_24515();
			// class_1530 entities rely on their own attachment check, while class_1688 entities
			// need a class_3481.field_15463 block at their position or directly below it.
			if (entity instanceof class_1530 hanging) { if (!hanging.method_6888()) throw new PaidWorld.Wait("supports"); }
			else if (entity instanceof class_1688) { if (!level.method_8320(pos).method_26164(class_3481.field_15463) && !level.method_8320(pos.method_10074()).method_26164(class_3481.field_15463)) throw new PaidWorld.Wait("supports"); }
			else if (!entity.method_5740()) {
				// When method_5740 is false, this probes just under the box bottom: a bottom at y
				// 64.0 probes 63.99, which is block 63, and that block needs a collision shape or
				// a fluid.
				var below = class_2338.method_49637(entity.method_23317(), entity.method_5829().field_1322 - .01, entity.method_23321());
				var state = level.method_8320(below);
				if (state.method_26220(level, below).method_1110() && state.method_26227().method_15769()) throw new PaidWorld.Wait("supports");
			}
		}
	}

	public static void unchanged(class_3218 level, PaidWorld.Check check) {
		// Rechecks that the loaded entity still matches its snapshot and that no member UUID has
		// been taken since inspection.
		try { EntityWorld.loaded(level, check.entity()); } catch (PasteException e) { throw waitFor(e); }
		if (!SavedEntityData.matches(check.entity(), check.spawn().data())) throw new PaidWorld.Wait("entity_conflict");
		for (var member : EntityGraphs.members(check.entity()))
			if (level.method_66347(member.method_5667()) != null) throw new PaidWorld.Wait("entity_conflict");
	}

	public static void apply(class_3218 level, class_3222 player, PaidWorld.Check check) {
		apply(level, player, check, () -> true);
	}

	public static void apply(class_3218 level, class_3222 player, PaidWorld.Check check, BooleanSupplier authority) {
		// Validate immediately before the mutation.
		validate(level, player, check, true);
		// authority is checked before the hold and again after spawning, so losing it partway
		// through still ends in a printer Wait.
		if (!authority.getAsBoolean()) throw new PaidWorld.Wait("printer");
		// The hold stays in place when this method throws; the caller ends it through rollback or
		// release.
		EntityWorld.hold(check.entity());
		// existing must return this very instance for the spawn record; any other answer means a
		// conflict.
		try { EntityWorld.spawn(level, check.entity()); if (EntityWorld.existing(level, check.spawn()) != check.entity()) throw new PaidWorld.Wait("entity_conflict"); if (!authority.getAsBoolean()) throw new PaidWorld.Wait("printer"); } catch (PasteException e) { throw waitFor(e); }
	}

	public static boolean rollback(class_3218 level, PaidWorld.Check check) {
		try {
			EntityWorld.loaded(level, check.entity());
			class_1297 actual = level.method_66347(check.spawn().id());
			// An absent entity counts as rolled back only if EntityWorld confirms that it is known
			// to be absent.
			if (actual == null) return EntityWorld.knownAbsent(level, check.entity(), check.spawn().data());
			// A different instance, one riding something, or one changed since spawning is left in
			// place and reported as false.
			if (actual != check.entity() || actual.method_5765() || !SavedEntityData.matches(actual, check.spawn().data())) return false;
			EntityWorld.remove(level, actual);
			return level.method_66347(check.spawn().id()) == null;
		} catch (RuntimeException ex) {
			// A runtime failure reports false instead of propagating, and the finally block still
			// drops the hold.
			return false;
		} finally {
			release(check);
		}
	}

	public static void release(PaidWorld.Check check) {
		if (check != null && check.entity() != null) EntityWorld.release(check.entity());
	}

	private static PaidWorld.Wait waitFor(PasteException e) {
		// Turns norlavio.paste.entity_support into supports, and a message such as
		// norlavio.paste.permission into permission, so the reasons match those thrown directly in
		// this class.
		var reason = e.getMessage().replace("norlavio.paste.", "");
		return new PaidWorld.Wait(reason.equals("entity_support") ? "supports" : reason);
	}
}
