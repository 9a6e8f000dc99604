package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.class_2586;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_2818$class_5563")
abstract class SnapshotBlockEntityTickMixin {
    @Shadow
    @Final
    private class_2586 field_27224;

    @Inject(method = "method_31703", at = @At("HEAD"), cancellable = true)
    private void norlavio$hold(CallbackInfo callback) {
        if (SnapshotPlacement.held(field_27224.method_10997(), field_27224.method_11016())) callback.cancel();
    }
}
