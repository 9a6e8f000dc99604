/*
 * Finds where a build plan's materials can come from, namely the owner's inventory and containers
 * within 10 blocks of the plan's bounds, and records what each source holds. `open` checks a `Ref`
 * and turns it into a `View`. `Scan.tick` walks cached hints, then the block entities of loaded
 * chunks, then the player, one step per iteration, collecting `Slot`s and per-key stock.
 * `allocate` then spreads the placement costs over those slots in order. A `SourceCache` shared
 * between scans keeps discovered container refs for 20 game-time units and remembers which ref
 * last supplied each key; `tick` must run until `done()` before `slots()` may be read.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.LoadedChunks;
import com.norlavio.neoforge.material.MaterialInspection;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.PlacementCosts;
import com.norlavio.platform.Events;
import com.norlavio.platform.Inventories;
import com.norlavio.platform.ItemAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2611;
import net.minecraft.class_2621;
import net.minecraft.class_2624;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2769;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_7225;

/**
 * Supplies sourcing: opens the player inventory and nearby containers as
 * material sources, scans them incrementally and allocates placement costs
 * over the scanned slots.
 */
public final class Supplies {
	public record Ref(boolean player, class_2338 pos, class_2350 side) {
		/**
		 * The position is normalised with method_10062, so refs rebuilt from saved tags compare
		 * equal to refs made at runtime.
		 */
		public Ref { pos = pos.method_10062(); }

		public class_2487 save() {
			var tag = new class_2487();
			tag.method_10556("Player", player);
			tag.method_10539("Pos", SurvivalCodec.pos(pos));
			tag.method_10582("Side", side.method_10151());
			return tag;
		}

		/**
		 * A missing Player key reads as false; a null from the side lookup makes requireNonNull
		 * throw, so a tag without a valid Side cannot load.
		 */
		public static Ref read(class_2487 tag) {
			return new Ref(tag.method_68566("Player", false),
					SurvivalCodec.pos(Nbt.ints(tag, "Pos")),
					Objects.requireNonNull(class_2350.method_10168(tag.method_68564("Side", ""))));
		}
	}

	/** An open source: its source identity lets a rescan detect replacement. */
	public record View(Ref ref, ItemAccess handler, Object identity, Object sourceIdentity) {}

	/** A source slot with the scan-time availability bound. */
	public record Slot(Ref source, int slot, class_1799 before, int available) {
		/**
		 * The stack is copied on the way in and on the way out, so callers cannot change a Slot;
		 * available must lie in 0..count (a stack of 16 with available 17 throws).
		 */
		public Slot {
			before = before.method_7972();
			if (available < 0 || available > before.method_7947()) throw new IllegalArgumentException("Invalid available count");
		}

		public class_1799 before() { return before.method_7972(); }
	}

	public record Take(Slot source, int count) {}

	/** True when the stack carries exactly the default components of its item. */
	public static boolean plain(class_1799 stack) {
		// An empty stack is never plain, because the comparison is only made for non-empty stacks.
		return !stack.method_7960() && class_1799.method_31577(stack, new class_1799(stack.method_7909()));
	}

	/**
	 * Open a source: the owner's inventory, or a container face near the plan.
	 * For a double chest the ref resolves to the lower-positioned half. Null when
	 * absent, an ender chest, out of range, excluded, replaced, loot-bearing,
	 * not accessible to the owner, or on a different side than configured.
	 */
	public static View open(
			class_3218 level,
			class_3222 owner,
			SurvivalPlan plan,
			Ref ref,
			Predicate<class_2338> replaced
	) {
		// Player refs are refused in CONTAINERS mode, without an owner, or for an OfflineOwner;
		// the owner's method_31548 serves as both identity and source identity.
		if (ref.player()) {
			if (plan.options.mode() == MaterialOptions.SourceMode.CONTAINERS
					|| owner == null
					|| owner instanceof OfflineOwner) return null;
			return new View(ref, Inventories.player(owner), owner.method_31548(), owner.method_31548());
		}
		if (plan.options.mode() == MaterialOptions.SourceMode.INVENTORY) return null;
		var pos = ref.pos();
		// PaidWorld.loaded may throw PaidWorld.Wait; the discovery branches of Scan.tick swallow
		// it, but a reopen of the current view does not.
		PaidWorld.loaded(level, pos);
		class_2680 state = level.method_8320(pos);
		class_2586 entity = level.method_8321(pos);
		// Positions without a block entity, or whose entity is a class_2611, are never sources.
		if (entity == null || entity instanceof class_2611) return null;
		var components = new ArrayList<class_2338>();
		components.add(pos);
		var identity = pos;
		// For the two-part case, the mate must be the same block with the opposite field_10770
		// value and the same field_10768; any mismatch rejects the whole source. The identity is
		// whichever half compares lower with method_10265, so both halves resolve to one identity.
		if (state.method_26204() instanceof class_2281 && state.method_11654(class_2281.field_10770) != class_2745.field_12569) {
			var mate = pos.method_10093(class_2281.method_9758(state));
			PaidWorld.loaded(level, mate);
			class_2680 mateState = level.method_8320(mate);
			if (mateState.method_26204() != state.method_26204()
					|| mateState.method_11654(class_2281.field_10770) != state.method_11654(class_2281.field_10770).method_11824()
					|| mateState.method_11654(class_2281.field_10768) != state.method_11654(class_2281.field_10768
			)) return null;
			components.add(mate);
			identity = pos.method_10265(mate) <= 0 ? pos : mate;
		}
		// It is enough for one half to lie within distance 10 of the plan bounds.
		if (components.stream().noneMatch(component -> plan.bounds().withinDistance(new GridPos(
				component.method_10263(),
				component.method_10264(),
				component.method_10260()
		), 10))) return null;
		// Every half must pass every check; exclusion is tested for the half itself and for the
		// shared identity, so excluding either position of a pair excludes the pair.
		for (var component : components) {
			var part = level.method_8321(component);
			if (plan.options.excluded().contains(component)
					|| plan.options.excluded().contains(identity)
					|| replaced.test(component)
					|| part instanceof class_2621 loot && loot.method_54869() != null
					|| owner == null
					|| !level.method_8505(owner, component)
					|| Events.post(new MaterialInspection.SupplyAccessEvent(owner, component)).isCanceled()
					|| part instanceof class_2624 container && !container.method_17489(owner)) return null;
		}
		// Sides are configured per identity and default to field_11036; a ref carrying any other
		// side is refused, so a saved ref goes stale when the configured side changes.
		class_2350 side = plan.options.sides().getOrDefault(identity, class_2350.field_11036);
		if (side != ref.side()) return null;
		ItemAccess handler = Inventories.block(level, pos, state, entity, side);
		if (handler == null) return null;
		// The returned ref is rebuilt on the identity position, so opening either half yields an
		// equal Ref. sourceIdentity is the block entity object, which tick compares by reference
		// to detect replacement.
		return new View(new Ref(false, identity, side), handler, state.method_26204() instanceof class_2281 ? identity : handler.identity(), level.method_8321(identity));
	}

	public static boolean eligible(SurvivalPlan plan, Ref source, int slot) {
		// Container slots are always eligible. Player slots must be in 0..35 and not protected, so
		// slot 36 and above are never taken.
		return !source.player() || slot >= 0 && slot < 36 && !plan.options.protectedSlots().contains(slot);
	}

	/**
	 * refs is the live, expiring list; latest keeps the last published list even after clear();
	 * knownStock and preferred only grow from scans.
	 */
	public static final class SourceCache {
		private List<Ref> refs;
		private List<Ref> latest = List.of();
		private long expires;
		private final Set<Ref> knownStock = new HashSet<>();
		private final Map<ItemKey, Ref> preferred = new HashMap<>();

		/**
		 * Only the expiring list is dropped; latest, knownStock and preferred survive.
		 */
		public void clear() { refs = null; }

		private List<Ref> get(long time) { return refs != null && time < expires ? refs : null; }

		/**
		 * Player refs are stripped before storing. Stored at time 100, the list is served by get
		 * for times 100 through 119.
		 */
		private void put(long time, List<Ref> sources) {
			refs = sources.stream().filter(r -> !r.player()).toList();
			latest = refs;
			expires = time + 20L;
		}

		/**
		 * Preferred refs for the wanted keys come first, then discovered refs; the LinkedHashSet
		 * drops duplicates and keeps first positions. Null is returned only when there are no
		 * preferred refs and nothing was discovered.
		 */
		private List<Ref> ordered(List<Ref> discovered, Set<ItemKey> wanted) {
			var result = new LinkedHashSet<Ref>();
			for (var key : wanted) {
				var ref = preferred.get(key);
				if (ref != null) result.add(ref);
			}
			if (discovered != null) result.addAll(discovered);
			return result.isEmpty() && discovered == null ? null : List.copyOf(result);
		}

		/**
		 * Only a Wait with reason "chunks" counts; other Wait reasons from known sources are
		 * ignored.
		 */
		private boolean missingChunks(class_3218 level) {
			for (var ref : knownStock) try {
				PaidWorld.loaded(level, ref.pos());
			} catch (PaidWorld.Wait wait) {
				if (wait.reason.equals("chunks")) return true;
			}
			return false;
		}
	}

	/** Incremental source inventory for one owner. No allocation happens here. */
	public static final class Scan {
		private final class_3218 level;
		private final class_3222 owner;
		private final SurvivalPlan plan;
		private final Predicate<class_2338> replaced;
		/**
		 * Chunk positions as longs; empty unless the cache missed, so cache hits do no world
		 * discovery.
		 */
		private final Iterator<Long> chunks;
		private Iterator<class_2338> positions = Collections.emptyIterator();
		/**
		 * Identities already opened, so two refs reaching the same inventory are scanned once.
		 */
		private final Set<Object> seen = new HashSet<>();
		private final List<View> views = new ArrayList<>();
		private final List<Slot> slots = new ArrayList<>();
		private final Map<ItemKey, Long> stock = new HashMap<>();
		/**
		 * Shared with distinctAmount across every handler in this scan.
		 */
		private final Set<Object> counted = new HashSet<>();
		private final Set<Ref> seenRefs = new HashSet<>();
		/**
		 * Null when no costs were given; the scan then records every matching slot instead of
		 * stopping once needs are met.
		 */
		private final Map<ItemKey, Long> quota;
		private final Map<ItemKey, Long> availableNow = new HashMap<>();
		private final boolean rediscovered;
		private final boolean destinationsOnly;
		private View current;
		/**
		 * Next slot index to read in current.
		 */
		private int slot;
		private boolean playerAdded;
		private boolean done;
		private final SourceCache cache;
		private final Iterator<Ref> cached;

		public Scan(class_3218 level, class_3222 owner, SurvivalPlan plan, Predicate<class_2338> replaced) {
			this(level, owner, plan, replaced, null);
		}

		public Scan(
				class_3218 level,
				class_3222 owner,
				SurvivalPlan plan,
				Predicate<class_2338> replaced,
				SourceCache cache
		) {
			this(level, owner, plan, replaced, cache, null);
		}

		public Scan(
				class_3218 level,
				class_3222 owner,
				SurvivalPlan plan,
				Predicate<class_2338> replaced,
				SourceCache cache,
				List<PlacementCosts.Ingredient> costs
		) { this(level, owner, plan, replaced, cache, costs, false); }

		/** Destination-only availability scan; never admits sources to the cache or slots. */
		public static Scan destinations(class_3218 level, class_3222 owner, SurvivalPlan plan, Predicate<class_2338> replaced) {
			return new Scan(level, owner, plan, replaced, null, null, true);
		}

		private Scan(class_3218 level, class_3222 owner, SurvivalPlan plan, Predicate<class_2338> replaced, SourceCache cache, List<PlacementCosts.Ingredient> costs, boolean destinationsOnly) {
			this.destinationsOnly = destinationsOnly;
			this.level = level;
			this.owner = owner;
			this.plan = plan;
			this.replaced = replaced;
			this.cache = cache;
			this.quota = costs == null ? null : new HashMap<>();
			// Duplicate cost keys are summed with addExact, so an overflow throws
			// ArithmeticException.
			if (costs != null) for (var cost : costs) this.quota.merge(cost.key(), (long)cost.count(), Math::addExact);
			var refs = cache == null ? null : cache.get(level.method_8510());
			this.rediscovered = refs == null;
			// Preferred ordering is used only when there is both a cache and a quota; otherwise
			// the hints are the cached list or null.
			var hints = cache != null && quota != null ? cache.ordered(refs, quota.keySet()) : refs;
			this.cached = hints == null ? null : hints.iterator();
			this.chunks = rediscovered ? LoadedChunks.iterator(level) : Collections.emptyIterator();
		}

		public boolean done() { return done; }

		public List<Slot> slots() {
			if (!done) throw new IllegalStateException("Source scan unfinished");
			return List.copyOf(slots);
		}

		/**
		 * Quota scans also report the cache's latest refs and a player Ref at field_10980 with
		 * side field_11036, unless the mode is CONTAINERS.
		 */
		public List<Ref> sources() {
			var result = new LinkedHashSet<>(views.stream().map(View::ref).toList());
			if (quota != null && cache != null) result.addAll(cache.latest);
			if (quota != null && plan.options.mode() != MaterialOptions.SourceMode.CONTAINERS)
				result.add(new Ref(true, class_2338.field_10980, class_2350.field_11036));
			return List.copyOf(result);
		}

		public Map<ItemKey, Long> stock() { return Map.copyOf(stock); }

		public String shortageReason() {
			// Reports "chunks" when any known stock source sits in an unloaded chunk, which only
			// works when a cache was given.
			return cache != null && cache.missingChunks(level) ? "chunks" : "materials";
		}

		/** Scan a bounded amount; candidates that cannot be opened yet are skipped. */
		public void tick(long deadline, int budget) {
			// Each iteration does one unit of work in this priority: finish once the quota is met,
			// read one slot of the current view, open one cached hint, open one block-entity
			// position, load one chunk's positions, open the player, or finish. It stops at budget
			// steps or at the nanoTime deadline.
			for (int step = 0; step < budget && !done && System.nanoTime() < deadline; step++) {
				// With quota {stone: 64} and 64 stone available the scan ends early; an empty
				// quota ends it on the first step.
				if (quota != null && quota.entrySet().stream().allMatch(entry -> availableNow.getOrDefault(entry.getKey(), 0L) >= entry.getValue())) {
					done = true;
					continue;
				}
				if (current != null) {
					// Destination scans open sources but never read their slots.
					if (destinationsOnly) { current = null; continue; }
					// The source is reopened on every slot step; if it is gone or its block entity
					// object has changed, the whole scan aborts with "sources_changed".
					var reopened = open(level, owner, plan, current.ref(), replaced);
					if (reopened == null || reopened.sourceIdentity() != current.sourceIdentity()) throw new PaidWorld.Wait("sources_changed");
					current = reopened;
					if (slot >= current.handler().getSlots()) {
						current = null;
						continue;
					}
					int index = slot++;
					if (!eligible(plan, current.ref(), index)) continue;
					class_1799 before = current.handler().getStackInSlot(index).method_7972();
					if (before.method_7960() || !plan.materialItems.contains(before.method_7909())) continue;
					ItemKey key;
					try {
						// Items whose key cannot be built are skipped, not fatal.
						key = ItemKey.of(before, level.method_30349());
					} catch (IllegalArgumentException tooLarge) {
						continue;
					}
					// Stacks are skipped when the plan does not require the key, or when a quota
					// exists and that key is unwanted or already covered.
					if (!plan.requirements.contains(key) || quota != null && (!quota.containsKey(key) || availableNow.getOrDefault(key, 0L) >= quota.get(key))) continue;
					// The extraction is only simulated; if the slot then differs from the copy
					// taken before, the handler counts as broken and ProviderFailure is thrown.
					class_1799 offered = current.handler().extractItem(index, before.method_7947(), true);
					if (!class_1799.method_7973(before, current.handler().getStackInSlot(index))) throw new ItemAccounting.ProviderFailure();
					if (offered.method_7960() || !class_1799.method_31577(before, offered)) continue;
					// stored feeds stock, while count, further capped by the simulated offer,
					// feeds availability. With 64 in the slot, a distinct amount of 40 and an
					// offer of 32, stock gains 40 and availableNow gains 32.
					int stored = Math.min(before.method_7947(), current.handler().distinctAmount(index, counted));
					int count = Math.min(stored, offered.method_7947());
					if (count <= 0) continue;
					slots.add(new Slot(current.ref(), index, before, count));
					stock.merge(key, (long)stored, Math::addExact);
					availableNow.merge(key, (long)count, Math::addExact);
					// Only container sources become known stock or preferred hints; the latest
					// supplier of a key replaces the earlier one.
					if (cache != null && !current.ref().player()) { cache.knownStock.add(current.ref()); cache.preferred.put(key, current.ref()); }
				} else if (cached != null && cached.hasNext()) {
					try {
						var view = open(level, owner, plan, cached.next(), replaced);
						// The ref is recorded even when its identity was already seen, so that ref
						// is not retried.
						if (view != null && seenRefs.add(view.ref()) && seen.add(view.identity())) {
							current = view;
							slot = 0;
							views.add(view);
						}
					} catch (PaidWorld.Wait ignored) { }
				} else if (plan.options.mode() != MaterialOptions.SourceMode.INVENTORY && positions.hasNext()) {
					var pos = positions.next();
					// Block entities far from the plan are dropped before any chunk check or open.
					if (!plan.bounds().withinDistance(new GridPos(
							pos.method_10263(),
							pos.method_10264(),
							pos.method_10260()
					), 10)) continue;
					try {
						PaidWorld.loaded(level, pos);
						class_2680 st = level.method_8320(pos);
						var canonical = pos;
						// This works out the same lower half that open uses as the identity, so
						// the side lookup matches the configured key.
						if (st.method_26204() instanceof class_2281 && st.method_11654(class_2281.field_10770) != class_2745.field_12569) {
							var mate = pos.method_10093(class_2281.method_9758(st));
							if (mate.method_10265(pos) < 0) canonical = mate;
						}
						var view = open(level, owner, plan, new Ref(false, pos, plan.options.sides().getOrDefault(canonical, class_2350.field_11036)), replaced);
						if (view != null && seenRefs.add(view.ref()) && seen.add(view.identity())) {
							current = view;
							slot = 0;
							views.add(view);
						}
					} catch (PaidWorld.Wait ignored) { }
				} else if (plan.options.mode() != MaterialOptions.SourceMode.INVENTORY && chunks.hasNext()) {
					var pos = new class_1923(chunks.next());
					GridBounds bounds = plan.bounds();
					// Keeps chunks whose x and z extents overlap the plan bounds widened by 10 on
					// each side.
					if (pos.method_8327() >= bounds.min().x() - 10L && pos.method_8326() <= bounds.max().x() + 10L && pos.method_8329() >= bounds.min().z() - 10L && pos.method_8328() <= bounds.max().z() + 10L) {
						class_2818 chunk = level.method_14178().method_21730(pos.field_9181, pos.field_9180);
						// The block-entity keys are copied, so changes in the world during the
						// scan do not disturb iteration; a null chunk is skipped.
						if (chunk != null) positions = List.copyOf(chunk.method_12214().keySet()).iterator();
					}
				} else if (!playerAdded) {
					// The player is tried once, after all container discovery.
					playerAdded = true;
					var view = open(level, owner, plan, new Ref(true, class_2338.field_10980, class_2350.field_11036), replaced);
					if (view != null) {
						current = view;
						slot = 0;
						views.add(view);
					}
				} else {
					done = true;
					// Only a full discovery scan without a quota refreshes the cache, so
					// quota-trimmed or hint-driven scans never publish partial lists.
					if (cache != null && rediscovered && quota == null) cache.put(level.method_8510(), sources());
				}
			}
		}
	}

	/** Allocation in slot order; waits on materials when the costs cannot be covered. */
	public static List<Take> allocate(List<Slot> slots, List<PlacementCosts.Ingredient> costs) {
		// Uses the default registries from field_40585 to build item keys.
		return allocate(slots, costs, class_5455.field_40585);
	}

	/**
	 * Needs are summed per key, and each slot in list order gives min(available, remaining). Stone
	 * costs of 100 over two slots of 64 give takes of 64 and 36. Slots whose key is not in the
	 * costs are skipped. Any unmet key throws Wait("materials") after the pass, and no takes are
	 * returned.
	 */
	public static List<Take> allocate(List<Slot> slots, List<PlacementCosts.Ingredient> costs, class_7225.class_7874 registries) {
		var remaining = new HashMap<ItemKey, Integer>();
		for (var cost : costs) remaining.merge(cost.key(), cost.count(), Math::addExact);
		var takes = new ArrayList<Take>();
		for (var slot : slots) {
			var before = slot.before();
			if (before.method_7960()) continue;
			ItemKey key;
			try {
				key = ItemKey.of(before, registries);
			} catch (IllegalArgumentException tooLarge) {
				continue;
			}
			int count = Math.min(slot.available(), remaining.getOrDefault(key, 0));
			if (count <= 0) continue;
			takes.add(new Take(slot, count));
			remaining.put(key, remaining.get(key) - count);
		}
		if (remaining.values().stream().anyMatch(left -> left > 0)) throw new PaidWorld.Wait("materials");
		return takes;
	}
}
