/*
 * Stops a ticking block entity's tick while SnapshotPlacement.held reports its level and position.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The target is named by string, and the shadowed field gives the block entity this ticker wraps.
 */
@Mixin(targets = "net/minecraft/world/level/chunk/LevelChunk$BoundTickingBlockEntity")
abstract class SnapshotBlockEntityTickMixin {
    @Shadow
    @Final
    private BlockEntity blockEntity;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void norlavio$hold(CallbackInfo callback) {
        if (SnapshotPlacement.held(blockEntity.getLevel(), blockEntity.getBlockPos())) callback.cancel();
    }
}
