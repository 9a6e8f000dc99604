/*
 * Lets a LevelChunk's setBlockState skip the block entity's preRemoveSideEffects call at positions
 * SnapshotPlacement marks quiet, while the rest of setBlockState runs as usual.
 */
package com.norlavio.neoforge.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LevelChunk.class)
abstract class SnapshotRemovalMixin {
    /**
     * Shadowed so the handler can pass the chunk's own level to SnapshotPlacement.
     */
    @Shadow
    @Final
    Level level;

    @WrapWithCondition(
            method = "setBlockState",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/world/level/block/entity/BlockEntity;preRemoveSideEffects(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V"
            )
    )
    private boolean norlavio$removeQuietly(
            BlockEntity entity,
            BlockPos pos,
            BlockState state
    ) {
        // WrapWithCondition performs the wrapped call only when this returns true, so a quiet
        // position returns false and the call is skipped.
        return !SnapshotPlacement.quiet(level, pos);
    }
}
