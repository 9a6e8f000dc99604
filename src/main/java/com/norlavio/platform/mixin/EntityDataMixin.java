/*
 * Adds a per-entity compound tag stored under the key norlavio:entity_data. saveWithoutId writes a
 * copy of the tag after the vanilla data, but only when the tag is non-empty. load replaces the
 * tag with a copy of the stored one, or with a fresh empty tag when none is stored.
 */
package com.norlavio.platform.mixin;

import com.norlavio.platform.EntityMetadata;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every entity an extra compound tag that is saved and loaded with it.
 */
@Mixin(Entity.class)
abstract class EntityDataMixin implements EntityMetadata.Access {

	@Unique
	private CompoundTag norlavio$data = new CompoundTag();

	@Shadow
	private EntityInLevelCallback levelCallback;

	@Override
	public CompoundTag norlavio$data() {
		return this.norlavio$data;
	}

	@Override
	public boolean norlavio$added() {
		// The null callback means the entity has not been added to a level.
		return this.levelCallback != EntityInLevelCallback.NULL;
	}

	@Inject(method = "saveWithoutId", at = @At("RETURN"))
	private void norlavio$save(ValueOutput output, CallbackInfo callback) {
		// Skipping an empty tag keeps the key out of saves; loading then yields a new empty tag,
		// so the round trip ends the same.
		if (!this.norlavio$data.isEmpty()) {
			output.store("norlavio:entity_data", CompoundTag.CODEC,
				this.norlavio$data.copy());
		}
	}

	@Inject(method = "load", at = @At("TAIL"))
	private void norlavio$load(ValueInput input, CallbackInfo callback) {
		// This replaces the tag rather than merging into it, so a load without the key clears any
		// data the entity held before.
		this.norlavio$data = input.read("norlavio:entity_data", CompoundTag.CODEC)
			.map(CompoundTag::copy)
			.orElseGet(CompoundTag::new);
	}
}
