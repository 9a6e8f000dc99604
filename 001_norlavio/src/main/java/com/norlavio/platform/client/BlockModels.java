/*
 * Renders one block state's baked model into the caller's buffer at an offset, hiding the faces a
 * mask leaves out. tesselate wraps the looked-up model in Masked, saves and translates the shared
 * pose, and hands both to the block model renderer. Masked passes every call through to the
 * wrapped model, but while quads are emitted it adds a filter on culled faces. The pose push/pop
 * and the emitter's pushTransform/popTransform are each paired in a finally block, so both stacks
 * stay balanced even when rendering throws.
 */
package com.norlavio.platform.client;

import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_10889;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_776;

/** Draws one block from its baked model, dropping each culled face whose mask bit is cleared. */
public final class BlockModels {

    /**
     * Reused by every call; each call's finally block returns it to the depth it had before.
     */
    private final class_4587 pose = new class_4587();

    public void tesselate(class_4588 buffer, float tx, float ty, float tz,
                          class_1920 level, class_2338 pos, class_2680 state, int faceMask) {
        class_776 models = class_310.method_1551().method_1541();
        Masked model = new Masked(models.method_3349(state), faceMask);

        pose.method_22903();
        pose.method_46416(tx, ty, tz);
        try {
            // The lambda sends every render layer to the single buffer passed in.
            models.method_3350().render(level, model, state, pos, pose, layer -> buffer,
                    false, state.method_26190(pos), class_4608.field_21444);
        } finally {
            pose.method_22909();
        }
    }

    private record Masked(class_1087 model, int faces) implements class_1087 {
        @Override
        public void method_68513(class_5819 random, List<class_10889> into) {
            model.method_68513(random, into);
        }

        @Override
        public class_1058 method_68511() {
            return model.method_68511();
        }

        @Override
        public void emitQuads(QuadEmitter emitter, class_1920 level, class_2338 pos,
                              class_2680 state, class_5819 random, Predicate<class_2350> cullTest) {
            emitter.pushTransform(quad -> {
                class_2350 cull = quad.cullFace();
                // Quads with no cull face always stay. Other quads stay only if the bit at their
                // direction's ordinal is set: with faces = 0b000101, ordinals 0 and 2 survive, and
                // a false return drops the quad.
                return cull == null || (faces & (1 << cull.ordinal())) != 0;
            });
            try {
                model.emitQuads(emitter, level, pos, state, random, cullTest);
            } finally {
                emitter.popTransform();
            }
        }
    }
}
