/*
 * Presents a schematic as a read-only client Level so that entities and block entities can exist
 * and render against its blocks. Blocks, fluids, block entities and height come from the
 * SchematicBlockView; one PreviewLightEngine built from the same view serves as the light engine
 * and is shared with the chunk source. Dimension, registries, feature flags and world border are
 * borrowed from the current client level. Writes throw, and neighbour updates, block updates and
 * game events are dropped.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.SchematicBlockView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class PreviewEntityLevel extends Level {
    private final SchematicBlockView blocks;
    private final PreviewLightEngine lights;
    private final PreviewChunkSource chunks;
    private int nextEntityId = -1;
    private final EntityLookup<Entity> entities = new EntityLookup<>();

    /**
     * The current client level must be loaded before construction, since dimension and registry
     * access are read from it while calling the superclass constructor.
     */
    PreviewEntityLevel(SchematicBlockView blocks) {
        super(
                world().dimension(),
                world().registryAccess(),
                true
        );
        this.blocks = blocks;
        // The chunk source gets this same light engine instance, so light read through chunks
        // matches getLightEngine.
        this.lights = new PreviewLightEngine(blocks);
        this.chunks = new PreviewChunkSource(blocks, lights);
    }

    private static ClientLevel world() {
        return Minecraft.getInstance().level;
    }

    /**
     * The blocks field is still null while the Level constructor runs, so calls made then fall
     * back to the superclass height range; after construction the schematic's range is used.
     */
    @Override public int getMinY() { return blocks == null ? super.getMinY() : blocks.getMinY(); }
    @Override public int getHeight() { return blocks == null ? super.getHeight() : blocks.getHeight(); }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getBlockState(pos); }

    @Override public FluidState getFluidState(BlockPos pos) { return blocks.getFluidState(pos); }

    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return blocks.getBlockEntity(pos); }

    @Override public void updateNeighborsAt(BlockPos pos, Block block) {}

    @Override public LevelLightEngine getLightEngine() { return lights; }

    /**
     * Any attempt to change a block fails, which keeps the preview's view of the schematic
     * unchanged.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        throw new UnsupportedOperationException("Read-only schematic preview");
    }

    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /**
     * Lookup by id always misses, even for ids handed out by getNextEntityId.
     */
    @Override public @Nullable Entity getEntity(int id) { return null; }

    /** Hands out negative ids, counting down from -1. */
    public int getNextEntityId() { return nextEntityId--; }

    /**
     * Entities are tracked in this instance's own lookup, separate from the client level's.
     */
    @Override protected EntityLookup<Entity> getEntities() { return entities; }

    /**
     * An empty list, so player-based searches in this level find nobody.
     */
    @Override public List<? extends Player> players() { return List.of(); }

    @Override public ChunkSource getChunkSource() { return chunks; }

    /**
     * Feature flags and the world border follow whatever level the client has loaded at call time,
     * not the one at construction.
     */
    @Override public FeatureFlagSet enabledFeatures() { return world().enabledFeatures(); }

    @Override public WorldBorder getWorldBorder() { return world().getWorldBorder(); }

    @Override public void gameEvent(@Nullable Entity source, Holder<GameEvent> event, Vec3 pos) {}
}
