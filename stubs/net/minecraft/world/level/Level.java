// Stand-in for Minecraft's Level (the game cannot be had here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A dimension: blocks and block entities kept in chunks, entities, a clock, a border.
 * Build height is y -64 to 319, as in the overworld.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /** setBlock flags. */
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;

    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    private final WorldBorder worldBorder = new WorldBorder();
    private final EnvironmentAttributeSystem environmentAttributes;
    private final EntityLookup<Entity> entities = new EntityLookup<>();
    private final List<LevelChunk.BoundTickingBlockEntity<?>> blockEntityTickers = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.environmentAttributes = new EnvironmentAttributeSystem(dimension);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.of("vanilla");
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    public long getGameTime() {
        return gameTime;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public int getMinY() {
        // Every dimension, the Nether and the End too, spans y -64 to 319 here, unlike Minecraft,
        // where those two span 0 to 255.
        return MIN_Y;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    public LevelLightEngine getLightEngine() {
        return getChunkSource().getLightEngine();
    }

    // == Chunks

    @Override
    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) getChunkSource().getChunk(x, z, ChunkStatus.FULL, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return getChunkSource().getChunkNow(x, z) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkSource().getChunkNow(x >> 4, z >> 4);
        return chunk == null ? getMinY() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    // == Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Plain air above and below the build height here; Minecraft gives void air there.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getChunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = getChunkAt(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /**
     * Sets a block. Flags: 1 tells the neighbours, 2 tells the clients, 16 skips reshaping the
     * neighbours, 32 drops nothing, 64 marks a move by a piston. False when nothing changed.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        if (chunk == null) return false;
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        if (!isClientSide && old.getBlock() != state.getBlock() && this instanceof ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, pos, (flags & UPDATE_MOVE_BY_PISTON) != 0);
        }
        if ((flags & UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & UPDATE_NEIGHBORS) != 0) {
            blockUpdated(pos, old.getBlock());
            if (!isClientSide && state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        if ((flags & UPDATE_KNOWN_SHAPE) == 0) {
            state.updateNeighbourShapes(this, pos, flags & ~(UPDATE_NEIGHBORS | UPDATE_SUPPRESS_DROPS));
        }
        return true;
    }

    /** Puts a block entity at its position, replacing the one there; ignored where the block has none. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    /** The clients read this level directly, so there is nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Registers a ticker created by a chunk; it ticks with {@link #tickBlockEntities()}. */
    public void addBlockEntityTicker(LevelChunk.BoundTickingBlockEntity<?> ticker) {
        blockEntityTickers.add(ticker);
    }

    /** Ticks every block entity that has a ticker, dropping those removed since. */
    protected void tickBlockEntities() {
        for (LevelChunk.BoundTickingBlockEntity<?> ticker : List.copyOf(blockEntityTickers)) {
            if (ticker.isRemoved()) blockEntityTickers.remove(ticker);
            else ticker.tick();
        }
    }

    // == Neighbour updates: they travel on the server only (see ServerLevel)

    public void blockUpdated(BlockPos pos, Block block) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block, null);
    }

    public void updateNeighborsAt(BlockPos pos, Block block, Orientation orientation) {
    }

    public void neighborChanged(BlockPos pos, Block source, Orientation orientation) {
    }

    public void neighborChanged(BlockState state, BlockPos pos, Block source, Orientation orientation, boolean moving) {
    }

    /** Tells the horizontal neighbours, where comparators read a block, that its output changed. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            // Every horizontal neighbour is told here; Minecraft tells only comparators, including
            // one just behind a solid block.
            if (direction.getAxis() != Direction.Axis.Y && hasChunkAt(next)) neighborChanged(next, block, null);
        }
    }

    /** Whether any neighbour sends a redstone signal into the block. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            // Only each neighbour's own signal counts here; Minecraft also counts the strong power
            // a solid neighbour carries.
            if (getBlockState(next).getSignal(this, next, direction) > 0) return true;
        }
        return false;
    }

    // == Ticks, sounds, events

    /** Scheduled ticks run on the server only; elsewhere they are dropped. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    /** Nobody hears sounds here. */
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** No game event listeners (sculk sensors and the like) exist here. */
    public void gameEvent(Entity source, Holder<GameEvent> event, Vec3 pos) {
    }

    /** Only the world border stops a player here: a single-player world has no spawn protection. */
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return !(entity instanceof Player) || getWorldBorder().isWithinBounds(pos);
    }

    // == Entities

    /** The entities in this level, by UUID and by id. */
    protected EntityLookup<Entity> getEntities() {
        return entities;
    }

    public Entity getEntity(UUID uuid) {
        return getEntities().get(uuid);
    }

    public Entity getEntity(int id) {
        return getEntities().get(id);
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getEntities().getAll()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    /** The entities other than {@code except} whose boxes meet {@code box} and pass the test. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getEntities().getAll()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    /** Adds a new entity; false when the level refuses it. */
    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    /** Whether the entity's box is inside the border and clear of the blocks' collision shapes. */
    public boolean noCollision(Entity entity) {
        AABB box = entity.getBoundingBox();
        BlockPos low = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos high = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(low, high)) {
            if (!getWorldBorder().isWithinBounds(pos)) return false;
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            // The shape's enclosing box is tested, so the open corner of stairs blocks here,
            // unlike Minecraft, which tests the exact shape and also other entities.
            if (!shape.isEmpty() && shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()).intersects(box)) return false;
        }
        return true;
    }
}
