/*
 * Decides which block entities the preview draws: those PreviewFeatures has a renderer for, or
 * whose block render type is field_11458; submit forwards them to PreviewFeatures.blockEntity.
 */
package com.norlavio.neoforge.client;

import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_4184;

final class PreviewDecorationModels {
    boolean supported(class_2586 entity) {
        return PreviewFeatures.hasRenderer(entity)
                || entity.method_11010().method_26217() == class_2464.field_11458;
    }

    void submit(PreviewFeatures features, class_2586 entity, double x, double y, double z,
            class_243 localCamera, class_4184 camera, float partialTick) {
        features.blockEntity(entity, x, y, z, localCamera, camera, partialTick);
    }
}
