/*
 * Cancels block state callbacks at positions SnapshotPlacement reports, so copied blocks land
 * without their usual reactions.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4970.class_4971.class)
abstract class SnapshotBlockCallbacksMixin {
    /**
     * One handler serves both targets because they share this parameter list; the position test
     * uses quiet.
     */
    @Inject(method = {"method_26182", "method_26197"}, at = @At("HEAD"), cancellable = true)
    private void norlavio$copyWithoutCallbacks(class_1937 level, class_2338 position, class_2680 oldState, boolean moved, CallbackInfo callback) {
        if (SnapshotPlacement.quiet(level, position)) callback.cancel();
    }

    /**
     * Random ticks are dropped outright while SnapshotPlacement.held reports the position, and are
     * not queued again.
     */
    @Inject(method = "method_26199", at = @At("HEAD"), cancellable = true)
    private void norlavio$holdRandomTick(class_3218 level, class_2338 position, class_5819 random, CallbackInfo callback) {
        if (SnapshotPlacement.held(level, position)) callback.cancel();
    }
}
