/*
 * Works out which items a survival placement of one schematic cell uses up, so that a two-block
 * bed, door or double plant is paid only once. resolve first tries CreateRequirements. If that
 * gives nothing, it pairs the cell with its partner using partner and lower, then takes a
 * SchematicRules cost if one exists. Otherwise it uses the block's own item times count, plus a
 * filled bucket for a fluid source. additionalItems reuses count to find how many more items will
 * top up a block that has already been placed.
 */
package com.norlavio.neoforge.material;

import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.schematic.SectionCells;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/** The items a survival placement consumes for each schematic block, with multi-block groups paid once. */
public final class PlacementCosts {
    /** Block state properties that count how many of the block's item the state holds. */
    private static final Set<String> COUNTED = Set.of("candles", "pickles", "eggs", "flower_amount",
            "segment_amount", "layers");

    private PlacementCosts() {}

    /** Items consumed by one placement; the remainder (air for none) goes back to the slot it was taken from. */
    public record Ingredient(ItemKey key, int count, Item remainder) {
        public Ingredient(Item item, int count, Item remainder) {
            this(ItemKey.plain(item), count, remainder);
        }

        public Item item() {
            return key.item();
        }

        public Ingredient withCount(int count) {
            return new Ingredient(key, count, remainder);
        }
    }

    /** Blocks placed together, at schematic-local positions, and paid at the anchor. An empty issue means resolved. */
    public record Group(BlockPos anchor, List<BlockPos> members, List<Ingredient> ingredients, String issue) {
        /**
         * The anchor is stored immutable and both lists are copied, so later changes to the
         * caller's lists or a mutable position do not reach the group; List.copyOf also rejects
         * null elements.
         */
        public Group {
            anchor = anchor.immutable();
            members = List.copyOf(members);
            ingredients = List.copyOf(ingredients);
        }

        /**
         * The issue must be non-null; an empty string marks success and any other text is an error
         * key such as incomplete_group or unknown_cost.
         */
        public boolean resolved() {
            return issue.isEmpty();
        }
    }

    /**
     * Both halves of a pair resolve to the same anchor and member order, with the lower half
     * first, so a caller sees one group twice and can pay once by anchor.
     */
    public static Group resolve(SchematicData data, SchematicData.Cell cell, HolderLookup.Provider registries) {
        var create = CreateRequirements.resolve(data, cell, registries);
        if (create != null) return create;
        BlockState state = cell.state();
        BlockPos position = cell.position();
        BlockPos anchor = position;
        List<BlockPos> members = List.of(position);
        BlockPos partner = partner(position, state);
        if (partner != null) {
            // The partner must hold the same block and must point back here. For example, a lower
            // door half at y=64 expects an upper half at y=65 whose own partner, below it, is
            // y=64; anything else yields an incomplete group with no ingredients.
            BlockState other = ((SectionCells) data.cells()).stateAt(partner);
            if (other == null || other.getBlock() != state.getBlock() || !position.equals(partner(partner, other)))
                return new Group(position, members, List.of(), "incomplete_group");
            // lower is only reached for blocks that have a partner, which are exactly the ones
            // with a bed part or a double block half.
            members = lower(state) ? List.of(position, partner) : List.of(partner, position);
            anchor = members.getFirst();
        }
        // A rule replaces the derived cost entirely, including any fluid bucket.
        var rule = SchematicRules.blockCost(state.getBlock());
        if (rule != null)
            return new Group(anchor, members, rule.stream()
                    .map(cost -> new Ingredient(cost.item(), cost.count(), cost.remainder())).toList(), "");
        var ingredients = new ArrayList<Ingredient>();
        // Liquid blocks have no block item, so they cost only the bucket below; a waterlogged
        // non-liquid block pays both its item and a water bucket.
        if (!(state.getBlock() instanceof LiquidBlock)) {
            Item item = state.getBlock().asItem();
            if (item == Items.AIR) return new Group(anchor, members, List.of(), "unknown_cost");
            ingredients.add(new Ingredient(item, count(state), Items.AIR));
        }
        // Only source fluids cost a bucket, and the empty bucket is handed back as the remainder;
        // flowing fluid adds nothing.
        if (state.getFluidState().isSource()) {
            Item bucket = state.getFluidState().getType().getBucket();
            if (bucket == Items.AIR) return new Group(anchor, members, List.of(), "unknown_cost");
            ingredients.add(new Ingredient(bucket, 1, Items.BUCKET));
        }
        return new Group(anchor, members, ingredients, "");
    }

    /**
     * Gives how many more of the item turn actual into desired, or -1 when the blocks differ or
     * nothing is missing. For example, desired candles=4 against actual candles=2 gives 2, and a
     * double slab against a single slab gives 1.
     */
    public static int additionalItems(BlockState desired, BlockState actual) {
        if (desired.getBlock() != actual.getBlock()) return -1;
        int missing = count(desired) - count(actual);
        return missing > 0 ? missing : -1;
    }

    /**
     * A double slab counts 2. Otherwise the first property named in COUNTED that holds an Integer
     * gives the count (snow layers=5 gives 5), and any other state counts 1.
     */
    private static int count(BlockState state) {
        if (state.getBlock() instanceof SlabBlock)
            return state.getValue(SlabBlock.TYPE) == SlabType.DOUBLE ? 2 : 1;
        for (Property<?> property : state.getProperties()) {
            if (COUNTED.contains(property.getName()) && state.getValue(property) instanceof Integer count)
                return count;
        }
        return 1;
    }

    /**
     * A bed foot's partner is one step along its facing and a head's is one step opposite; a lower
     * door or plant half pairs with the block above, an upper half with the block below. Other
     * blocks return null.
     */
    private static BlockPos partner(BlockPos position, BlockState state) {
        if (state.getBlock() instanceof BedBlock)
            return position.relative(state.getValue(BedBlock.PART) == BedPart.FOOT
                    ? state.getValue(BedBlock.FACING)
                    : state.getValue(BedBlock.FACING).getOpposite());
        if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof DoublePlantBlock)
            return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                    ? position.above() : position.below();
        return null;
    }

    private static boolean lower(BlockState state) {
        return state.getBlock() instanceof BedBlock
                ? state.getValue(BedBlock.PART) == BedPart.FOOT
                : state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
    }
}
