/*
 * A minimal chunk source for the detached preview. It returns the given block getter and light
 * engine, answers every chunk request with null, does nothing on tick and reports zero loaded
 * chunks.
 */
package com.norlavio.neoforge.client;

import java.util.function.BooleanSupplier;

import net.minecraft.class_1922;
import net.minecraft.class_2791;
import net.minecraft.class_2802;
import net.minecraft.class_2806;
import net.minecraft.class_3568;

final class PreviewChunkSource extends class_2802 {
    private final class_1922 blocks; private final class_3568 lights;
    PreviewChunkSource(class_1922 blocks, class_3568 lights) { this.blocks = blocks; this.lights = lights; }
    @Override public class_2791 method_12121(int x, int z, class_2806 status, boolean create) { return null; }
    @Override public class_1922 method_16399() { return blocks; }
    @Override public class_3568 method_12130() { return lights; }
    @Override public void method_12127(BooleanSupplier hasTime, boolean tickChunks) {}
    @Override public String method_12122() { return "detached schematic"; }
    @Override public int method_14151() { return 0; }
}
