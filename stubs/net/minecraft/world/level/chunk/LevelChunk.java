// Stand-in for Minecraft's LevelChunk (the game cannot be had here).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * A chunk of a level: the block states that are not air, the block entities, and the highest
 * block of each column. Block entities are created when an entity block is set and removed
 * when their block changes; those with a ticker are ticked by the level. What differs from the
 * generated layers is saved as NBT ({@link #save()}) and read back ({@link #load}).
 */
public class LevelChunk extends ChunkAccess {
    final Level level;
    private final ChunkPos pos;
    private final List<BlockState> layers;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, BoundTickingBlockEntity<?>> tickers = new HashMap<>();
    /** Per column (x + z * 16), the y of the highest block that is not air. */
    private final int[] surface = new int[256];

    /** A chunk filled with {@code layers}, one state per y from the bottom of the level up. */
    public LevelChunk(Level level, ChunkPos pos, List<BlockState> layers) {
        this.level = level;
        this.pos = pos;
        this.layers = layers;
        Arrays.fill(surface, level.getMinY() - 1);
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).isAir()) continue;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    states.put(new BlockPos(pos.getMinBlockX() + x, level.getMinY() + i, pos.getMinBlockZ() + z), layers.get(i));
                    surface[x + z * 16] = level.getMinY() + i;
                }
            }
        }
    }

    @Override
    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    /**
     * Any position missing from the map reads as air, including one outside this chunk, whereas
     * the game's chunk masks x and z into its own 16 by 16 columns.
     */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /**
     * Ignores the heightmap type: every type gives the highest block that is not air, whereas the
     * game keeps one heightmap per type, and motion-blocking ones, for instance, skip blocks that
     * do not block motion.
     */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return surface[x + z * 16];
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return null;
        if (state.isAir()) states.remove(at);
        else states.put(at, state);
        updateSurface(at, state);
        boolean moved = (flags & Level.UPDATE_MOVE_BY_PISTON) != 0;
        if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(at);
            if (blockEntity != null) {
                if (!level.isClientSide()) blockEntity.preRemoveSideEffects(at, old);
                removeBlockEntity(at);
            }
        }
        if (!level.isClientSide()) state.onPlace(level, at, old, moved);
        // When the block stays the same and keeps its block entity, this stub neither passes the
        // new state to that block entity nor rebinds its ticker, both of which the game does.
        if (state.hasBlockEntity() && blockEntities.get(at) == null && state.getBlock() instanceof EntityBlock block) {
            BlockEntity blockEntity = block.newBlockEntity(at, state);
            if (blockEntity != null) setBlockEntity(blockEntity);
        }
        return old;
    }

    private void updateSurface(BlockPos at, BlockState state) {
        int column = (at.getX() & 15) + (at.getZ() & 15) * 16;
        if (!state.isAir()) {
            surface[column] = Math.max(surface[column], at.getY());
            return;
        }
        if (at.getY() != surface[column]) return;
        int y = at.getY() - 1;
        while (y >= level.getMinY() && !states.containsKey(new BlockPos(at.getX(), y, at.getZ()))) y--;
        surface[column] = y;
    }

    /** Puts a block entity at its position if its block has one, replacing the one there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos at = blockEntity.getBlockPos().immutable();
        BlockState state = getBlockState(at);
        if (!state.hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(at, blockEntity);
        if (old == blockEntity) return;
        if (old != null) old.setRemoved();
        unbindTicker(at);
        // The game binds a ticker when a block entity is added and registered, not when it is
        // merely set, so in this stub every call, including those from load, also binds one.
        if (state.getBlock() instanceof EntityBlock block) bindTicker(block, state, blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed == null) return;
        removed.setRemoved();
        unbindTicker(pos);
    }

    private <T extends BlockEntity> void bindTicker(EntityBlock block, BlockState state, T blockEntity) {
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = block.getTicker(level, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker == null) return;
        BoundTickingBlockEntity<T> bound = new BoundTickingBlockEntity<>(blockEntity, ticker);
        tickers.put(blockEntity.getBlockPos().immutable(), bound);
        level.addBlockEntityTicker(bound);
    }

    private void unbindTicker(BlockPos pos) {
        BoundTickingBlockEntity<?> bound = tickers.remove(pos);
        if (bound != null) bound.unbound = true;
    }

    /**
     * The blocks that differ from the generated layers ({Pos, State}) and the block entities (their
     * saved data with x, y, z); null when there are none.
     */
    public CompoundTag save() {
        ListTag blocks = new ListTag();
        states.forEach((at, state) -> {
            if (state != generated(at.getY())) blocks.add(block(at, state));
        });
        for (int y = level.getMinY(); y < level.getMinY() + layers.size(); y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockPos at = new BlockPos(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
                    if (!generated(y).isAir() && !states.containsKey(at)) blocks.add(block(at, Blocks.AIR.defaultBlockState()));
                }
            }
        }
        ListTag entities = new ListTag();
        for (BlockEntity blockEntity : blockEntities.values()) {
            CompoundTag saved = blockEntity.saveWithId(level.registryAccess());
            saved.putInt("x", blockEntity.getBlockPos().getX());
            saved.putInt("y", blockEntity.getBlockPos().getY());
            saved.putInt("z", blockEntity.getBlockPos().getZ());
            entities.add(saved);
        }
        if (blocks.isEmpty() && entities.isEmpty()) return null;
        CompoundTag tag = new CompoundTag();
        tag.put("Blocks", blocks);
        tag.put("BlockEntities", entities);
        return tag;
    }

    /** Puts back what {@link #save()} wrote, without block updates. */
    public void load(CompoundTag tag) {
        for (Tag saved : tag.getListOrEmpty("Blocks")) {
            CompoundTag block = (CompoundTag) saved;
            int[] at = block.getIntArray("Pos").orElseThrow();
            BlockPos pos = new BlockPos(at[0], at[1], at[2]);
            BlockState state = readState(block.getCompoundOrEmpty("State"));
            if (state.isAir()) states.remove(pos);
            else states.put(pos, state);
            updateSurface(pos, state);
        }
        for (Tag saved : tag.getListOrEmpty("BlockEntities")) {
            CompoundTag data = (CompoundTag) saved;
            BlockPos at = new BlockPos(data.getIntOr("x", 0), data.getIntOr("y", 0), data.getIntOr("z", 0));
            BlockState state = getBlockState(at);
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntity blockEntity = block.newBlockEntity(at, state);
            if (blockEntity == null) continue;
            blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
            setBlockEntity(blockEntity);
        }
    }

    private BlockState generated(int y) {
        int layer = y - level.getMinY();
        return layer >= 0 && layer < layers.size() ? layers.get(layer) : Blocks.AIR.defaultBlockState();
    }

    private static CompoundTag block(BlockPos at, BlockState state) {
        CompoundTag block = new CompoundTag();
        block.putIntArray("Pos", new int[] {at.getX(), at.getY(), at.getZ()});
        block.put("State", NbtUtils.writeBlockState(state));
        return block;
    }

    /** The state NbtUtils wrote: the block by its name (air when unknown), with each property known to it. */
    private static BlockState readState(CompoundTag tag) {
        BlockState state = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(tag.getStringOr("Name", "minecraft:air")))
                .orElse(Blocks.AIR).defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (String name : properties.keySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
            if (property != null) state = withValue(state, property, properties.getStringOr(name, ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    /** One block entity with the ticker its block gave it. */
    public final class BoundTickingBlockEntity<T extends BlockEntity> {
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;
        private boolean unbound;

        BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        public boolean isRemoved() {
            return unbound || blockEntity.isRemoved();
        }

        public void tick() {
            if (isRemoved()) return;
            BlockPos at = blockEntity.getBlockPos();
            ticker.tick(level, at, getBlockState(at), blockEntity);
        }
    }
}
