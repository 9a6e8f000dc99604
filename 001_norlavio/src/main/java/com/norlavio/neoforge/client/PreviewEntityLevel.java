package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.SchematicBlockView;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.LevelEntityGetterAdapter;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

import org.jspecify.annotations.Nullable;

final class PreviewEntityLevel extends Level {
    private final SchematicBlockView blocks;
    private final PreviewLightEngine lights;
    private final PreviewChunkSource chunks;
    private final TickRateManager ticks = new TickRateManager();
    private final Scoreboard scoreboard = new Scoreboard();
    private int nextEntityId = -1;
    private final LevelEntityGetter<Entity> entities = new LevelEntityGetterAdapter<>(
            new EntityLookup<>(),
            new EntitySectionStorage<>(Entity.class, uuid -> Visibility.HIDDEN)
    );

    PreviewEntityLevel(SchematicBlockView blocks) {
        super(
                new ClientLevel.ClientLevelData(world().getDifficulty(), false, false),
                world().dimension(),
                world().registryAccess(),
                world().dimensionTypeRegistration(),
                true,
                false,
                0L,
                0
        );
        this.blocks = blocks;
        this.lights = new PreviewLightEngine(blocks);
        this.chunks = new PreviewChunkSource(blocks, lights);
    }

    private static ClientLevel world() {
        return Minecraft.getInstance().level;
    }

    @Override public int getMinY() { return blocks == null ? super.getMinY() : blocks.getMinY(); }
    @Override public int getHeight() { return blocks == null ? super.getHeight() : blocks.getHeight(); }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getBlockState(pos); }

    @Override public FluidState getFluidState(BlockPos pos) { return blocks.getFluidState(pos); }

    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return blocks.getBlockEntity(pos); }

    @Override public void blockEntityChanged(BlockPos pos) {}

    @Override public void updateNeighborsAt(BlockPos pos, Block block) {}

    @Override public LevelLightEngine getLightEngine() { return lights; }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        throw new UnsupportedOperationException("Read-only schematic preview");
    }

    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    @Override public void playSeededSound(@Nullable Entity except, double x, double y, double z,
            Holder<SoundEvent> sound, SoundSource category, float volume, float pitch, long seed) {}

    @Override public void playSeededSound(@Nullable Entity except, Entity entity, Holder<SoundEvent> sound,
            SoundSource category, float volume, float pitch, long seed) {}

    @Override public void explode(@Nullable Entity source, @Nullable DamageSource damageSource,
            @Nullable ExplosionDamageCalculator behavior, double x, double y, double z, float radius, boolean fire,
            Level.ExplosionInteraction mode, ParticleOptions smallParticle, ParticleOptions largeParticle,
            Holder<SoundEvent> sound) {}

    @Override public String gatherChunkSourceStats() { return "detached schematic"; }
    @Override public @Nullable Entity getEntity(int id) { return null; }

    /** Hands out negative ids, counting down from -1. */
    public int getNextEntityId() { return nextEntityId--; }

    @Override public Collection<EnderDragonPart> dragonParts() { return List.of(); }

    @Override protected LevelEntityGetter<Entity> getEntities() { return entities; }

    @Override public TickRateManager tickRateManager() { return ticks; }

    @Override public @Nullable MapItemSavedData getMapData(MapId id) { return null; }
    @Override public void destroyBlockProgress(int id, BlockPos pos, int stage) {}

    @Override public Scoreboard getScoreboard() { return scoreboard; }

    @Override public RecipeAccess recipeAccess() { return world().recipeAccess(); }

    @Override public PotionBrewing potionBrewing() { return world().potionBrewing(); }

    @Override public FuelValues fuelValues() { return world().fuelValues(); }

    @Override public List<? extends Player> players() { return List.of(); }

    @Override public ChunkSource getChunkSource() { return chunks; }

    @Override public LevelTickAccess<Block> getBlockTicks() { return BlackholeTickAccess.emptyLevelList(); }

    @Override public LevelTickAccess<Fluid> getFluidTicks() { return BlackholeTickAccess.emptyLevelList(); }

    @Override public FeatureFlagSet enabledFeatures() { return world().enabledFeatures(); }

    @Override public int getSeaLevel() { return world().getSeaLevel(); }

    @Override public WorldBorder getWorldBorder() { return world().getWorldBorder(); }

    @Override public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
    }

    @Override public int getSkyDarken() { return 0; }

    @Override public float getShade(Direction direction, boolean shade) {
        return 1.0F;
    }

    @Override public int getBrightness(LightLayer layer, BlockPos pos) { return 15; }

    @Override public int getRawBrightness(BlockPos pos, int tint) { return 15; }

    @Override public void levelEvent(@Nullable Entity except, int type, BlockPos pos, int data) {}

    @Override public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.@Nullable Context context) {}
}
