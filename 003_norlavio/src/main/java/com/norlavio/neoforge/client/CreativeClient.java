/*
 * Runs one paste or undo exchange with the server at a time, and tracks it by the UUID in request.
 * paste compresses the preview schematic off the client thread, then back on it sends a Begin
 * packet and keeps the bytes. tick streams those bytes as Part packets and expires stalled
 * requests. reply applies server replies whose id matches request and clears all state on a
 * terminal reply. status holds the text the screens show.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.CreativeNetwork;
import com.norlavio.platform.NbtFiles;
import com.norlavio.platform.client.ClientPackets;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;

final class CreativeClient {
	/**
	 * These four flags are flipped by CreativeScreen and copied by paste when a paste starts.
	 */
	static boolean includeAir;
	static boolean omitEntities;
	static boolean copyContents;
	static boolean includeMobs;
	static class_2561 status = class_2561.method_43471("norlavio.paste.hint");
	/**
	 * This field is non-null while a request is in flight. busy() tests it, and both async results
	 * and replies are checked against it.
	 */
	private static UUID request;
	private static byte[] upload;
	private static int offset;
	/**
	 * Set when a request starts and refreshed by each matching reply, so the timeout in tick
	 * measures silence rather than total duration.
	 */
	private static long started;

	static boolean busy() {
		return request != null;
	}

	static void reset() {
		request = null;
		upload = null;
		offset = 0;
	}

	static void paste() {
		class_310 minecraft = class_310.method_1551();
		if (busy() || MaterialClient.applying || PreviewClient.schematic == null || minecraft.field_1724 == null || !minecraft.field_1724.method_7337())
			return;
		// This local copy is captured by the callback so it can tell whether a later request, or a
		// reset, has replaced this one.
		var request = UUID.randomUUID();
		CreativeClient.request = request;
		started = System.nanoTime();
		status = class_2561.method_43471("norlavio.paste.preparing");
		// The inputs are copied before going async, so toggles changed while compressing don't
		// affect this paste.
		var data = PreviewClient.original;
		var options = MaterialClient.options;
		var transform = PreviewClient.transform;
		var level = minecraft.field_1687;
		var filename = PreviewClient.filename.substring(0, Math.min(128, PreviewClient.filename.length()));
		var air = includeAir;
		var entities = omitEntities;
		var contents = copyContents;
		var mobs = includeMobs;
		CompletableFuture.supplyAsync(() -> {
			try {
				var output = new ByteArrayOutputStream();
				NbtFiles.writeCompressed(data.source(), output);
				return output.toByteArray();
			} catch (Exception exception) {
				// Wrapping the exception lets whenComplete receive it as its exception argument.
				throw new CompletionException(exception);
			}
		}, class_156.method_27958()).whenComplete((bytes, exception) -> minecraft.execute(() -> {
			// If a timeout or a new request changed request, the level changed, or the player is
			// gone, nothing is sent.
			if (!request.equals(CreativeClient.request) || minecraft.field_1687 != level || minecraft.field_1724 == null)
				return;
			// Results over 67108864 bytes (64 MiB), like failures, end the request with an upload
			// error.
			if (exception != null || bytes.length > 67108864) {
				reset();
				status = class_2561.method_43471("norlavio.paste.upload");
				return;
			}
			upload = bytes;
			offset = 0;
			var anchor = transform.anchor();
			// Begin announces the total length, and the bytes themselves follow in Part packets
			// sent from tick.
			ClientPackets.sendToServer(new CreativeNetwork.Begin(request, bytes.length, filename,
				new class_2338(anchor.x(), anchor.y(), anchor.z()), transform.quarterTurns(),
				transform.mirrorX(), transform.mirrorZ(), air, entities, contents, mobs, options));
			status = class_2561.method_43471("norlavio.paste.sending");
		}));
	}

	static void undo() {
		undo(null, false);
	}

	static void undo(UUID id, boolean partial) {
		var minecraft = class_310.method_1551();
		if (busy() || minecraft.field_1724 == null || !minecraft.field_1724.method_7337())
			return;
		// undo uses the same request slot as paste, so either one blocks the other until it
		// finishes.
		request = UUID.randomUUID();
		started = System.nanoTime();
		status = class_2561.method_43471("norlavio.paste.waiting");
		ClientPackets.sendToServer(new CreativeNetwork.Undo(request, id, partial));
	}

	static void tick() {
		if (!busy())
			return;
		// 65 seconds in nanoseconds.
		if (System.nanoTime() - started > 65_000_000_000L) {
			reset();
			status = class_2561.method_43471("norlavio.paste.timeout");
			return;
		}
		if (upload == null)
			return;
		// Send at most four chunks per tick.
		for (int sent = 0; sent < 4 && offset < upload.length; sent++) {
			// Chunks are at most 24576 bytes. For a 60000-byte upload, one tick sends 0–24576,
			// 24576–49152 and 49152–60000, and then the loop stops.
			int length = Math.min(upload.length, offset + 24576);
			ClientPackets.sendToServer(new CreativeNetwork.Part(request, offset, Arrays.copyOfRange(upload, offset, length)));
			offset = length;
		}
		if (offset == upload.length) {
			// Clearing upload leaves tick with only the timeout check while the reply is awaited.
			upload = null;
			status = class_2561.method_43471("norlavio.paste.waiting");
		}
	}

	static void reply(CreativeNetwork.ReplyEvent packet) {
		var reply = packet.reply;
		// When idle, a non-terminal reply's id is adopted so that later replies are tracked and
		// busy() becomes true. A terminal reply while idle fails the next check and is dropped.
		if (request == null && !reply.terminal())
			request = reply.id();
		if (!reply.id().equals(request))
			return;
		started = System.nanoTime();
		status = class_2561.method_43469(reply.key(), reply.arguments().toArray());
		if (!reply.terminal())
			return;
		// After clearing state, the final status is also sent to the player's chat.
		reset();
		var player = class_310.method_1551().field_1724;
		if (player != null)
			player.method_7353(status, false);
	}
}
