/*
 * Intercepts two class_3218 methods that take a position with a block or a fluid. While
 * SnapshotPlacement.held(level, pos) is true, the call is replaced by method_64310 or method_64312
 * with the same position, the same block or fluid and a value of 1, and the original body is
 * skipped.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3611;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
abstract class SnapshotScheduledTickMixin {
    @Inject(method = "method_14189", at = @At("HEAD"), cancellable = true)
    private void norlavio$deferBlock(class_2338 pos, class_2248 block, CallbackInfo callback) {
        // The cast reaches the level instance this mixin is merged into.
        class_3218 level = (class_3218) (Object) this;
        if (SnapshotPlacement.held(level, pos)) {
            level.method_64310(pos, block, 1);
            callback.cancel();
        }
    }

    @Inject(method = "method_14171", at = @At("HEAD"), cancellable = true)
    private void norlavio$deferFluid(class_2338 pos, class_3611 fluid, CallbackInfo callback) {
        class_3218 level = (class_3218) (Object) this;
        if (SnapshotPlacement.held(level, pos)) {
            level.method_64312(pos, fluid, 1);
            callback.cancel();
        }
    }
}
