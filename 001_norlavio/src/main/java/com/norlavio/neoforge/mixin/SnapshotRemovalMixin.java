package com.norlavio.neoforge.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.norlavio.neoforge.server.SnapshotPlacement;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2818;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_2818.class)
abstract class SnapshotRemovalMixin {
    @Shadow
    @Final
    class_1937 field_12858;

    @WrapWithCondition(
            method = "method_12010",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/class_2586;method_66473(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;)V"
            )
    )
    private boolean norlavio$removeQuietly(
            class_2586 entity,
            class_2338 pos,
            class_2680 state
    ) {
        return !SnapshotPlacement.quiet(field_12858, pos);
    }
}
