/*
 * Provides a settings page that edits the shared MaterialClient.options. A control maps the pace
 * rate onto a 0–1 value, and two buttons flip sounds and particles. Each change builds a
 * replacement with options.pace(rate, sounds, particles), keeping the other two fields, and passes
 * it to MaterialClient.setOptions. Closing goes back to the screen given to the constructor.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class ConstructionSettingsScreen extends class_437 {
	private final class_437 parent;

	ConstructionSettingsScreen(class_437 parent) {
		super(text("title"));
		this.parent = parent;
	}

	/**
	 * Every key gets the "norlavio.construction." prefix and args become format arguments, so
	 * text("rate", 50) uses key norlavio.construction.rate with argument 50.
	 */
	private static class_2561 text(String key, Object... args) {
		return class_2561.method_43469("norlavio.construction." + key, args);
	}

	@Override
	protected void method_25426() {
		// Centres a 300-wide column: half the width minus 150.
		int x = field_22789 / 2 - 150;
		int y = 40;
		// The starting value is (rate - 1) / 199, the inverse of the mapping below, so rate 1
		// gives 0, rate 200 gives 1 and rate 100 gives 99/199, about 0.497.
		method_37063(new class_357(x, y, 300, 20, class_2561.method_43473(), (MaterialClient.options.rate() - 1) / 199D) {
			{
				// The constructor receives empty text, so this initializer sets the rate label at
				// once instead of waiting for the first value change.
				method_25346();
			}

			@Override
			protected void method_25346() {
				// Maps 0–1 back to 1–200. For example, 0.5 gives 1 + round(99.5) = 1 + 100 = 101.
				method_25355(ConstructionSettingsScreen.text("rate", 1 + (int) Math.round(field_22753 * 199D)));
			}

			@Override
			protected void method_25344() {
				MaterialOptions options = MaterialClient.options;
				MaterialClient.setOptions(options.pace(1 + (int) Math.round(field_22753 * 199D), options.sounds(), options.particles()));
			}
		});
		method_37063(class_4185.method_46430(text("sounds", class_2561.method_43471(MaterialClient.options.sounds() ? "options.on" : "options.off")),
			button -> {
				MaterialOptions options = MaterialClient.options;
				MaterialClient.setOptions(options.pace(options.rate(), !options.sounds(), options.particles()));
				// Labels are computed only when widgets are built, so the widgets are rebuilt to
				// show the flipped state.
				method_41843();
			}).method_46434(x, y + 30, 300, 20).method_46431());
		method_37063(class_4185.method_46430(text("particles", class_2561.method_43471(MaterialClient.options.particles() ? "options.on" : "options.off")),
			button -> {
				MaterialOptions options = MaterialClient.options;
				MaterialClient.setOptions(options.pace(options.rate(), options.sounds(), !options.particles()));
				method_41843();
			}).method_46434(x, y + 60, 300, 20).method_46431());
		method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"), button -> method_25419())
			.bounds(field_22789 / 2 - 50, field_22790 - 30, 100, 20).build());
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		method_25420(graphics);
		super.method_25394(graphics, mouseX, mouseY, partialTick);
		graphics.method_27534(field_22793, field_22785, field_22789 / 2, 15, 0xffffff);
		// The hint wraps to 300 pixels at y 140, below the three rows at y 40, 70 and 100.
		graphics.method_51440(field_22793, text("hint"), field_22789 / 2 - 150, 140, 300, 0xcfd6c6);
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}

	@Override
	public boolean method_25421() {
		return false;
	}
}
