/*
 * Suppresses block callbacks at positions SnapshotPlacement reports. Quiet positions skip the side
 * effects of placement and removal, and held positions skip random ticks.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class SnapshotBlockCallbacksMixin {
    @Inject(method = "onPlace", at = @At("HEAD"), cancellable = true)
    private void norlavio$copyWithoutCallbacks(
            Level level, BlockPos pos, BlockState other, boolean moving, CallbackInfo callback) {
        // Cancelling onPlace at its head means the new block's placement reactions never run at a
        // quiet position.
        if (SnapshotPlacement.quiet(level, pos)) callback.cancel();
    }

    @Inject(method = "affectNeighborsAfterRemoval", at = @At("HEAD"), cancellable = true)
    private void norlavio$removeWithoutCallbacks(ServerLevel level, BlockPos pos, boolean moving, CallbackInfo callback) {
        // Neighbours are not told about a block removed from a quiet position.
        if (SnapshotPlacement.quiet(level, pos)) callback.cancel();
    }

    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void norlavio$holdRandomTick(ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo callback) {
        // This uses held rather than quiet, and a skipped random tick is not replayed later.
        if (SnapshotPlacement.held(level, pos)) callback.cancel();
    }
}
