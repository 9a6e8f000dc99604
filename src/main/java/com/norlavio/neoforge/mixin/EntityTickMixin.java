/*
 * Skips the whole server tick of an entity for as long as EntityWorld reports it as held.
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
abstract class EntityTickMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void norlavio$hold(Entity entity, CallbackInfo callback) {
        // Cancelling at the head stops the vanilla tick body for this tick only; the check repeats
        // every tick.
        if (EntityWorld.held(entity)) callback.cancel();
    }
}
