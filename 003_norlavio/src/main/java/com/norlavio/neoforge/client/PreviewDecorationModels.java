/*
 * Draws one block entity of the preview at full brightness with the default overlay, and returns
 * true when something was drawn. Chests, beds and banners in the minecraft namespace are built
 * here from baked model layers held in a per-instance cache. Every other block entity, including
 * any type whose id namespace is not minecraft, goes to the game's block-entity renderer. When
 * that renderer is missing, the result is whether the block's render shape equals
 * class_2464.field_11458.
 */
package com.norlavio.neoforge.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1088;
import net.minecraft.class_1921;
import net.minecraft.class_2215;
import net.minecraft.class_2244;
import net.minecraft.class_2281;
import net.minecraft.class_2464;
import net.minecraft.class_2546;
import net.minecraft.class_2573;
import net.minecraft.class_2586;
import net.minecraft.class_2587;
import net.minecraft.class_2591;
import net.minecraft.class_2595;
import net.minecraft.class_2742;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4722;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_630;
import net.minecraft.class_7718;
import net.minecraft.class_7833;
import net.minecraft.class_823;

/** Renders preview block entities, drawing vanilla chests, beds and banners from their entity models. */
final class PreviewDecorationModels {
    /**
     * Baked model roots per layer, baked on first use and then reused, so their part rotations
     * persist between calls.
     */
    private final Map<class_5601, class_630> models = new HashMap<>();

    private class_630 model(class_5601 layer) {
        return models.computeIfAbsent(layer,
                l -> class_310.method_1551().method_31974().method_32072(l));
    }

    boolean render(class_2586 entity, class_4587 pose, class_4597 buffers) {
        var state = entity.method_11010();
        // 0xF000F0 packs full block light and full sky light, so preview models ignore the world's
        // lighting.
        int light = 0xF000F0;
        int overlay = class_4608.field_21444;
        // The namespace check comes before the instanceof tests, so a non-minecraft type that
        // subclasses a vanilla chest, bed or banner uses its own renderer and not the vanilla
        // model.
        if (!class_2591.method_11033(entity.method_11017()).method_12836().equals("minecraft")) {
            var renderer = class_310.method_1551().method_31975().method_3550(entity);
            if (renderer == null) return state.method_26217() == class_2464.field_11458;
            renderer.method_3569(entity, 0, pose, buffers, light, overlay);
            return true;
        }
        if (entity instanceof class_2595 chest) {
            // The chest type property picks one of three model layers. The switch covers every
            // constant, so it needs no default branch.
            var type = state.method_11654(class_2281.field_10770);
            var layer = switch (type) {
                case field_12569 -> class_5602.field_27689;
                case field_12574 -> class_5602.field_27551;
                case field_12571 -> class_5602.field_27552;
            };
            var root = model(layer);
            // Rotates about the block centre by the negated facing angle, then moves back so the
            // model stays inside its block.
            pose.method_22904(0.5, 0.5, 0.5);
            pose.method_22907(class_7833.field_40716.rotationDegrees(
                    -state.method_11654(class_2281.field_10768).method_10144()));
            pose.method_22904(-0.5, -0.5, -0.5);
            var consumer = class_4722.method_24062(chest, type, false)
                    .method_24145(buffers, class_1921::method_23576);
            for (String part : List.of("bottom", "lid", "lock")) {
                var piece = root.method_32086(part);
                // The cached parts are shared between calls, so each part's field_3654 is reset to
                // 0 before drawing and no earlier value carries over.
                piece.field_3654 = 0;
                piece.method_22698(pose, consumer, light, overlay);
            }
            return true;
        }
        if (entity instanceof class_2587 bed) {
            var root = model(state.method_11654(class_2244.field_9967) == class_2742.field_12560
                    ? class_5602.field_27681 : class_5602.field_27680);
            // Raises the bed by 0.5625, tips it 90 degrees about field_40714, then turns it about
            // the block centre by 180 plus the facing angle.
            pose.method_22904(0, .5625, 0);
            pose.method_22907(class_7833.field_40714.rotationDegrees(90));
            pose.method_22904(0.5, 0.5, 0.5);
            pose.method_22907(class_7833.field_40718.rotationDegrees(
                    180 + state.method_11654(class_2244.field_11177).method_10144()));
            pose.method_22904(-0.5, -0.5, -0.5);
            root.method_22698(pose,
                    class_4722.field_21713[bed.method_11018().method_7789()]
                            .method_24145(buffers, class_1921::method_23572),
                    light, overlay);
            return true;
        }
        if (entity instanceof class_2573 banner) {
            var root = model(class_5602.field_27678);
            // Standing banners rotate by their rotation property and draw the pole; wall banners
            // use the facing angle, sit lower and are shifted toward the wall. Both are scaled by
            // 2/3, with the y and z axes flipped.
            boolean standing = state.method_26204() instanceof class_2215;
            pose.method_22904(0.5, standing ? 0.5 : -.16666666666666666, 0.5);
            float degrees = standing
                    ? -class_7718.method_45482(state.method_11654(class_2215.field_9924))
                    : -state.method_11654(class_2546.field_11722).method_10144();
            pose.method_22907(class_7833.field_40716.rotationDegrees(degrees));
            if (!standing) pose.method_22904(0, -.3125, -.4375);
            pose.method_22905(.6666667F, -.6666667F, -.6666667F);
            var consumer = class_1088.field_20847.method_24145(buffers, class_1921::method_23572);
            if (standing) root.method_32086("pole").method_22698(pose, consumer, light, overlay);
            root.method_32086("bar").method_22698(pose, consumer, light, overlay);
            var flag = root.method_32086("flag");
            // Like the chest parts, the shared flag part is reset before class_823.method_29999
            // draws it with the banner's patterns from method_10911.
            flag.field_3654 = 0;
            flag.field_3656 = -32;
            class_823.method_29999(pose, buffers, light, overlay, flag,
                    class_1088.field_20847, true, banner.method_10911());
            return true;
        }
        var renderer = class_310.method_1551().method_31975().method_3550(entity);
        if (renderer == null) return state.method_26217() == class_2464.field_11458;
        renderer.method_3569(entity, 0, pose, buffers, light, overlay);
        return true;
    }
}
