// Stand-in for Minecraft's ServerLevel (the game cannot be had here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;

/**
 * A dimension run by the server. Each tick it loads the chunks around its players, runs the
 * scheduled block and fluid ticks that are due, gives three random blocks of each 16-high section
 * of each loaded chunk a random tick, ticks its block entities, then its entities (riders through
 * their vehicles).
 */
public class ServerLevel extends Level {
    /**
     * Fixed here; the game reads the randomTickSpeed game rule, whose default is three.
     */
    private static final int RANDOM_TICKS_PER_SECTION = 3;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    private record ScheduledTick(BlockPos pos, Object type, long due) {
    }

    /** A level whose chunks are filled with {@code layers}, one state per y from the bottom. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, List<BlockState> layers) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, layers);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) super.players();
    }

    /** Players may change blocks inside the world border only. */
    @Override
    public boolean mayInteract(Entity entity, BlockPos pos) {
        // The game also refuses a player positions under spawn protection.
        return getWorldBorder().isWithinBounds(pos);
    }

    public void tick() {
        gameTime++;
        chunkSource.tick();
        runScheduledTicks();
        randomTicks();
        // Block entities tick before entities here; the game ticks them after the entities.
        tickBlockEntities();
        for (Entity entity : getEntities().getAll()) {
            if (!entity.isRemoved() && !entity.isPassenger()) tickNonPassenger(entity);
        }
    }

    // == Entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    /** Puts a player who joined into this level. */
    public void addNewPlayer(ServerPlayer player) {
        addEntity(player);
    }

    /** Adds the entity unless one with its UUID is already here. */
    private boolean addEntity(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.getUUID()) != null) return false;
        getEntities().add(entity);
        entity.setLevelCallback(reason -> getEntities().remove(entity));
        return true;
    }

    /** Whether the entities of a chunk are loaded: they are with the chunk. */
    public boolean areEntitiesLoaded(long chunkPos) {
        return chunkSource.isPositionTicking(chunkPos);
    }

    public void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
    }

    public void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.tick();
        vehicle.positionRider(passenger);
        for (Entity rider : passenger.getPassengers()) tickPassenger(passenger, rider);
    }

    /** No particles are shown here. */
    public void sendParticles(ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
    }

    // == Scheduled and random ticks

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // A repeat for a position and type already waiting is kept here; the game drops it.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), fluid, gameTime + delay));
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.due() <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        // Due ticks run in scheduling order, blocks and fluids mixed; the game runs block ticks
        // before fluid ticks, each sorted by due time and priority.
        for (ScheduledTick tick : due) {
            if (!hasChunkAt(tick.pos())) continue;
            if (tick.type() instanceof Block block) tickBlock(tick.pos(), block);
            else tickFluid(tick.pos(), (Fluid) tick.type());
        }
    }

    private void tickBlock(BlockPos pos, Block block) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.tick(this, pos, random);
    }

    private void tickFluid(BlockPos pos, Fluid fluid) {
        FluidState state = getFluidState(pos);
        if (state.getType() == fluid) state.tick(this, pos, getBlockState(pos));
    }

    private void randomTicks() {
        for (LevelChunk chunk : chunkSource.getLoadedChunks()) {
            ChunkPos pos = chunk.getPos();
            for (int section = getMinY(); section <= getMaxY(); section += 16) {
                for (int i = 0; i < RANDOM_TICKS_PER_SECTION; i++) {
                    BlockPos at = new BlockPos(pos.getMinBlockX() + random.nextInt(16), section + random.nextInt(16),
                            pos.getMinBlockZ() + random.nextInt(16));
                    BlockState state = chunk.getBlockState(at);
                    // Fluids get no random tick here, unlike in the game.
                    if (!state.isAir()) state.randomTick(this, at, random);
                }
            }
        }
    }

    // == Neighbour updates

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    @Override
    public void updateNeighborsAt(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block, null);
    }

    @Override
    public void updateNeighborsAt(BlockPos pos, Block block, Orientation orientation) {
        // Neighbours are told at once, in Direction.values() order; the game queues them, in west,
        // east, down, up, north, south order.
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), block, orientation);
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip, Orientation orientation) {
        for (Direction direction : Direction.values()) {
            if (direction != skip) neighborChanged(pos.relative(direction), block, orientation);
        }
    }

    @Override
    public void neighborChanged(BlockPos pos, Block source, Orientation orientation) {
        neighborChanged(getBlockState(pos), pos, source, orientation, false);
    }

    @Override
    public void neighborChanged(BlockState state, BlockPos pos, Block source, Orientation orientation, boolean moving) {
        state.handleNeighborChanged(this, pos, source, orientation, moving);
    }
}
