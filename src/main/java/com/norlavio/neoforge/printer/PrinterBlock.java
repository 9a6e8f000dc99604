/*
 * Defines the printer block, which keeps its state in a PrinterBlockEntity. Placing the block
 * resets that entity and assigns it to the placing player. Right-clicking opens the printer screen
 * through PrinterNetwork on the server, and a rising redstone edge triggers PrinterService.pulse.
 * Comparators read comparatorSignal from the entity, and the ticker passes each tick on to
 * PrinterBlockEntity.tick.
 */
package com.norlavio.neoforge.printer;

import com.norlavio.neoforge.network.PrinterNetwork;
import com.norlavio.neoforge.server.PrinterService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PrinterBlock extends Block implements EntityBlock {
    /**
     * The outline and collision shape is this fixed union of boxes, measured in sixteenths of a
     * block, merged once by optimize instead of on every query.
     */
    private static final VoxelShape SHAPE = Shapes.or(Block.box(0.0, 0.0, 0.5, 16.0, 6.75, 16.0),
        Block.box(1.0, 6.75, 11.0, 3.0, 15.0, 14.0),
        Block.box(13.0, 6.75, 11.0, 15.0, 15.0, 14.0),
        Block.box(0.0, 12.5, 10.0, 16.0, 16.0, 15.0),
        Block.box(5.5, 9.0, 10.0, 10.5, 14.0, 14.0),
        Block.box(1.5, 6.5, 2.5, 14.5, 9.0, 5.5),
        Block.box(5.0, 7.0, 7.0, 10.0, 11.5, 10.1),
        Block.box(11.0, 6.75, 7.0, 13.75, 10.0, 10.0),
        Block.box(14.5, 7.0, 4.0, 16.0, 10.5, 13.0)).optimize();
    public static final PrinterBlock BLOCK = new PrinterBlock(BlockBehaviour.Properties.of()
        .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("norlavio", "printer")))
        .strength(3.5F).noOcclusion());

    private PrinterBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // Returns 0 when no PrinterBlockEntity is present at the position.
        return level.getBlockEntity(pos) instanceof PrinterBlockEntity be ? be.comparatorSignal() : 0;
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new PrinterBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the printer's own entity type gets a ticker, on both client and server;
        // PrinterBlockEntity.tick returns at once on the client.
        return type == PrinterBlockEntity.TYPE.get() ? (world, position, current, entity) ->
            PrinterBlockEntity.tick(world, position, current, (PrinterBlockEntity) entity) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs only on the server and only for a player placer. Every field is reset to its
        // default regardless of what the entity held, including refused, so data rejected earlier
        // is not written back. Ownership then goes to the placer, and a new random controller id
        // is drawn for this placement.
        if (!level.isClientSide() && placer instanceof Player player && level.getBlockEntity(pos) instanceof PrinterBlockEntity be) {
            be.refused = null; be.template = new CompoundTag(); be.job = null; be.batchLimit = 0;
            be.completed = 0; be.target = BlockPos.ZERO; be.spacing = BlockPos.ZERO;
            be.mode = PrinterBlockEntity.Mode.ONCE; be.running = false; be.resumeRequired = false;
            be.status = "idle"; be.rules = ""; be.name = ""; be.owner = player.getUUID();
            be.ownerName = player.getName().getString(); be.controller = UUID.randomUUID();
            // Recording the current power here means that placing the block beside an already
            // powered source does not count as a new pulse in neighborChanged.
            be.powered = level.hasNeighborSignal(pos); be.setChanged();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The screen is opened only on the server; both sides report the interaction as
        // successful.
        if (!level.isClientSide() && player instanceof ServerPlayer s) PrinterNetwork.open(s, pos);
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moving) {
        super.neighborChanged(state, level, pos, neighbor, orientation, moving);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PrinterBlockEntity be) {
            // Only a change from unpowered to powered calls PrinterService.pulse; staying powered
            // or turning off just stores the new level. For example, the sequence off, on, on, off
            // gives one pulse.
            boolean powered = level.hasNeighborSignal(pos);
            if (powered && !be.powered) PrinterService.pulse(be);
            be.powered = powered; be.setChanged();
        }
    }
}
