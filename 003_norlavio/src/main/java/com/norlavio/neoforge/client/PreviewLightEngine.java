package com.norlavio.neoforge.client;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2823;
import net.minecraft.class_3568;
import net.minecraft.class_8527;

final class PreviewLightEngine extends class_3568 {
	PreviewLightEngine(class_1922 blocks) {
		super(new class_2823() {
			@Override
			public class_8527 method_12246(int chunkX, int chunkZ) { return null; }

			@Override
			public class_1922 method_16399() { return blocks; }
		}, false, false);
	}

	@Override
	public int method_22363(class_2338 pos, int ambientDarkness) { return 15; }
}
