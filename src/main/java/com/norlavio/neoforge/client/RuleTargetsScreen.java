/*
 * Shows one rule entry's targets as a paged, read-only list, each row an inert button labelled
 * with the target id and translated status, cut to fit, with the full text in a tooltip. init
 * works out how many rows fit, clamps the page and builds that page's rows plus previous, next and
 * done buttons. The paging buttons change the page and call rebuildWidgets, which runs init again.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.SchematicRules;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class RuleTargetsScreen extends PortScreen {
	private final Screen parent;
	private final SchematicRules.Entry entry;
	private int page;

	RuleTargetsScreen(Screen parent, SchematicRules.Entry entry) {
		super(Component.translatable("norlavio.rules.targets"));
		this.parent = parent;
		this.entry = entry;
	}

	@Override
	protected void init() {
		// Keeps 85 px for header and footer at 24 px per row, with at least one row; a height of
		// 240 gives 155 / 24 = 6 rows.
		var rows = Math.max(1, (this.height - 85) / 24);
		// Clamps the page after a resize; 13 targets at 6 rows allow pages 0 to 2, and an empty
		// list allows only page 0.
		this.page = Math.min(this.page, Math.max(0, (this.entry.targets().size() - 1) / rows));
		var first = this.page * rows;
		for (var i = first; i < Math.min(this.entry.targets().size(), first + rows); i++) {
			SchematicRules.Target target = this.entry.targets().get(i);
			var status = Component.translatable("norlavio.rules.status." + target.status().name().toLowerCase(Locale.ROOT));
			MutableComponent message = Component.literal(target.id() + ": ").append(status);
			var label = font.plainSubstrByWidth(message.getString(), this.width - 32);
			// i % rows is the row's slot on the page, so the y position restarts at 38 on each
			// page.
			var row = this.addRenderableWidget(Button.builder(Component.literal(label), button -> {
			}).bounds(12, 38 + i % rows * 24, this.width - 24, 20).build());
			row.setTooltip(Tooltip.create(message));
		}
		this.addRenderableWidget(Button.builder(Component.literal("<"), button -> {
			this.page = Math.max(0, this.page - 1);
			this.rebuildWidgets();
		}).bounds(12, this.height - 30, 28, 20).build()).active = this.page > 0;
		this.addRenderableWidget(Button.builder(Component.literal(">"), button -> {
			this.page++;
			this.rebuildWidgets();
		}).bounds(44, this.height - 30, 28, 20).build()).active = (this.page + 1) * rows < this.entry.targets().size();
		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose()).bounds(80, this.height - 30, this.width - 92, 20).build());
	}

	@Override public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float tick) {
		super.extractRenderState(g, x, y, tick);
		g.centeredText(this.font, this.title, this.width / 2, 14, -1);
	}
	@Override public boolean isPauseScreen() { return false; }
	@Override public void onClose() { ClientBridge.setScreen(this.minecraft, this.parent); }
}
