/*
 * Suppresses an entity's two-argument gameEvent calls while EntityGraphs is assembling a graph and
 * EntityMetadata does not yet mark that entity as added; all other calls run unchanged.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.platform.EntityMetadata;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
abstract class DetachedMountMixin {
    /**
     * The full descriptor pins this to the Holder-and-Entity overload; other gameEvent overloads
     * are not intercepted.
     */
    @Inject(method = "gameEvent(Lnet/minecraft/core/Holder;Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void norlavio$detachedMount(
            Holder<GameEvent> event,
            Entity source,
            CallbackInfo callback
    ) {
        // While a graph is assembled, entities not yet added to the world emit no game events.
        if (EntityGraphs.assembling() && !EntityMetadata.added((Entity) (Object) this)) {
            callback.cancel();
        }
    }
}
