/*
 * Draws one block model for the given state and position into the caller's consumer under the
 * given pose, fetching the block render dispatcher from the client singleton on every call.
 */
package com.norlavio.platform.client;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_776;

public final class BlockModels {
    private BlockModels() {
    }

    public static void render(class_2680 state, class_2338 pos, class_1920 world, int color,
                              class_4587 poses, class_4588 consumer) {
        class_776 dispatcher = class_310.method_1551().method_1541();
        // The model is looked up from the dispatcher for this state and drawn with a fresh random
        // source, a seed that state derives from pos, and a fixed overlay constant.
        dispatcher.method_3350().method_3374(world, dispatcher.method_3349(state), state, pos,
                poses, consumer, true, class_5819.method_43047(), state.method_26190(pos),
                class_4608.field_21444);
    }
}
