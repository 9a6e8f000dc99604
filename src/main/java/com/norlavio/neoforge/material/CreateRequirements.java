/*
 * Reads Create's schematic item requirements through reflection to price placements and to keep
 * consumed items in archived block data. `Api.find` resolves the needed classes, registries,
 * methods and fields once into a static record. That record is null when Create or its API is
 * absent, and both public methods then return without effect. `preserveRequiredItems` compares the
 * live block entity's strict consumed items with the archived copy and restores missing item
 * entries that cover the difference. `resolve` turns one cell's requirement into a cost group or a
 * problem group.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Integrations;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SchematicData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Resolves placement costs through Create's schematic requirement API, loaded reflectively. */
public final class CreateRequirements {
    /**
     * Resolved once when the class loads; null turns every operation into a no-op.
     */
    private static final Api API = Api.find();

    private CreateRequirements() {}

    /** Copies item fields missing from the archive when Create's strict consumed requirements of the live block entity exceed those of the archived copy. */
    public static void preserveRequiredItems(BlockState state, BlockEntity blockEntity, CompoundTag original, CompoundTag archive,
                                             HolderLookup.Provider registries) {
        if (API == null) return;
        try {
            // Rebuilds a block entity from the archive, outside the world, so its requirement can
            // be compared with the live one.
            var clean = SavedBlockData.detached(state, blockEntity.getBlockPos(), archive, registries);
            var consumable = new HashMap<ItemKey, Integer>();
            // Sign 1 adds the live entity's counts and -1 subtracts the archived copy's, so what
            // remains is extra need. For example, live needs 3 and archive 1, giving a reserve of
            // 2.
            for (int sign : new int[] {1, -1}) {
                var requirement = API.of.invoke(null, state, sign == 1 ? blockEntity : clean);
                // An invalid requirement from either copy leaves the archive untouched.
                if ((boolean) API.invalid.invoke(requirement)) return;
                for (var required : (List<?>) API.items.invoke(requirement)) {
                    var stack = (ItemStack) API.stack.get(required);
                    if (stack.isEmpty() || !API.strict.isInstance(required) ||
                            !API.usage.get(required).toString().equals("CONSUME")) continue;
                    consumable.merge(ItemKey.of(stack, registries), sign * stack.getCount(), Integer::sum);
                }
            }
            for (var key : original.keySet()) {
                // Considers only top-level compound entries that the archive lacks and that have
                // both an id and a count.
                if (archive.contains(key) || !(original.get(key) instanceof CompoundTag stackTag) ||
                        !stackTag.contains("id") || !stackTag.contains("count")) continue;
                var stack = Port26.parseItem(registries, stackTag).orElse(ItemStack.EMPTY);
                if (stack.isEmpty()) continue;
                var itemKey = ItemKey.of(stack, registries);
                int reserve = consumable.getOrDefault(itemKey, 0);
                // A stack is restored only when its whole count fits the reserve: a reserve of 2
                // skips a stack of 3 but takes a stack of 2.
                if (reserve < stack.getCount()) continue;
                var safeStack = Integrations.load("net.createmod.catnip.components.ComponentProcessors")
                        .getMethod("withUnsafeComponentsDiscarded", ItemStack.class).invoke(null, stack);
                // Refuse stacks whose components Create would discard as unsafe.
                if (!ItemStack.isSameItemSameComponents(stack, (ItemStack) safeStack)) throw new IllegalArgumentException("data_adapter");
                archive.put(key, stackTag.copy());
                // Lowering the reserve stops a second entry of the same item from reusing the same
                // need.
                consumable.put(itemKey, reserve - stack.getCount());
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures surface with the same reason code as rejected components.
            throw new IllegalArgumentException("data_adapter", e);
        }
    }

    /** Returns null when no Create requirement applies to the cell; otherwise the consumed items or a problem group. */
    static PlacementCosts.Group resolve(SchematicData data, SchematicData.Cell cell, HolderLookup.Provider registries) {
        if (API == null) return null;
        try {
            var state = cell.state();
            // A fresh block entity is made only for states that have one.
            var freshEntity = state.hasBlockEntity() ? SavedBlockData.fresh(state, cell.position()) : null;
            // A cell has a block contract when its block implements Create's special interface or
            // is registered in the `BLOCKS` registry. The data contract applies the same test to
            // the block entity and its type.
            boolean blockContract = API.block.isInstance(state.getBlock()) || API.get.invoke(API.blocks, state.getBlock()) != null;
            boolean dataContract = freshEntity != null && (API.entity.isInstance(freshEntity) || API.get.invoke(API.entities, freshEntity.getType()) != null);
            if (!blockContract && !dataContract) return null;
            var blockEntity = freshEntity;
            if (blockEntity != null) {
                // Uses the identity transform (origin, no rotation, no mirroring) so the saved
                // data is read in untransformed form.
                var normalized = SavedBlockData.select(cell, data.dataVersion(), new PlacementTransform(new GridPos(0, 0, 0), 0, false, false),
                        false, registries);
                blockEntity = SavedBlockData.detached(state, cell.position(), normalized, registries);
            }
            var requirement = API.of.invoke(null, state, blockEntity);
            // An invalid requirement becomes an "unknown_cost" problem rather than zero cost.
            if ((boolean) API.invalid.invoke(requirement)) return problem(cell, "unknown_cost");
            var alternatives = new ArrayList<PlacementCosts.Ingredient>();
            for (var required : (List<?>) API.items.invoke(requirement)) {
                var stack = ((ItemStack) API.stack.get(required)).copy();
                if (stack.isEmpty()) continue;
                // Any non-consumed usage turns the whole cell into a problem instead of skipping
                // that item.
                if (!API.usage.get(required).toString().equals("CONSUME")) return problem(cell, "unknown_cost");
                // Strict requirements are keyed with the item's components; others use the plain
                // item.
                var key = API.strict.isInstance(required) ? ItemKey.of(stack, registries) : ItemKey.plain(stack.getItem());
                var remainder = Port26.craftingRemainder(stack.getItem());
                // Items without a crafting remainder record air.
                alternatives.add(new PlacementCosts.Ingredient(key, stack.getCount(),
                        remainder == null ? Items.AIR : remainder));
            }
            // An empty reason marks a resolved group; both position and member list hold only this
            // cell.
            return new PlacementCosts.Group(cell.position(), List.of(cell.position()), alternatives, "");
        } catch (ReflectiveOperationException | RuntimeException e) {
            return problem(cell, "data_adapter");
        }
    }

    private static PlacementCosts.Group problem(SchematicData.Cell cell, String reason) {
        // A problem group has no ingredients and carries the reason code.
        return new PlacementCosts.Group(cell.position(), List.of(cell.position()), List.of(), reason);
    }

    private record Api(Class<?> block, Class<?> entity, Class<?> strict, Object blocks, Object entities, Method get,
                       Method of, Method invalid, Method items, Field stack, Field usage) {
        static Api find() {
            try {
                String root = "com.simibubi.create.api.schematic.requirement.";
                var registries = Integrations.load(root + "SchematicRequirementRegistries");
                var simpleRegistry = Integrations.load("com.simibubi.create.api.registry.SimpleRegistry");
                String requirementName = "com.simibubi.create.content.schematics.requirement.ItemRequirement";
                var requirement = Integrations.load(requirementName);
                var stack = Integrations.load(requirementName + "$StackRequirement");
                return new Api(Integrations.load(root + "SpecialBlockItemRequirement"),
                        Integrations.load(root + "SpecialBlockEntityItemRequirement"),
                        Integrations.load(requirementName + "$StrictNbtStackRequirement"),
                        registries.getField("BLOCKS").get(null), registries.getField("BLOCK_ENTITIES").get(null),
                        simpleRegistry.getMethod("get", Object.class),
                        requirement.getMethod("of", BlockState.class, BlockEntity.class),
                        requirement.getMethod("isInvalid"), requirement.getMethod("getRequiredItems"),
                        stack.getField("stack"), stack.getField("usage"));
            } catch (ClassNotFoundException e) {
                return null;
            } catch (ReflectiveOperationException | LinkageError e) {
                // Other lookup failures mean Create is present but its API differs, so a warning
                // is logged.
                NorlaVio.LOGGER.warn("Create schematic cost contract is unavailable; exceptional costs remain unresolved", e);
                return null;
            }
        }
    }
}
