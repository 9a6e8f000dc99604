/*
 * Gives block rendering read access to a schematic, with its blocks, fluids and block entities
 * taken from a SchematicBlockView. Light is fixed: both brightness queries return 15 and face
 * shading uses constant factors per direction. Colour tints use the plains biome from the current
 * client level's registry for every position.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.SchematicBlockView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/** Block, light and biome tint view over a schematic. */
final class PreviewTintView implements BlockAndTintGetter {
    private final SchematicBlockView blocks;
    private final PreviewLightEngine lights;

    PreviewTintView(SchematicBlockView blocks) {
        this.blocks = blocks;
        // The light engine is built here from the schematic, separate from any engine another
        // preview view builds.
        this.lights = new PreviewLightEngine(blocks);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return blocks.getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blocks.getBlockEntity(pos);
    }

    @Override
    public int getHeight() {
        return blocks.getHeight();
    }

    @Override
    public int getMinY() {
        return blocks.getMinY();
    }

    @Override
    public float getShade(Direction direction, boolean shaded) {
        // Unshaded faces keep full brightness; shaded faces get a fixed factor, so a downward face
        // is drawn at half brightness.
        if (!shaded) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case EAST, WEST -> 0.6F;
        };
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lights;
    }

    @Override
    public int getBrightness(LightLayer type, BlockPos pos) {
        // Every layer and position reports full light, whatever the schematic contains.
        return 15;
    }

    @Override
    public int getRawBrightness(BlockPos pos, int ambientDarkness) {
        return 15;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
        // The same plains biome is used at every position, so tint differs only through the x and
        // z passed to the resolver.
        Biome biome = Minecraft.getInstance().level.registryAccess()
                .lookupOrThrow(Registries.BIOME)
                .getValueOrThrow(Biomes.PLAINS);
        return colorResolver.getColor(biome, pos.getX(), pos.getZ());
    }
}
