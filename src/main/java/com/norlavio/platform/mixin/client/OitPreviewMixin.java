/*
 * Declares a LevelRenderer mixin that adds no fields or injections.
 */
package com.norlavio.platform.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LevelRenderer.class)
abstract class OitPreviewMixin {
}
