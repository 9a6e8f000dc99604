/*
 * Cancels four neighbor update entry points of the server level at their heads while
 * SnapshotPlacement.writing reports that level. Unlike the other snapshot hooks, none of them
 * looks at the position, so every update in the level is skipped during a write, not only those
 * near placed blocks.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
abstract class SnapshotNeighborUpdatesMixin {
    @Inject(method = {"method_8408", "method_8452"}, at = @At("HEAD"), cancellable = true)
    private void norlavio$quietNeighbors(class_2338 position, class_2248 block, CallbackInfo callback) {
        if (SnapshotPlacement.writing((class_3218) (Object) this)) callback.cancel();
    }

    @Inject(method = "method_8508", at = @At("HEAD"), cancellable = true)
    private void norlavio$quietExcept(class_2338 position, class_2248 block, class_2350 excluded, CallbackInfo callback) {
        if (SnapshotPlacement.writing((class_3218) (Object) this)) callback.cancel();
    }

    /**
     * The full descriptor selects a single overload of method_8492 by its parameter types.
     */
    @Inject(method = "method_8492(Lnet/minecraft/class_2338;Lnet/minecraft/class_2248;Lnet/minecraft/class_2338;)V", at = @At("HEAD"), cancellable = true)
    private void norlavio$quietOne(class_2338 position, class_2248 block, class_2338 source, CallbackInfo callback) {
        if (SnapshotPlacement.writing((class_3218) (Object) this)) callback.cancel();
    }

    /**
     * Again a descriptor pins one overload; the extra state and boolean arguments are ignored.
     */
    @Inject(method = "method_41410(Lnet/minecraft/class_2680;Lnet/minecraft/class_2338;Lnet/minecraft/class_2248;Lnet/minecraft/class_2338;Z)V", at = @At("HEAD"), cancellable = true)
    private void norlavio$quietState(class_2680 state, class_2338 position, class_2248 block, class_2338 source, boolean moved, CallbackInfo callback) {
        if (SnapshotPlacement.writing((class_3218) (Object) this)) callback.cancel();
    }
}
