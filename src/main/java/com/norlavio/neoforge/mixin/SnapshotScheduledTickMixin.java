/*
 * Postpones scheduled block and fluid ticks at held positions instead of dropping them.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
abstract class SnapshotScheduledTickMixin {
    @Inject(method = "tickBlock", at = @At("HEAD"), cancellable = true)
    private void norlavio$deferBlock(BlockPos pos, Block block, CallbackInfo callback) {
        ServerLevel level = (ServerLevel) (Object) this;
        // Rescheduling one tick ahead before cancelling keeps the tick alive, so it is retried
        // every game tick until the position is released.
        if (SnapshotPlacement.held(level, pos)) { level.scheduleTick(pos, block, 1); callback.cancel(); }
    }

    @Inject(method = "tickFluid", at = @At("HEAD"), cancellable = true)
    private void norlavio$deferFluid(BlockPos pos, Fluid fluid, CallbackInfo callback) {
        ServerLevel level = (ServerLevel) (Object) this;
        // Same deferral for fluid ticks, rescheduled against the fluid rather than the block.
        if (SnapshotPlacement.held(level, pos)) { level.scheduleTick(pos, fluid, 1); callback.cancel(); }
    }
}
