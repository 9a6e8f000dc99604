/*
 * Silences neighbor notifications on a ServerLevel while SnapshotPlacement.writing reports a write
 * in progress for that level. All five handlers cancel at the head of their target, covering both
 * updateNeighborsAt overloads, updateNeighborsAtExceptFromFacing and both neighborChanged
 * overloads. Unlike the other snapshot hooks, the test takes only the level, so every position in
 * that level is affected for as long as writing holds.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
abstract class SnapshotNeighborUpdatesMixin {
    /**
     * Overloads sharing a name are told apart by full descriptors, and each needs its own handler,
     * since cancelling one does not affect the others.
     */
    @Inject(method = "updateNeighborsAt(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;)V", at = @At("HEAD"), cancellable = true)
    private void norlavio$quietNeighbors(BlockPos pos, Block block, CallbackInfo ci) {
        if (SnapshotPlacement.writing((ServerLevel) (Object) this)) ci.cancel();
    }

    @Inject(method = "updateNeighborsAt(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/world/level/redstone/Orientation;)V", at = @At("HEAD"), cancellable = true)
    private void norlavio$quietOriented(BlockPos pos, Block block, Orientation orientation, CallbackInfo ci) {
        if (SnapshotPlacement.writing((ServerLevel) (Object) this)) ci.cancel();
    }

    /**
     * Targeted by name alone; the handler's parameters follow the position, block, side and
     * orientation signature.
     */
    @Inject(method = "updateNeighborsAtExceptFromFacing", at = @At("HEAD"), cancellable = true)
    private void norlavio$quietExcept(
            BlockPos pos,
            Block block,
            Direction side,
            Orientation orientation,
            CallbackInfo ci
    ) {
        if (SnapshotPlacement.writing((ServerLevel) (Object) this)) ci.cancel();
    }

    @Inject(method = "neighborChanged(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/world/level/redstone/Orientation;)V", at = @At("HEAD"), cancellable = true)
    private void norlavio$quietOne(
            BlockPos pos,
            Block source,
            Orientation orientation,
            CallbackInfo ci
    ) {
        if (SnapshotPlacement.writing((ServerLevel) (Object) this)) ci.cancel();
    }

    /**
     * Covers the overload that also receives a state and a moving flag.
     */
    @Inject(
            method = "neighborChanged(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/world/level/redstone/Orientation;Z)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void norlavio$quietState(
            BlockState state,
            BlockPos pos,
            Block source,
            Orientation orientation,
            boolean moving,
            CallbackInfo ci
    ) {
        if (SnapshotPlacement.writing((ServerLevel) (Object) this)) ci.cancel();
    }
}
