/*
 * Finds material items that a survival build can draw from in nearby containers and in the owner's
 * inventory, and plans which slots pay a cost list. A Scan is ticked in bounded steps: it first
 * opens cached or preferred refs, then walks the block entities of loaded chunks near the plan
 * bounds, then the owner's inventory, and records each usable slot with the count it can supply.
 * open turns a Ref into a View, or null when the source may not be used. allocate then turns the
 * recorded slots into Takes that cover the costs. SourceCache keeps discovered container refs for
 * 20 game ticks and remembers which container last held each item.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

public final class Supplies {
    public record Ref(boolean player, BlockPos pos, Direction side) {
        /**
         * The position is made immutable so that a caller's mutable BlockPos cannot later change
         * the ref's equality or hash.
         */
        public Ref { pos = pos.immutable(); }
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("Player", player);
            tag.putIntArray("Pos", SurvivalCodec.pos(pos));
            tag.putString("Side", side.getName());
            return tag;
        }
        /**
         * A missing Player flag reads as false; a missing or unknown side name makes
         * Direction.byName yield null, which requireNonNull turns into an exception.
         */
        public static Ref read(CompoundTag tag) {
            return new Ref(tag.getBooleanOr("Player", false), SurvivalCodec.pos(Nbt.ints(tag, "Pos")),
                Objects.requireNonNull(Direction.byName(tag.getStringOr("Side", ""))));
        }
    }
    /**
     * identity is used to deduplicate sources that share storage, such as both halves of a double
     * chest. sourceIdentity is compared by reference on every reopen to detect that the underlying
     * block entity was swapped.
     */
    public record View(Ref ref, ItemAccess handler, Object identity, Object sourceIdentity) {}
    public record Slot(Ref source, int slot, ItemStack before, int available) {
        /**
         * The stack is copied on the way in and on the way out, and available must lie in
         * 0..count, so a record cannot overstate what its slot held.
         */
        public Slot { before = before.copy(); if (available < 0 || available > before.getCount()) throw new IllegalArgumentException("Invalid available count"); }
        public ItemStack before() { return before.copy(); }
    }
    /**
     * refs is the discovery result, valid until expires; latest survives clear() and is still used
     * by quota scans in sources().
     */
    public static final class SourceCache {
        private List<Ref> refs;
        private List<Ref> latest = List.of();
        private long expires;
        private final Set<Ref> knownStock = new HashSet<>();
        private final Map<ItemKey, Ref> preferred = new HashMap<>();

        public void clear() { refs = null; }

        /**
         * A list stored at time t is returned for t through t+19 and null from t+20 on, or after
         * clear().
         */
        private List<Ref> get(long time) { return refs == null || time >= expires ? null : refs; }
        private void put(long time, List<Ref> sources) {
            // Player refs are dropped because every scan re-adds the owner's inventory by itself.
            refs = sources.stream().filter(r -> !r.player()).toList();
            latest = refs;
            expires = time + 20L;
        }
        /**
         * Preferred refs for the wanted keys come first, then discovered refs; the LinkedHashSet
         * keeps each ref at its first position. Null is returned only when nothing is preferred
         * and discovery has expired, so the cached branch is skipped.
         */
        private List<Ref> ordered(List<Ref> discovered, Set<ItemKey> wanted) {
            var result = new LinkedHashSet<Ref>();
            for (ItemKey key : wanted) {
                Ref ref = preferred.get(key);
                if (ref != null) result.add(ref);
            }
            if (discovered != null) result.addAll(discovered);
            return result.isEmpty() && discovered == null ? null : List.copyOf(result);
        }
        /**
         * Only a wait whose reason is "chunks" counts; refs that fail for other reasons are
         * ignored.
         */
        private boolean missingChunks(ServerLevel level) {
            for (Ref ref : knownStock) {
                try { PaidWorld.loaded(level, ref.pos()); }
                catch (PaidWorld.Wait wait) { if (wait.reason.equals("chunks")) return true; }
            }
            return false;
        }
    }
    public static final class Scan {
        private final ServerLevel level; private final ServerPlayer owner; private final SurvivalPlan plan; private final Predicate<BlockPos> replaced;
        private final Iterator<Long> chunks; private Iterator<BlockPos> positions = Collections.emptyIterator();
        private final Set<Object> seen = new HashSet<>(); private final List<View> views = new ArrayList<>(); private final List<Slot> slots = new ArrayList<>();
        private final Map<ItemKey, Long> stock = new HashMap<>(); private final Set<Object> counted = new HashSet<>(); private final Set<Ref> seenRefs = new HashSet<>();
        /**
         * quota is null for a full discovery scan; otherwise it holds the summed cost per key and
         * the scan may stop as soon as availableNow covers it.
         */
        private final Map<ItemKey, Long> quota; private final Map<ItemKey, Long> availableNow = new HashMap<>(); private final boolean rediscovered; private final boolean destinationsOnly;
        private View current; private int slot; private boolean playerAdded, done; private final SourceCache cache; private final Iterator<Ref> cached;

        public Scan(ServerLevel level, ServerPlayer owner, SurvivalPlan plan, Predicate<BlockPos> replaced) { this(level, owner, plan, replaced, null); }
        public Scan(ServerLevel level, ServerPlayer owner, SurvivalPlan plan, Predicate<BlockPos> replaced, SourceCache cache) {
            this(level, owner, plan, replaced, cache, null);
        }
        public Scan(ServerLevel level, ServerPlayer owner, SurvivalPlan plan, Predicate<BlockPos> replaced,
                    SourceCache cache, List<PlacementCosts.Ingredient> costs) {
            this(level, owner, plan, replaced, cache, costs, false);
        }
        public static Scan destinations(ServerLevel level, ServerPlayer owner, SurvivalPlan plan, Predicate<BlockPos> replaced) {
            return new Scan(level, owner, plan, replaced, null, null, true);
        }
        private Scan(ServerLevel level, ServerPlayer owner, SurvivalPlan plan, Predicate<BlockPos> replaced,
                    SourceCache cache, List<PlacementCosts.Ingredient> costs, boolean destinationsOnly) {
            this.destinationsOnly = destinationsOnly; this.level = level; this.owner = owner; this.plan = plan; this.replaced = replaced; this.cache = cache;
            quota = costs == null ? null : new HashMap<>();
            // Summing duplicate costs with addExact throws ArithmeticException instead of wrapping
            // on overflow.
            if (costs != null) costs.forEach(cost -> quota.merge(cost.key(), (long) cost.count(), Math::addExact));
            var cachedRefs = cache == null ? null : cache.get(level.getGameTime());
            // Loaded chunks are walked only when there is no cache or its list has expired;
            // otherwise only the hinted refs and the owner's inventory are visited.
            rediscovered = cachedRefs == null;
            var hints = cache != null && quota != null ? cache.ordered(cachedRefs, quota.keySet()) : cachedRefs;
            cached = hints == null ? null : hints.iterator();
            chunks = rediscovered ? LoadedChunks.iterator(level) : Collections.emptyIterator();
        }
        public boolean done() { return done; }
        public List<Slot> slots() { if (!done) throw new IllegalStateException("Source scan unfinished"); return List.copyOf(slots); }
        /**
         * A quota scan may finish before visiting every container, so it also reports the cache's
         * latest refs; the player ref is added unless the mode is CONTAINERS.
         */
        public List<Ref> sources() {
            var result = new LinkedHashSet<>(views.stream().map(View::ref).toList());
            if (quota != null && cache != null) result.addAll(cache.latest);
            if (quota != null && plan.options.mode() != MaterialOptions.SourceMode.CONTAINERS)
                result.add(new Ref(true, BlockPos.ZERO, Direction.UP));
            return List.copyOf(result);
        }
        public Map<ItemKey, Long> stock() { return Map.copyOf(stock); }
        /**
         * A shortage is blamed on chunks only when some container that once held stock now sits in
         * an unloaded chunk.
         */
        public String shortageReason() { return cache != null && cache.missingChunks(level) ? "chunks" : "materials"; }
        /**
         * Each step does one unit of work, in this priority: the next slot of the open view, the
         * next cached ref, the next block entity position, the next chunk, the owner's inventory
         * once, and then completion. A discovery scan with an expired cache stores its sources in
         * the cache when it completes.
         */
        public void tick(long deadline, int budget) {
            for (int step = 0; step < budget && !done && System.nanoTime() < deadline; step++) {
                // For example, a quota of 10 for a key with 12 already available ends the scan; an
                // empty quota ends it on the first step.
                if (quota != null && quota.entrySet().stream().allMatch(e -> availableNow.getOrDefault(e.getKey(), 0L) >= e.getValue())) { done = true; continue; }
                if (current != null) {
                    // A destinations scan only collects views and never reads their slots.
                    if (destinationsOnly) { current = null; continue; }
                    // The view is reopened on every step because the world can change between
                    // ticks; a vanished or replaced block entity aborts the scan with
                    // "sources_changed".
                    View reopened = Supplies.open(level, owner, plan, current.ref(), replaced);
                    if (reopened == null || reopened.sourceIdentity() != current.sourceIdentity()) throw new PaidWorld.Wait("sources_changed");
                    current = reopened;
                    if (slot >= current.handler().getSlots()) { current = null; continue; }
                    // The slot index advances before any check, so a skipped slot is never
                    // revisited.
                    int i = slot++;
                    if (!Supplies.eligible(plan, current.ref(), i)) continue;
                    ItemStack stack = current.handler().getStackInSlot(i).copy();
                    if (stack.isEmpty() || !plan.materialItems.contains(stack.getItem())) continue;
                    ItemKey key; try { key = ItemKey.of(stack, level.registryAccess()); } catch (IllegalArgumentException tooLarge) { continue; }
                    // A slot is skipped when its item is not required, or when a quota scan has no
                    // quota for it or has already met it.
                    if (!plan.requirements.contains(key) || quota != null && (!quota.containsKey(key) || availableNow.getOrDefault(key, 0L) >= quota.get(key))) continue;
                    ItemStack offered = current.handler().extractItem(i, stack.getCount(), true);
                    // After the extract call with true, the slot must still hold exactly the
                    // copied stack; any change is treated as a provider failure.
                    if (!ItemStack.matches(stack, current.handler().getStackInSlot(i)))
                        throw new ItemAccounting.ProviderFailure();
                    if (offered.isEmpty() || !ItemStack.isSameItemSameComponents(stack, offered)) continue;
                    // stock records the stored amount, but only the extractable part counts as
                    // available. For example, 64 stored with 16 offered adds 64 to stock and 16 to
                    // availableNow and to the Slot.
                    int stored = Math.min(stack.getCount(), current.handler().distinctAmount(i, counted));
                    int count = Math.min(stored, offered.getCount());
                    if (count <= 0) continue;
                    slots.add(new Slot(current.ref(), i, stack, count)); stock.merge(key, (long) stored, Math::addExact);
                    availableNow.merge(key, (long) count, Math::addExact);
                    // Only containers are remembered, as known stock and as the preferred source
                    // for this key, so later scans try them first.
                    if (cache != null && !current.ref().player()) { cache.knownStock.add(current.ref()); cache.preferred.put(key, current.ref()); }
                } else if (cached != null && cached.hasNext()) {
                    try {
                        View view = Supplies.open(level, owner, plan, cached.next(), replaced);
                        // Both the ref and the storage identity must be new, so a double chest
                        // reached through either half is read only once.
                        if (view != null && seenRefs.add(view.ref()) && seen.add(view.identity())) { current = view; slot = 0; views.add(view); }
                    } catch (PaidWorld.Wait ignored) { }
                } else if (plan.options.mode() != MaterialOptions.SourceMode.INVENTORY && positions.hasNext()) {
                    BlockPos p = positions.next();
                    // Block entities more than 10 blocks from the plan bounds are ignored.
                    if (!plan.bounds().withinDistance(new GridPos(p.getX(), p.getY(), p.getZ()), 10)) continue;
                    try {
                        PaidWorld.loaded(level, p); BlockState state = level.getBlockState(p); BlockPos canonical = p;
                        // Side settings of a double chest are stored under its lower half.
                        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                            BlockPos mate = p.relative(ChestBlock.getConnectedDirection(state));
                            if (mate.compareTo(p) < 0) canonical = mate;
                        }
                        // The side is looked up under the chest's canonical half, the same key
                        // open uses, so that open's side check accepts the ref.
                        Ref ref = new Ref(false, p, plan.options.sides().getOrDefault(canonical, Direction.UP));
                        View view = Supplies.open(level, owner, plan, ref, replaced);
                        if (view != null && seenRefs.add(view.ref()) && seen.add(view.identity())) { current = view; slot = 0; views.add(view); }
                    } catch (PaidWorld.Wait ignored) { }
                } else if (plan.options.mode() != MaterialOptions.SourceMode.INVENTORY && chunks.hasNext()) {
                    // A chunk is skipped when its x or z span lies more than 10 blocks outside the
                    // bounds. With bounds min x = 100, a chunk whose max x is 89 is skipped. The
                    // long arithmetic keeps the margin from overflowing.
                    ChunkPos pos = ChunkPos.unpack(chunks.next()); GridBounds b = plan.bounds();
                    if (pos.getMaxBlockX() < b.min().x() - 10L || pos.getMinBlockX() > b.max().x() + 10L ||
                        pos.getMaxBlockZ() < b.min().z() - 10L || pos.getMinBlockZ() > b.max().z() + 10L) continue;
                    LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
                    // getChunkNow returns null for a chunk that is not loaded, and such a chunk is
                    // skipped. The positions are copied so later world edits cannot disturb the
                    // iteration.
                    if (chunk != null) positions = List.copyOf(chunk.getBlockEntities().keySet()).iterator();
                } else if (!playerAdded) {
                    // The owner's inventory is visited once, after all containers, and is not
                    // deduplicated through seen.
                    playerAdded = true; View view = Supplies.open(level, owner, plan, new Ref(true, BlockPos.ZERO, Direction.UP), replaced);
                    if (view != null) { current = view; slot = 0; views.add(view); }
                } else { done = true; if (cache != null && rediscovered && quota == null) cache.put(level.getGameTime(), sources()); }
            }
        }
    }
    public record Take(Slot source, int count) {}

    /**
     * True only for a non-empty stack whose components equal those of a fresh stack of the same
     * item.
     */
    public static boolean plain(ItemStack stack) {
        return !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()));
    }

    /**
     * Null means the source cannot be used; PaidWorld.loaded may instead throw a wait when a
     * needed chunk is not loaded.
     */
    public static View open(ServerLevel level, ServerPlayer owner, SurvivalPlan plan, Ref ref,
                            Predicate<BlockPos> replaced) {
        if (ref.player()) {
            // The owner's inventory is refused in CONTAINERS mode, without an owner, and for an
            // OfflineOwner.
            if (plan.options.mode() == MaterialOptions.SourceMode.CONTAINERS || owner == null || owner instanceof OfflineOwner) return null;
            return new View(ref, Inventories.player(owner), owner.getInventory(), owner.getInventory());
        }
        if (plan.options.mode() == MaterialOptions.SourceMode.INVENTORY) return null;
        BlockPos pos = ref.pos(); PaidWorld.loaded(level, pos); BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        // Ender chests are refused.
        if (be == null || be instanceof EnderChestBlockEntity) return null;
        List<BlockPos> parts = new ArrayList<>(); parts.add(pos); BlockPos identity = pos;
        // A double chest is identified by its lower half and both halves must match.
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state)); PaidWorld.loaded(level, other);
            BlockState partner = level.getBlockState(other);
            // The partner must be the same block, with the opposite chest type and the same
            // facing; a mismatched pair is refused as a whole.
            if (partner.getBlock() != state.getBlock() || partner.getValue(ChestBlock.TYPE) != state.getValue(ChestBlock.TYPE).getOpposite() ||
                partner.getValue(ChestBlock.FACING) != state.getValue(ChestBlock.FACING)) return null;
            // The half that compares lower identifies the whole chest.
            parts.add(other); identity = pos.compareTo(other) <= 0 ? pos : other;
        }
        // It is enough for either half to be within 10 blocks of the bounds.
        if (parts.stream().noneMatch(candidate -> plan.bounds().withinDistance(new GridPos(candidate.getX(), candidate.getY(), candidate.getZ()), 10))) return null;
        for (BlockPos p : parts) {
            BlockEntity entity = level.getBlockEntity(p);
            // If any half is excluded, replaced, has a loot table, cannot be interacted with, has
            // its access event canceled or cannot be opened by the owner, the whole source is
            // refused.
            if (plan.options.excluded().contains(p) || plan.options.excluded().contains(identity) ||
                replaced.test(p) || entity instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null ||
                owner == null || !level.mayInteract(owner, p) || Events.post(new MaterialInspection.SupplyAccessEvent(owner, p)).isCanceled() ||
                entity instanceof BaseContainerBlockEntity container && !container.canOpen(owner)) return null;
        }
        Direction side = plan.options.sides().getOrDefault(identity, Direction.UP);
        // A ref is accepted only on the side configured for the source's identity.
        if (side != ref.side()) return null;
        ItemAccess provider = Inventories.block(level, pos, state, be, side);
        // The returned ref is keyed by the identity position, so both halves of a chest yield one
        // Ref. Chests are deduplicated by that position and other blocks by the provider's
        // identity.
        return provider == null ? null : new View(new Ref(false, identity, side), provider, state.getBlock() instanceof ChestBlock ? identity : provider.identity(), level.getBlockEntity(identity));
    }

    public static boolean eligible(SurvivalPlan plan, Ref ref, int slot) {
        // Container slots are always eligible; player slots must be in 0..35 and not protected.
        return !ref.player() || slot >= 0 && slot < 36 && !plan.options.protectedSlots().contains(slot);
    }

    public static List<Take> allocate(List<Slot> slots, List<PlacementCosts.Ingredient> costs) {
        // Item keys are built with RegistryAccess.EMPTY.
        return allocate(slots, costs, RegistryAccess.EMPTY);
    }
    /**
     * Slots are consumed greedily in list order, up to each slot's available count and the key's
     * remaining need. For example, a cost of 10 with slots offering 6 and 8 yields takes of 6 and
     * 4.
     */
    public static List<Take> allocate(List<Slot> slots, List<PlacementCosts.Ingredient> costs,
                                      HolderLookup.Provider registries) {
        var remaining = new HashMap<ItemKey, Integer>();
        for (var cost : costs) remaining.merge(cost.key(), cost.count(), Math::addExact);
        var takes = new ArrayList<Take>();
        for (var slot : slots) {
            var stack = slot.before();
            if (stack.isEmpty()) continue;
            ItemKey key; try { key = ItemKey.of(stack, registries); }
            catch (IllegalArgumentException tooLarge) { continue; }
            int count = Math.min(slot.available(), remaining.getOrDefault(key, 0));
            if (count > 0) { takes.add(new Take(slot, count)); remaining.put(key, remaining.get(key) - count); }
        }
        // Any cost left uncovered throws a "materials" wait, and no partial allocation is
        // returned.
        if (remaining.values().stream().anyMatch(left -> left > 0)) throw new PaidWorld.Wait("materials");
        return takes;
    }
}
