/*
 * Shows and edits one printer's state from PrinterNetwork.View snapshots the server pushes.
 * receive either opens a new screen or swaps the view into the open one for the same position,
 * rebuilding widgets when the running state, edit permission or job changes, or when a pending
 * settings save is echoed back. Buttons and the tick send PrinterNetwork.Request packets through
 * send; CONFIGURE carries the typed spacing and batch limit and locks editing until its request id
 * returns or 30 seconds pass. Each tick also may start a material refresh, recomputes the
 * configure and bind buttons, and every 40 ticks asks for a REFRESH.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.network.PrinterNetwork;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.platform.client.ClientPackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1058;
import net.minecraft.class_1723;
import net.minecraft.class_2338;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public final class PrinterScreen extends class_437 {
	/**
	 * Sent in place of a missing material source or request id, and editable() requires view.job()
	 * to equal it.
	 */
	private static final UUID EMPTY = new UUID(0L, 0L);
	/**
	 * Draft sent instead of MaterialClient.draft() whenever PreviewClient has no preview.
	 */
	private static final MaterialNetwork.Draft BLANK = new MaterialNetwork.Draft(class_2338.field_10980, 0, false,
			false, MaterialOptions.DEFAULT);
	private PrinterNetwork.View view;
	/**
	 * The mode chosen on this screen; it rides along with every request and is replaced by the
	 * server's value only when a settings save is acknowledged.
	 */
	private PrinterBlockEntity.Mode mode;
	private class_342 x;
	private class_342 y;
	private class_342 z;
	private class_342 batch;
	private class_4185 configure;
	private class_4185 bind;
	private int refreshTicks;
	/**
	 * True from a CONFIGURE send until its echo arrives or the timeout in method_25393 fires;
	 * while set, editable() is false.
	 */
	private boolean savingSettings;
	/**
	 * Random id of the outstanding CONFIGURE; receive compares data.request() against it to
	 * recognise the acknowledgement.
	 */
	private UUID pendingSettings;
	/**
	 * System.nanoTime() at the CONFIGURE send, used only for the timeout.
	 */
	private long sentAt;

	private PrinterScreen(PrinterNetwork.View view) {
		super(text("title"));
		this.view = view;
		this.mode = view.mode();
	}

	private static class_2561 text(String key, Object... arguments) { return class_2561.method_43469("norlavio.printer." + key, arguments); }
	/**
	 * Prefers a printer state translation, then a survival reason one, and otherwise shows the raw
	 * reason with underscores turned into spaces, so "no_power" reads "no power".
	 */
	private static class_2561 state(String reason) {
		var language = class_2477.method_10517();
		var printer = "norlavio.printer.state." + reason;
		if (language.method_4678(printer)) return class_2561.method_43471(printer);
		var survival = "norlavio.survival.reason." + reason;
		if (language.method_4678(survival)) return class_2561.method_43471(survival);
		return class_2561.method_43470(reason.replace('_', ' '));
	}

	public static void receive(PrinterNetwork.ViewEvent event) {
		var client = class_310.method_1551();
		var data = event.view;
		// A different screen, or a printer screen for another position, means this packet is no
		// update: a new screen opens only when data.open() is set, otherwise the packet is
		// dropped.
		if (!(client.field_1755 instanceof PrinterScreen screen) || !screen.view.pos().equals(data.pos())) {
			if (data.open()) client.method_1507(new PrinterScreen(data));
			return;
		}
		// Both must hold, so an echo of an older request, or any view while nothing is being
		// saved, does not count as the save landing.
		var appliedSettings = screen.savingSettings && data.request().equals(screen.pendingSettings);
		var structureChanged = screen.view.running() != data.running() || screen.view.canEdit() != data.canEdit()
				|| !screen.view.job().equals(data.job());
		screen.view = data;
		if (appliedSettings) {
			screen.pendingSettings = null;
			screen.mode = data.mode();
			// Nulling the boxes stops method_25426 from carrying old typed text over, so they are
			// refilled from the new view's spacing and batch limit.
			screen.x = null;
			screen.y = null;
			screen.z = null;
			screen.batch = null;
			screen.savingSettings = false;
		}
		// Start, pause, resume and stop get their active state only in method_25426, so they need
		// a rebuild when running, canEdit or job changes; other view changes reach the screen
		// through method_25394 and updateControls, which read view every frame or tick.
		if (appliedSettings || structureChanged) screen.method_41843();
	}

	private void send(PrinterNetwork.Action action) {
		// CONFIGURE is dropped when the fields don't parse or a save is already outstanding, so at
		// most one settings request is in flight.
		if (action == PrinterNetwork.Action.CONFIGURE && !validSpacing()) return;
		if (action == PrinterNetwork.Action.CONFIGURE) {
			if (savingSettings) return;
			savingSettings = true;
			pendingSettings = UUID.randomUUID();
			sentAt = System.nanoTime();
		}
		var source = MaterialClient.source();
		var settings = action == PrinterNetwork.Action.CONFIGURE;
		// Only CONFIGURE sends the typed spacing, batch limit and request id; every other action
		// repeats the view's stored values and EMPTY, so unsaved text never leaves with them.
		// validSpacing has just parsed the same text, so these parseInt calls succeed.
		ClientPackets.sendToServer(new PrinterNetwork.Request(action, view.pos(), source == null ? EMPTY : source,
				PreviewClient.filename, PreviewClient.hasPreview() ? MaterialClient.draft() : BLANK, mode,
				settings ? spacing() : view.spacing(), settings ? Integer.parseInt(batch.method_1882().trim()) : view.batchLimit(),
				settings ? pendingSettings : EMPTY));
		// Rebuilds with savingSettings now true, so editable() is false and the widgets built from
		// it come up locked.
		if (settings) method_41843();
	}

	private class_2338 spacing() {
		return new class_2338(Integer.parseInt(x.method_1882().trim()), Integer.parseInt(y.method_1882().trim()),
				Integer.parseInt(z.method_1882().trim()));
	}

	/**
	 * False until method_25426 has created all four boxes; spacing may be any int, negatives
	 * included, while the batch limit must be 0 to 9999 after trimming, so " 64 " passes and
	 * "10000" or "-1" fails.
	 */
	private boolean validSpacing() {
		if (x == null || y == null || z == null || batch == null) return false;
		try { spacing(); var value = Integer.parseInt(batch.method_1882().trim()); return value >= 0 && value <= 9999; }
		catch (NumberFormatException ignored) { return false; }
	}

	private boolean editable() { return !savingSettings && view.canEdit() && !view.running() && view.job().equals(EMPTY); }

	/**
	 * Asks MaterialClient to refresh only with a preview loaded, neither checking nor applying
	 * set, and status "idle" or "stale"; since this runs on each tick, these guards are what stop
	 * a refresh from being started again while checking or applying is set.
	 */
	private void uploadSelected() {
		if (!PreviewClient.hasPreview() || MaterialClient.checking() || MaterialClient.applying
				|| !(MaterialClient.status.equals("idle") || MaterialClient.status.equals("stale"))) return;
		MaterialClient.refresh();
	}

	/**
	 * Only configure and bind are recomputed on each tick; bind also needs a ready, available
	 * material snapshot, and SendingClient.gate receives the button after its flag is set.
	 */
	private void updateControls() {
		if (configure != null) configure.field_22763 = editable() && validSpacing();
		if (bind != null) bind.field_22763 = editable() && PreviewClient.hasPreview() && MaterialClient.source() != null
				&& MaterialClient.status.equals("ready") && MaterialClient.snapshot != null && !MaterialClient.snapshot.unavailable();
		if (bind != null) SendingClient.gate(bind);
	}

	@Override
	protected void method_25426() {
		// The panel is 300 wide and centred; top is held at 22 or more, so for a height of 200 the
		// formula gives -8 and 22 is used, and the same formula recurs in method_25394 and
		// powerSpriteY.
		int left = field_22789 / 2 - 150;
		int top = Math.max(22, field_22790 / 2 - 108);
		var editable = editable();
		// Keep unsaved field text across re-initialisation
		var oldX = x == null ? null : x.method_1882();
		var oldY = y == null ? null : y.method_1882();
		var oldZ = z == null ? null : z.method_1882();
		var oldBatch = batch == null ? null : batch.method_1882();
		var modeButton = method_37063(class_4185.method_46430(text("mode." + mode.name().toLowerCase()), button -> {
			// Steps to the next constant by ordinal and wraps from the last back to the first;
			// this changes only the local choice until a request sends it.
			mode = PrinterBlockEntity.Mode.values()[(mode.ordinal() + 1) % PrinterBlockEntity.Mode.values().length];
			button.method_25355(text("mode." + mode.name().toLowerCase()));
		}).method_46434(left, top + 52, 150, 20).method_46431());
		modeButton.field_22763 = editable;
		// box() reassigns the fields, which is why the old texts were read first; the restored
		// text then overwrites the view's numbers.
		x = box(left, top + 93, view.spacing().method_10263());
		y = box(left + 103, top + 93, view.spacing().method_10264());
		z = box(left + 206, top + 93, view.spacing().method_10260());
		this.batch = box(left + 206, top + 52, view.batchLimit());
		batch.method_25355(text("batch_limit"));
		batch.method_47400(class_7919.method_47407(text("batch_hint")));
		if (oldBatch != null) batch.method_1852(oldBatch);
		if (oldX != null) x.method_1852(oldX);
		if (oldY != null) y.method_1852(oldY);
		if (oldZ != null) z.method_1852(oldZ);
		configure = button("configure", left, top + 119, 145, () -> send(PrinterNetwork.Action.CONFIGURE), editable);
		// Bind starts inactive; updateControls at the end of this method sets its real state.
		bind = button("bind", left + 155, top + 119, 145, () -> send(PrinterNetwork.Action.BIND), false);
		// These four follow only canEdit, not editable(), so they stay usable while a job runs or
		// a save is pending.
		button("start", left, top + 145, 72, () -> send(PrinterNetwork.Action.START), view.canEdit());
		button("pause", left + 76, top + 145, 72, () -> send(PrinterNetwork.Action.PAUSE), view.canEdit());
		button("resume", left + 152, top + 145, 72, () -> send(PrinterNetwork.Action.RESUME), view.canEdit());
		button("stop", left + 228, top + 145, 72, () -> send(PrinterNetwork.Action.STOP), view.canEdit());
		button("done", left, top + 174, 145, this::method_25419, true);
		method_37063(WikiHelp.button(this, false, left + 155, top + 174, 145));
		uploadSelected();
		updateControls();
	}

	private class_342 box(int x, int y, int value) {
		var box = new class_342(field_22793, x, y, 94, 20, class_2561.method_43473());
		box.method_1880(11);
		box.method_1852(Integer.toString(value));
		// Editability is fixed when the box is built, so it changes only on the next rebuild.
		box.method_1888(editable());
		return method_37063(box);
	}

	private class_4185 button(String key, int x, int y, int width, Runnable action, boolean active) {
		// Keys without their own icon, such as "done", fall to DONE.
		var icon = switch (key) {
			case "configure" -> IconButton.Icon.SAVE;
			case "bind" -> IconButton.Icon.BIND;
			case "start", "resume" -> IconButton.Icon.PLAY;
			case "pause" -> IconButton.Icon.PAUSE;
			case "stop" -> IconButton.Icon.STOP;
			default -> IconButton.Icon.DONE;
		};
		var button = method_37063(IconButton.builder(icon, text(key), pressed -> action.run()).bounds(x, y, width, 20).build());
		button.field_22763 = active;
		return button;
	}

	@Override
	public void method_25393() {
		// Give up waiting for a settings acknowledgement after 30 seconds
		if (savingSettings && System.nanoTime() - sentAt > 30_000_000_000L) { savingSettings = false; pendingSettings = null; method_41843(); }
		uploadSelected();
		updateControls();
		// With refreshTicks starting at 0, the first REFRESH goes out on the 40th tick and then
		// every 40 ticks after.
		if (++refreshTicks >= 40) { refreshTicks = 0; send(PrinterNetwork.Action.REFRESH); }
	}

	@Override
	public boolean method_25421() { return false; }

	@Override
	public void method_25419() { field_22787.method_1507(null); }

	public class_2960 powerSprite() {
		return new class_2960(view.powered() ? "block/redstone_torch" : "block/redstone_torch_off");
	}

	public int powerSpriteX() {
		// The torch sits 6 pixels right of the power label, whose width depends on the current
		// translation.
		return field_22789 / 2 - 150 + field_22793.method_27525(text("power_label")) + 6;
	}

	public int powerSpriteY() {
		// 198 below top, four above the label drawn at top + 202.
		return Math.max(22, field_22790 / 2 - 108) + 198;
	}

	public class_2561 method_25435() {
		return field_22785.method_27661().method_27693(". ").method_10852(text("power", view.powered() ? text("on") : text("off")));
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		method_25420(graphics);
		super.method_25394(graphics, mouseX, mouseY, partialTick);
		int left = field_22789 / 2 - 150;
		int top = Math.max(22, field_22790 / 2 - 108);
		graphics.method_27534(field_22793, field_22785, field_22789 / 2, top - 18, 0xFFFFFF);
		// The status line is index 2, which is why it gets its own colour below.
		var details = List.of(text("owner", view.ownerName()), text("template", view.name().isEmpty() ? text("none") : class_2561.method_43470(view.name())),
				text("status", state(view.status())), text("target", view.target().method_23854()));
		for (int i = 0; i < details.size(); i++) {
			var line = details.get(i).getString();
			// Lines wider than 300 pixels are cut to 300 minus the width of "..." before "..." is
			// appended, so the whole line still fits in 300.
			if (field_22793.method_1727(line) > 300)
				line = field_22793.method_27523(line, 300 - field_22793.method_1727("...")) + "...";
			graphics.method_25303(field_22793, line, left, top + i * 13, i == 2 ? 0xE7F3CD : 0xDCE6CE);
		}
		graphics.method_27535(field_22793, text("batch_limit"), left + 155, top + 58, 0xDCE6CE);
		graphics.method_27535(field_22793, text(editable() && !validSpacing() ? "invalid_spacing" : "spacing"), left, top + 80,
				editable() && !validSpacing() ? 0xFF7777 : 0xDCE6CE);
		graphics.method_27535(field_22793, text("power_label"), left, top + 202, 0xDCE6CE);
		// A batch limit of 0 is shown as ∞.
		graphics.method_27535(field_22793, text("batch_progress", view.completed(), view.batchLimit() == 0 ? "\u221e" : view.batchLimit()), left + 145, top + 202, 0xDCE6CE);
		class_1058 torch = field_22787.method_1549(class_1723.field_21668).apply(powerSprite());
		// Cloned so the saved values stay fixed even if the returned array is the live one; the
		// finally block puts them back even if the sprite draw throws.
		float[] color = RenderSystem.getShaderColor().clone();
		graphics.method_51452();
		graphics.method_51422(1, 1, 1, 1);
		try {
			graphics.method_25298(powerSpriteX(), powerSpriteY(), 0, 16, 16, torch);
			graphics.method_51452();
		} finally {
			graphics.method_51422(color[0], color[1], color[2], color[3]);
		}
		// The hover area starts at left, so it covers the label text as well as the 16-pixel
		// torch.
		if (mouseX >= left && mouseX < powerSpriteX() + 16 && mouseY >= powerSpriteY() && mouseY < powerSpriteY() + 16) {
			graphics.method_51438(field_22793, text("power", view.powered() ? text("on") : text("off")), mouseX, mouseY);
		}
		// A full-text tooltip appears only for a line truncated above, using the same 300-pixel
		// test.
		if (mouseX >= left && mouseX < left + 300) for (int i = 0; i < details.size(); i++) {
			if (mouseY >= top + i * 13 && mouseY < top + i * 13 + field_22793.field_2000
					&& field_22793.method_27525(details.get(i)) > 300) graphics.method_51438(field_22793, details.get(i), mouseX, mouseY);
		}
	}
}
