package com.norlavio.platform.mixin.client;

import java.util.Map;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets this mod's own key mappings share a key.
 *
 * <p>Vanilla indexes every mapping by the key it is bound to and keeps only one of those that
 * collide. When this mod's mappings meet on one key, the press belongs to every one of them, not
 * just the one vanilla kept. Other mods' bindings are not touched here.
 */
@Mixin(class_304.class)
abstract class SharedKeyMixin {

    private static final String NORLAVIO$OWN = "key.norlavio.";

    @Shadow
    @Final
    private static Map<String, class_304> field_1657;

    @Shadow
    @Final
    private static Map<class_3675.class_306, class_304> field_1658;

    @Shadow
    private class_3675.class_306 field_1655;

    @Shadow
    private int field_1661;

    /**
     * Counts the click on each of this mod's mappings bound to the pressed key besides the one vanilla kept.
     */
    @Inject(method = "method_1420", at = @At("TAIL"))
    private static void norlavio$clickOwn(class_3675.class_306 pressed, CallbackInfo callback) {
        class_304 winner = field_1658.get(pressed);
        for (class_304 mapping : field_1657.values()) {
            if (norlavio$sharing(mapping, pressed, winner)) {
                ((SharedKeyMixin) (Object) mapping).field_1661++;
            }
        }
    }

    /**
     * Sets the down state on each of those mappings as well, so they go up as they went down.
     */
    @Inject(method = "method_1416", at = @At("TAIL"))
    private static void norlavio$setOwn(class_3675.class_306 pressed, boolean down, CallbackInfo callback) {
        class_304 winner = field_1658.get(pressed);
        for (class_304 mapping : field_1657.values()) {
            if (norlavio$sharing(mapping, pressed, winner)) {
                mapping.method_23481(down);
            }
        }
    }

    private static boolean norlavio$sharing(class_304 mapping, class_3675.class_306 pressed, class_304 winner) {
        return mapping != winner
                && mapping.method_1431().startsWith(NORLAVIO$OWN)
                && pressed.equals(((SharedKeyMixin) (Object) mapping).field_1655);
    }
}
