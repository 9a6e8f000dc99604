package com.norlavio.platform.mixin;

import com.norlavio.platform.EntityMetadata;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_5569;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every entity the {@link EntityMetadata.Access} contract and persists its payload under one
 * key. Empty payloads stay out of the saved data.
 */
@Mixin(class_1297.class)
abstract class EntityDataMixin implements EntityMetadata.Access {

    @Unique
    private class_2487 norlavio$data = new class_2487();

    @Shadow
    private class_5569 field_26996;

    @Override
    public class_2487 norlavio$data() {
        return norlavio$data;
    }

    @Override
    public boolean norlavio$added() {
        return field_26996 != class_5569.field_27243;
    }

    /** Writes a copy of the payload when it is not empty. */
    @Inject(method = "method_5647", at = @At("RETURN"))
    private void norlavio$save(class_11372 output, CallbackInfo callback) {
        if (!norlavio$data.method_33133()) {
            // Writes a copy, so later edits to the live payload cannot change what was handed to
            // the output.
            output.method_71468("norlavio:entity_data", class_2487.field_25128, norlavio$data.method_10553());
        }
    }

    /** Reads a copy of the saved payload, or starts empty when none was saved. */
    @Inject(method = "method_5651", at = @At("TAIL"))
    private void norlavio$load(class_11368 input, CallbackInfo callback) {
        // Replaces the payload outright: anything set before loading is lost, and a missing key
        // leaves it empty.
        norlavio$data = input.method_71426("norlavio:entity_data", class_2487.field_25128)
                .map(class_2487::method_10553)
                .orElseGet(class_2487::new);
    }
}
