/*
 * Skips the tick of a riding passenger while EntityWorld reports that passenger as held.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.EntityWorld;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
abstract class PassengerTickMixin {
    @Inject(method = "tickPassenger", at = @At("HEAD"), cancellable = true)
    private void norlavio$holdPassenger(Entity vehicle, Entity passenger, CallbackInfo callback) {
        // Only the passenger is tested; the vehicle argument is unused, and the vehicle's own tick
        // is not touched here.
        if (EntityWorld.held(passenger)) callback.cancel();
    }
}
