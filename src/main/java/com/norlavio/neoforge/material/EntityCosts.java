/*
 * Turns saved schematic entity data into the item costs of placing those entities, plus manual
 * requirements (blocks and living entities) that items cannot pay for. resolve upgrades the saved
 * NBT to the running data version and builds a paid entity through SavedEntityData. It lists the
 * living entities of the upgraded graph as manual entries, then asks each graph member for its
 * costs: first through a posted ResolveEvent, then through schematic rules, then through built-in
 * item mappings. The per-member costs are summed per ingredient, and the snapshot loses its UUIDs
 * and receipt markers before it is wrapped in an Entry.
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

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartSpawner;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EntityCosts {
    private EntityCosts() {}

    /**
     * Maps each manual block entry of the schematic through the placement transform into world
     * coordinates; the four-argument Manual is used with block set to true, so the 4096 count cap
     * does not apply.
     */
    public static List<Manual> manualBlocks(SchematicData data,
                                            PlacementTransform transform) {
        return data.manualBlocks().stream().map(entry -> {
            var point = transform.apply(new GridPos(entry.pos().getX(),
                    entry.pos().getY(), entry.pos().getZ()));
            return new Manual(entry.type(),
                    new BlockPos(point.x(), point.y(), point.z()),
                    entry.count(), true);
        }).toList();
    }

    /**
     * Cost entry for a saved entity graph; the compact constructor copies data and costs, and it
     * rejects any node that lacks a registered string id, still carries a UUID or still holds a
     * receipt marker, which is why resolve strips those before building one.
     */
    public record Entry(CompoundTag data,
                        List<PlacementCosts.Ingredient> costs) {
        public Entry {
            data = data.copy();
            costs = List.copyOf(costs);
            SavedEntityData.bounded(data);
            for (CompoundTag node : EntityGraphs.nodes(data)) {
                if (Nbt.has(node, "id", Tag.TAG_STRING) &&
                        BuiltInRegistries.ENTITY_TYPE.containsKey(
                                Identifier.parse(node.getStringOr("id", ""))) &&
                        !node.contains("UUID") &&
                        !node.getCompoundOrEmpty(
                                "norlavio:entity_data").contains(
                                "norlavio:entity_receipt")) {
                    // Each node's Pos list is passed to SavedEntityData.position, the same reader
                    // resolve uses for the wrapper's position.
                    SavedEntityData.position(Nbt.list(node, "Pos", Tag.TAG_DOUBLE));
                } else {
                    throw new IllegalArgumentException("entity_data");
                }
            }
            // More than 64 separate cost ingredients are rejected with the same message that
            // costs() uses.
            if (costs.size() > 64) {
                throw new IllegalArgumentException("entity_cost");
            }
        }

        /**
         * Returns a copy so callers cannot change the stored tag.
         */
        public CompoundTag data() {
            return data.copy();
        }
    }

    /**
     * A requirement that must be supplied by hand at a world position; block separates manual
     * block entries from entity entries, and the three-argument form is for entities.
     */
    public record Manual(Identifier type, BlockPos pos, int count, boolean block) {
        public Manual(Identifier type, BlockPos pos, int count) {
            this(type, pos, count, false);
        }

        /**
         * The count must be at least 1, and non-block entries are capped at 4096; the type string
         * may have at most 256 characters, and each coordinate must be within 30,000,000.
         * Coordinates are widened to long before Math.abs so Integer.MIN_VALUE cannot stay
         * negative. For example, a count of 5000 passes for a block but fails for an entity.
         */
        public Manual(Identifier type, BlockPos pos, int count, boolean block) {
            this.type = Objects.requireNonNull(type);
            // The position is made immutable before it is checked and stored, so a mutable
            // BlockPos passed in cannot change the record later.
            pos = pos.immutable();
            if (type.toString().length() > 256 || count < 1 ||
                    !block && count > 4096 ||
                    Math.abs((long) pos.getX()) > 30_000_000L ||
                    Math.abs((long) pos.getZ()) > 30_000_000L ||
                    Math.abs((long) pos.getY()) > 30_000_000L) {
                throw new IllegalArgumentException("entity_data");
            }
            this.pos = pos;
            this.count = count;
            this.block = block;
        }
    }

    /**
     * entry is null when no entity could be prepared, and manual is copied either way.
     */
    public record Result(Entry entry, List<Manual> manual) {
        public Result {
            manual = List.copyOf(manual);
        }
    }

    /**
     * Posted once per graph member so that listeners can supply that entity's costs; if no
     * listener calls resolve, costs stays null and costs() falls back to its defaults.
     */
    public static final class ResolveEvent extends Event {
        public final EntityType<?> type;
        public final HolderLookup.Provider registries;
        private final CompoundTag data;
        private List<PlacementCosts.Ingredient> costs;

        private ResolveEvent(Entity entity) {
            type = entity.getType();
            registries = entity.registryAccess();
            data = EntityGraphs.single(SavedEntityData.snapshot(entity));
        }

        public CompoundTag data() {
            return data.copy();
        }

        /**
         * A later call replaces an earlier one, and the list is copied.
         */
        public void resolve(List<PlacementCosts.Ingredient> costs) {
            this.costs = List.copyOf(costs);
        }
    }

    public static Result resolve(ServerLevel level, CompoundTag wrapper,
                                 int dataVersion,
                                 PlacementTransform transform) {
        // Creating entities and reading registries here must happen on the server thread.
        if (!level.getServer().isSameThread())
            throw new IllegalStateException(
                    "Entity costs require the server thread");
        // The wrapper is copied so that upgrading its nbt child leaves the caller's tag untouched;
        // the upgraded data is then prepared against the running game's data version.
        CompoundTag prepared = wrapper.copy();
        prepared.put("nbt", SavedEntityData.upgrade(
                wrapper.getCompoundOrEmpty("nbt"), dataVersion));
        Entity entity = SavedEntityData.preparePaid(level, prepared,
                SharedConstants.getCurrentVersion().dataVersion().version(),
                transform, UUID.randomUUID(), UUID.randomUUID());
        var manual = new ArrayList<Manual>();
        // The anchor is the block containing the wrapper's transformed pos, and every manual
        // living-entity entry shares this one position.
        var anchor = BlockPos.containing(SavedEntityData.point(
                SavedEntityData.position(
                        Nbt.list(wrapper, "pos", Tag.TAG_DOUBLE)),
                transform));
        // Manual entries are collected before the null check, so a Result without an entry can
        // still list living entities to supply.
        collectManual(level, prepared.getCompoundOrEmpty("nbt"), anchor,
                manual);
        if (entity == null) return new Result(null, manual);
        // Each cost is keyed with its count fixed at 1, so entries for the same item and remainder
        // land on one key; counts are summed with addExact, so overflow throws instead of
        // wrapping. For example, two stands costing one armor stand each become a single
        // ingredient of count 2, kept in first-seen order.
        var grouped = new LinkedHashMap<PlacementCosts.Ingredient, Integer>();
        for (Entity member : EntityGraphs.members(entity)) {
            for (var cost : costs(level, member)) {
                var key = new PlacementCosts.Ingredient(cost.key(), 1,
                        cost.remainder());
                grouped.merge(key, cost.count(), Math::addExact);
            }
        }
        var costs = new ArrayList<PlacementCosts.Ingredient>();
        grouped.forEach((key, count) -> costs.add(
                new PlacementCosts.Ingredient(key.key(), count,
                        key.remainder())));
        // Each node drops its UUID and receipt marker, and drops its entity_data compound if that
        // leaves it empty, so the Entry constructor accepts the snapshot.
        var data = SavedEntityData.snapshot(entity);
        for (CompoundTag node : EntityGraphs.nodes(data)) {
            node.remove("UUID");
            node.getCompoundOrEmpty("norlavio:entity_data")
                    .remove("norlavio:entity_receipt");
            if (node.getCompoundOrEmpty("norlavio:entity_data")
                    .isEmpty())
                node.remove("norlavio:entity_data");
        }
        return new Result(new Entry(data, costs), manual);
    }

    /**
     * A listener's resolve wins; otherwise a schematic rule with a cost list is used; otherwise
     * built-in mappings cover item frames, paintings, armor stands, minecraft-namespace boats and
     * the listed minecarts. Anything else throws entity_cost.
     */
    private static List<PlacementCosts.Ingredient> costs(ServerLevel level,
                                                         Entity entity) {
        var event = new ResolveEvent(entity);
        Events.post(event);
        var costs = event.costs;
        // The rule is consulted only when no listener answered, and a rule with a null cost falls
        // through to the defaults.
        var rule = costs == null
                ? SchematicRules.entity(entity.getType())
                : null;
        if (rule != null && rule.cost() != null) {
            costs = rule.cost().stream().map(c ->
                    new PlacementCosts.Ingredient(c.item(), c.count(),
                            c.remainder())).toList();
        }
        if (costs == null) {
            // Only the listed types, or boats whose type id is in the minecraft namespace, may use
            // the defaults.
            if (!Set.of(VersionBridge.ITEM_FRAME, VersionBridge.GLOW_ITEM_FRAME,
                    VersionBridge.PAINTING, VersionBridge.ARMOR_STAND,
                    VersionBridge.MINECART, VersionBridge.CHEST_MINECART,
                    VersionBridge.FURNACE_MINECART, VersionBridge.TNT_MINECART,
                    VersionBridge.HOPPER_MINECART)
                    .contains(entity.getType()) &&
                    (!(entity instanceof AbstractBoat) ||
                            !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                                    .getNamespace().equals("minecraft")))
                throw new IllegalArgumentException("entity_cost");
            costs = new ArrayList<>();
            ItemStack base;
            // An item frame costs its frame item plus the displayed item, and an armor stand costs
            // the stand plus whatever it holds or wears in all six slots.
            if (entity instanceof ItemFrame frame) {
                base = new ItemStack(frame.getType() == VersionBridge.GLOW_ITEM_FRAME
                        ? Items.GLOW_ITEM_FRAME : Items.ITEM_FRAME);
                add(costs, frame.getItem(), level);
            } else if (entity instanceof Painting) {
                base = new ItemStack(Items.PAINTING);
            } else if (entity instanceof ArmorStand stand) {
                base = new ItemStack(Items.ARMOR_STAND);
                for (var slot : List.of(EquipmentSlot.MAINHAND,
                        EquipmentSlot.OFFHAND, EquipmentSlot.FEET,
                        EquipmentSlot.LEGS, EquipmentSlot.CHEST,
                        EquipmentSlot.HEAD)) {
                    add(costs, stand.getItemBySlot(slot), level);
                }
            } else if (entity instanceof AbstractBoat boat) {
                // Boats and the allowed minecarts cost their pick result; minecarts whose type
                // only an operator may give NBT, and spawner minecarts, are refused.
                base = boat.getPickResult();
            } else if (entity instanceof AbstractMinecart cart &&
                    !cart.getType().onlyOpCanSetNbt() &&
                    !(cart instanceof MinecartSpawner)) {
                base = cart.getPickResult();
            } else throw new IllegalArgumentException("entity_cost");
            // An empty pick result leaves nothing to charge, so it is refused.
            if (base == null || base.isEmpty())
                throw new IllegalArgumentException("entity_cost");
            add(costs, base, level);
        }
        return costs;
    }

    /**
     * Empty stacks are skipped; each other stack costs its full count with an air remainder, keyed
     * by ItemKey so its component data is kept.
     */
    private static void add(List<PlacementCosts.Ingredient> costs,
                            ItemStack stack, ServerLevel level) {
        if (!stack.isEmpty())
            costs.add(new PlacementCosts.Ingredient(
                    ItemKey.of(stack, level.registryAccess()),
                    stack.getCount(), Items.AIR));
    }

    /**
     * Every node must name a creatable entity type other than the player; each node that
     * SavedEntityData.living reports as living becomes a Manual of count 1 at pos. The created
     * entity serves only this check.
     */
    private static void collectManual(ServerLevel level, CompoundTag data,
                                      BlockPos pos, List<Manual> output) {
        for (CompoundTag node : EntityGraphs.nodes(data)) {
            EntityType<?> type = Port26.entityType(node)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "entity_type"));
            Entity entity = Port26.create(type, level);
            if (entity == null || type == VersionBridge.PLAYER) {
                throw new IllegalArgumentException("entity_type");
            }
            if (SavedEntityData.living(entity)) {
                output.add(new Manual(BuiltInRegistries.ENTITY_TYPE.getKey(type),
                        pos, 1));
            }
        }
    }
}
