// Stand-in for Minecraft's Block (the game cannot be had here).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
	private volatile StateDefinition stateDefinition;
	private BlockState defaultState;
	private List<Property<?>> listed = List.of();

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/** Pixel coordinates (0 to 16) of a box inside the block. */
	public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
	}

	/** Whether the face of a block toward a neighbour is drawn: unless the neighbour is an occluding full cube. */
	public static boolean shouldRenderFace(BlockState state, BlockState neighbor, Direction face) {
		// This checks only the neighbour and ignores the face; the game also compares the
		// occlusion shapes of the two faces.
		return !neighbor.isSolidRender();
	}

	protected void createBlockStateDefinition(StateDefinition.Builder builder) {
	}

	/** Gives the block the properties of the game's block list that its class does not declare, and makes its states anew (see Blocks). */
	final synchronized void addListed(List<Property<?>> properties) {
		listed = List.copyOf(properties);
		stateDefinition = null;
	}

	protected final void registerDefaultState(BlockState state) {
		// Builds the states first, so that a first build later on cannot overwrite the default set
		// here.
		getStateDefinition();
		defaultState = state;
	}

	public final BlockState defaultBlockState() {
		getStateDefinition();
		return defaultState;
	}

	/** Built on first use, so that subclasses can name properties held in their own fields. */
	public StateDefinition getStateDefinition() {
		StateDefinition definition = stateDefinition;
		if (definition != null) return definition;
		synchronized (this) {
			if (stateDefinition == null) {
				StateDefinition.Builder builder = new StateDefinition.Builder(this);
				createBlockStateDefinition(builder);
				builder.add(listed.toArray(Property<?>[]::new));
				definition = builder.create();
				defaultState = definition.getPossibleStates().get(0);
				stateDefinition = definition;
			}
			return stateDefinition;
		}
	}

	/**
	 * The item with this block's id; else the one item the game's block list says the block drops (the wall torch's
	 * torch); else air (air, fluids, fire, unregistered blocks).
	 */
	public Item asItem() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		if (id == null) return Items.AIR;
		Item item = BuiltInRegistries.ITEM.getValue(id);
		Identifier drop = item == null ? Blocks.drop(id) : null;
		if (drop != null) item = BuiltInRegistries.ITEM.getValue(drop);
		return item == null ? Items.AIR : item;
	}

	public String getDescriptionId() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	public MutableComponent getName() {
		return Component.translatable(getDescriptionId());
	}

	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
	}

	@Override
	public String toString() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
	}
}
