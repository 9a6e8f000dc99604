/*
 * Answers block, fluid and block-entity lookups and height bounds from a SchematicBlockView,
 * adding lighting and colour-resolver answers that need no real world. Its light engine is a new
 * PreviewLightEngine per view, not the one PreviewEntityLevel holds; light queries return 15, face
 * shading follows a fixed per-direction table, and tint colours use one biome from the running
 * client's registry.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.SchematicBlockView;

import net.minecraft.class_1920;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_6539;
import net.minecraft.class_7924;

final class PreviewTintView implements class_1920 {
	private final SchematicBlockView blocks;
	private final PreviewLightEngine lights;

	PreviewTintView(SchematicBlockView blocks) {
		this.blocks = blocks;
		this.lights = new PreviewLightEngine(blocks);
	}

	@Override public class_2680 method_8320(class_2338 pos) { return blocks.method_8320(pos); }
	@Override public class_3610 method_8316(class_2338 pos) { return blocks.method_8316(pos); }
	@Override public class_2586 method_8321(class_2338 pos) { return blocks.method_8321(pos); }
	@Override public int method_31605() { return blocks.method_31605(); }
	@Override public int method_31607() { return blocks.method_31607(); }
	/**
	 * With shading off every face gets 1.0F; with it on, field_11033 gets 0.5F, field_11036 1.0F,
	 * and the two pairs 0.8F and 0.6F. The switch expression has no default, so these cases cover
	 * every class_2350 constant.
	 */
	@Override public float method_24852(class_2350 direction, boolean shadeEnabled) {
		if (!shadeEnabled) return 1.0F;
		return switch (direction) {
			case field_11033 -> 0.5F;
			case field_11036 -> 1.0F;
			case field_11043, field_11035 -> 0.8F;
			case field_11034, field_11039 -> 0.6F;
		};
	}

	@Override public class_3568 method_22336() { return lights; }
	@Override public int method_8314(class_1944 type, class_2338 pos) { return 15; }
	@Override public int method_22335(class_2338 pos, int oldLight) { return 15; }
	@Override public int method_23752(class_2338 pos, class_6539 resolver) {
		// Looked up on each call from class_310.method_1551().field_1687, so that field must be
		// non-null whenever a colour is resolved.
		class_1959 biome = class_310.method_1551().field_1687.method_30349().method_30530(class_7924.field_41236)
				.method_29107(class_1972.field_9451);
		return resolver.getColor(biome, pos.method_10263(), pos.method_10260());
	}
}
