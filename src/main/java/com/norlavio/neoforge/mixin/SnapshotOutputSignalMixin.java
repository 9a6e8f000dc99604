/*
 * Keeps the output signal update from reaching the neighbours of any position SnapshotPlacement
 * reports as quiet.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Level.class)
abstract class SnapshotOutputSignalMixin {
    @Inject(method = "updateNeighbourForOutputSignal", at = @At("HEAD"), cancellable = true)
    private void norlavio$quietDataLoad(BlockPos pos, Block block, CallbackInfo callback) {
        // The mixin instance is the Level itself, so the double cast passes it to quiet.
        if (SnapshotPlacement.quiet((Level) (Object) this, pos)) callback.cancel();
    }
}
