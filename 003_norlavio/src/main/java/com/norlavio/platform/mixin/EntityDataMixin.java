/*
 * Attaches a compound of extra data to every entity and exposes it through the Access interface.
 * The data is written into the entity's save tag under one key when it is non-empty, and replaced
 * from that key on load. It also reports whether the entity has been added by comparing a shadowed
 * field against one constant.
 */
package com.norlavio.platform.mixin;

import com.norlavio.platform.EntityMetadata;

import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_5569;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
abstract class EntityDataMixin implements EntityMetadata.Access {
    /**
     * Starts empty for each entity instance and stays out of the save tag until something is put
     * in it.
     */
    @Unique private class_2487 norlavio$data = new class_2487();

    @Shadow private class_5569 field_26996;

    @Override
    public class_2487 norlavio$data() {
        return norlavio$data;
    }

    @Override
    public boolean norlavio$added() {
        return field_26996 != class_5569.field_27243;
    }

    @Inject(method = "method_5647", at = @At("RETURN"))
    private void norlavio$save(class_2487 tag, CallbackInfoReturnable<class_2487> callback) {
        // Empty data is not written, so entities with no extra data save exactly as before.
        if (!norlavio$data.method_33133()) {
            tag.method_10566("norlavio:entity_data", norlavio$data.method_10553());
        }
    }

    @Inject(method = "method_5651", at = @At("TAIL"))
    private void norlavio$load(class_2487 tag, CallbackInfo callback) {
        // Runs after the original load finishes and replaces the field with a value built from the
        // same key that save writes.
        norlavio$data = tag.method_10562("norlavio:entity_data").method_10553();
    }
}
