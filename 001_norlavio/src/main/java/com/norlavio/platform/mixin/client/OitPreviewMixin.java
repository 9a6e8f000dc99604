package com.norlavio.platform.mixin.client;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_761.class)
abstract class OitPreviewMixin {
}
