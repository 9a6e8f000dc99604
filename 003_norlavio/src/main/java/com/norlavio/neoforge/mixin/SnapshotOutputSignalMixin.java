/*
 * Cancels class_1937.method_8455 at its head for any position that SnapshotPlacement.quiet reports
 * in that level.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1937.class)
abstract class SnapshotOutputSignalMixin {
    @Inject(method = "method_8455", at = @At("HEAD"), cancellable = true)
    private void norlavio$quietDataLoad(class_2338 position, class_2248 block, CallbackInfo callback) {
        // The cast through Object lets the target instance be passed to quiet.
        if (SnapshotPlacement.quiet((class_1937) (Object) this, position)) callback.cancel();
    }
}
