// Stand-in for Minecraft's BaseEntityBlock (the game cannot be had here).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A vanilla block that holds a block entity: its entity is made by the block entity type that claims
 * the block. The state properties and the render shape are given by the caller (the block table).
 */
public class BaseEntityBlock extends Block implements EntityBlock {
	private final List<Property<?>> stateProperties;
	private final RenderShape renderShape;

	public BaseEntityBlock(Properties properties, RenderShape renderShape, Property<?>... stateProperties) {
		super(properties);
		this.renderShape = renderShape;
		this.stateProperties = List.of(stateProperties);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder builder) {
		builder.add(stateProperties.toArray(Property<?>[]::new));
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return renderShape;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Here the first registered type valid for the state, else null; in the game each block
		// class makes its own entity.
		return BuiltInRegistries.BLOCK_ENTITY_TYPE.stream().filter(type -> type.isValid(state)).findFirst()
				.map(type -> (BlockEntity) type.create(pos, state)).orElse(null);
	}
}
