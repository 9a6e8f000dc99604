/*
 * Holds client state for browsing one history entry and outlining it in the world. browse cancels
 * any open request and asks the server for the entry under a fresh request id. receive keeps only
 * pages for that id and tells an open HistoryScreen, and tick expires a request after 65 seconds
 * without a page. show picks a row to outline along with the current page's conflict positions.
 * render draws them each frame in the row's dimension, lazily allocating a buffer that
 * clearOverlay releases.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.platform.client.ClientPackets;
import com.norlavio.platform.client.WorldRenderFrame;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.minecraft.class_761;

final class HistoryClient {
	/**
	 * This field is non-null while pages are expected. cancel sends a Request with the flag set to
	 * true, then clears it.
	 */
	static UUID request;
	static UUID selected;
	static HistoryNetwork.Page page;
	/**
	 * Holds "idle", "loading" or "expired", or the status carried by the latest page.
	 */
	static String status = "idle";
	static HistoryNetwork.Row overlay;
	private static List<class_2338> conflicts = List.of();
	private static long started;
	private static class_287 backing;
	private static class_4597.class_4598 lines;

	static void browse(UUID id) {
		cancel();
		selected = id;
		page = null;
		status = "loading";
		started = System.nanoTime();
		request = UUID.randomUUID();
		ClientPackets.sendToServer(new HistoryNetwork.Request(request, id, false));
	}

	static void cancel() {
		// The cancel packet goes out only when method_1562 returns non-null, but request is
		// cleared either way.
		if (request != null && class_310.method_1551().method_1562() != null)
			ClientPackets.sendToServer(new HistoryNetwork.Request(request, selected, true));
		request = null;
	}

	static void receive(HistoryNetwork.PageEvent packet) {
		// Pages from a cancelled or earlier request are ignored.
		if (request == null || !request.equals(packet.page.request()))
			return;
		page = packet.page;
		status = page.status();
		// Each page refreshes the timer, so expiry counts time since the last page.
		started = System.nanoTime();
		if (class_310.method_1551().field_1755 instanceof HistoryScreen screen)
			screen.changed();
	}

	static void tick() {
		if (request != null && System.nanoTime() - started > 65_000_000_000L) {
			status = "expired";
			cancel();
		}
	}

	static void show(HistoryNetwork.Row row) {
		overlay = row;
		// Conflicts are copied from the page at the moment show is called, and later pages don't
		// change them until show runs again.
		conflicts = page == null ? List.of() : page.examples();
	}

	static void clearOverlay() {
		overlay = null;
		conflicts = List.of();
		// The buffer is closed and both references are dropped, so the next render allocates a new
		// one.
		if (backing != null) {
			LegacyBuffers.close(backing);
			backing = null;
			lines = null;
		}
	}

	static void reset() {
		cancel();
		clearOverlay();
		page = null;
		selected = null;
		status = "idle";
	}

	static boolean showing() {
		return overlay != null;
	}

	static void render(WorldRenderFrame event) {
		var world = class_310.method_1551();
		// Compares the level's dimension identifier, as a string, with the row's dimension.
		if (overlay == null || world.field_1687 == null || !world.field_1687.method_27983().method_29177().toString().equals(overlay.dimension()))
			return;
		if (backing == null) {
			backing = new class_287(4096);
			lines = class_4597.method_22991(backing);
		}
		class_243 point = event.getCamera().method_19326();
		// Adding 1 to the max corner makes the box cover the whole max block. For example, min
		// (0,64,0) and max (2,64,2) give 0–3 by 64–65 by 0–3, a 3×1×3 block area. The box is then
		// shifted by minus the camera position to make it camera-relative.
		var box = new class_238(overlay.min().method_10263(), overlay.min().method_10264(), overlay.min().method_10260(),
			overlay.max().method_10263() + 1D, overlay.max().method_10264() + 1D, overlay.max().method_10260() + 1D)
			.method_989(-point.field_1352, -point.field_1351, -point.field_1350);
		class_761.method_22982(event.getPoseStack(), lines.getBuffer(class_1921.method_23594()), box, 0.3F, 0.75F, 1F, 1F);
		for (var pos : conflicts)
			class_761.method_22982(event.getPoseStack(), lines.getBuffer(class_1921.method_23594()),
				new class_238(pos).method_1014(0.015D).method_989(-point.field_1352, -point.field_1351, -point.field_1350), 1F, 0.2F, 0.25F, 1F);
		// The batched lines are flushed once, after every box has been added.
		lines.method_22993();
	}
}
