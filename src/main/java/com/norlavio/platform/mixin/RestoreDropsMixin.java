/*
 * Cancels ServerLevel.addEntity at its head, returning false, for item entities and experience
 * orbs while BlockAccess.suppressDrops reports true for this level. Every other entity is added as
 * usual.
 */
package com.norlavio.platform.mixin;

import com.norlavio.platform.BlockAccess;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses item and experience drops entering the level while BlockAccess suppresses drops for it.
 */
@Mixin(ServerLevel.class)
abstract class RestoreDropsMixin {

	@Inject(method = "addEntity", at = @At("HEAD"), cancellable = true)
	private void norlavio$noDuplicateDrops(Entity entity, CallbackInfoReturnable<Boolean> callback) {
		// The cast through Object is needed because the mixin class is not a ServerLevel at
		// compile time.
		if ((entity instanceof ItemEntity || entity instanceof ExperienceOrb) && BlockAccess.suppressDrops((ServerLevel) (Object) this)) {
			callback.setReturnValue(false);
		}
	}
}
