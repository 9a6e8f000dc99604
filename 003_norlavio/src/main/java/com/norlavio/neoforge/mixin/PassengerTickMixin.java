/*
 * Cancels the server level's method_18763 at its head when EntityWorld.held reports the passenger
 * argument.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.EntityWorld;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
abstract class PassengerTickMixin {
    @Inject(method = "method_18763", at = @At("HEAD"), cancellable = true)
    private void norlavio$holdPassenger(class_1297 vehicle, class_1297 passenger, CallbackInfo callback) {
        // Only the passenger is tested, so a held vehicle does not stop this call for a passenger
        // that is not held.
        if (EntityWorld.held(passenger)) callback.cancel();
    }
}
