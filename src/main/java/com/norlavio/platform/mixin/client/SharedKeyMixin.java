package com.norlavio.platform.mixin.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;

import net.minecraft.client.KeyMapping;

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
@Mixin(KeyMapping.class)
abstract class SharedKeyMixin {

    /**
     * Only mappings whose name starts with this prefix take part in sharing.
     */
    private static final String NORLAVIO$OWN = "key.norlavio.";

    @Shadow
    @Final
    private static Map<String, KeyMapping> ALL;

    @Shadow
    @Final
    private static Map<InputConstants.Key, KeyMapping> MAP;

    @Shadow
    private InputConstants.Key key;

    @Shadow
    private int clickCount;

    /**
     * Counts the click on each of this mod's mappings bound to the pressed key besides the one vanilla kept.
     */
    @Inject(method = "click", at = @At("TAIL"))
    private static void norlavio$clickOwn(InputConstants.Key pressed, CallbackInfo callback) {
        // Runs at TAIL, so vanilla has already handled the mapping it kept. If no mapping is kept,
        // winner is null and every own mapping bound to the key counts.
        KeyMapping winner = MAP.get(pressed);
        // Scans every mapping on each press, so the cost grows with the number registered.
        for (KeyMapping mapping : ALL.values()) {
            if (norlavio$sharing(mapping, pressed, winner)) {
                ((SharedKeyMixin) (Object) mapping).clickCount++;
            }
        }
    }

    /**
     * Sets the down state on each of those mappings as well, so they go up as they went down.
     */
    @Inject(method = "set", at = @At("TAIL"))
    private static void norlavio$setOwn(InputConstants.Key pressed, boolean down, CallbackInfo callback) {
        KeyMapping winner = MAP.get(pressed);
        for (KeyMapping mapping : ALL.values()) {
            if (norlavio$sharing(mapping, pressed, winner)) {
                // Releases are mirrored too, so an extra mapping never stays down after its key
                // goes up.
                mapping.setDown(down);
            }
        }
    }

    private static boolean norlavio$sharing(KeyMapping mapping, InputConstants.Key pressed, KeyMapping winner) {
        // Excluding the winner keeps it from counting twice. The key is compared with equals
        // against each mapping's shadowed field.
        return mapping != winner
                && mapping.getName().startsWith(NORLAVIO$OWN)
                && pressed.equals(((SharedKeyMixin) (Object) mapping).key);
    }
}
