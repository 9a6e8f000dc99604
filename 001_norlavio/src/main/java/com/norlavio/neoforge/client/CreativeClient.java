/*
 * Drives a creative paste exchange with the server. paste serializes the preview's source off the
 * client thread and sends a Begin message, then tick streams the bytes in chunks. Only one request
 * is tracked at a time. request, upload, offset and started are shared by paste, undo, tick and
 * reply, and reset clears the first three. Replies for the tracked id update status, refresh the
 * timeout and end the exchange when terminal.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.CreativeNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** The client half of forwarded creative paste. */
final class CreativeClient {
    /**
     * These flags are copied when a paste starts, so later changes do not affect one already in
     * flight.
     */
    static boolean includeAir;
    static boolean omitEntities;
    static boolean copyContents;
    static boolean includeMobs;
    /**
     * Text of the latest progress or result, replaced as the exchange advances.
     */
    static class_2561 status = class_2561.method_43471("norlavio.paste.hint");
    private static UUID request;
    private static byte[] upload;
    private static int offset;
    /**
     * System.nanoTime of the last activity, used by tick for the timeout.
     */
    private static long started;

    static boolean busy() { return request != null; }
    static void reset() { request = null; upload = null; offset = 0; }

    static void paste() {
        var mc = class_310.method_1551();
        if (busy() || MaterialClient.applying || PreviewClient.schematic == null
                || mc.field_1724 == null || !mc.field_1724.method_68878()) return;
        UUID id = UUID.randomUUID();
        // The id is stored before the async step, so a newer request or a reset makes the
        // completion below drop this one.
        request = id;
        started = System.nanoTime();
        status = class_2561.method_43471("norlavio.paste.preparing");
        var data = PreviewClient.original;
        var options = MaterialClient.options;
        var placement = PreviewClient.transform;
        var level = mc.field_1687;
        // The name sent with the paste is cut to at most 128 characters.
        String name = PreviewClient.filename.substring(0,
                Math.min(128, PreviewClient.filename.length()));
        boolean air = includeAir, entities = omitEntities, contents = copyContents,
                mobs = includeMobs;
        CompletableFuture.supplyAsync(() -> {
            try {
                var bytes = new ByteArrayOutputStream();
                class_2507.method_10634(data.source(), bytes);
                return bytes.toByteArray();
            } catch (Exception error) {
                throw new CompletionException(error);
            }
        }, class_156.method_27958()).whenComplete((bytes, error) -> mc.execute(() -> {
            // The result is discarded if another request replaced this one, the level changed or
            // the player is gone.
            if (!id.equals(request) || mc.field_1687 != level || mc.field_1724 == null) return;
            // error is checked first, so bytes is read only on success; payloads over 67108864
            // bytes are rejected without sending.
            if (error != null || bytes.length > 67108864) {
                status = class_2561.method_43471("norlavio.paste.upload");
                reset();
                return;
            }
            upload = bytes;
            offset = 0;
            var a = placement.anchor();
            var begin = new CreativeNetwork.Begin(id, bytes.length, name,
                    new class_2338(a.x(), a.y(), a.z()), placement.quarterTurns(),
                    placement.mirrorX(), placement.mirrorZ(), air, entities, contents,
                    mobs, options);
            // The refusal text is computed before sending and shown only if the send fails.
            class_2561 refused = ClientPackets.refusal(begin);
            if (!ClientPackets.sendToServer(begin)) {
                reset();
                status = refused;
                return;
            }
            status = class_2561.method_43471("norlavio.paste.sending");
        }));
    }

    /**
     * Passes no record id and asks for a full, not partial, undo.
     */
    static void undo() { undo(null, false); }

    /** Asks the server to undo a recorded paste. */
    static void undo(UUID record, boolean partial) {
        var mc = class_310.method_1551();
        if (busy() || mc.field_1724 == null || !mc.field_1724.method_68878()) return;
        // Undo has no upload, so tick only watches its timeout.
        request = UUID.randomUUID();
        started = System.nanoTime();
        status = class_2561.method_43471("norlavio.paste.waiting");
        ClientPackets.sendToServer(new CreativeNetwork.Undo(request, record, partial));
    }

    static void tick() {
        if (!busy()) return;
        // Gives up after 65 seconds without activity; reply resets the clock.
        if (System.nanoTime() - started > 65_000_000_000L) {
            reset();
            status = class_2561.method_43471("norlavio.paste.timeout");
            return;
        }
        if (upload == null) return;
        // Sends at most 4 chunks of 24576 bytes, 98304 bytes, per tick; a 100000-byte upload goes
        // out as four chunks, then one chunk of 1696 bytes on the next tick.
        for (int i = 0; i < 4 && offset < upload.length; i++) {
            int end = Math.min(upload.length, offset + 24576);
            ClientPackets.sendToServer(new CreativeNetwork.Part(request, offset,
                    Arrays.copyOfRange(upload, offset, end)));
            offset = end;
        }
        // An empty upload reaches this at once, since the loop never runs.
        if (offset == upload.length) {
            upload = null;
            status = class_2561.method_43471("norlavio.paste.waiting");
        }
    }

    static void reply(CreativeNetwork.ReplyEvent event) {
        var reply = event.reply;
        // While idle, the id of a non-terminal reply is adopted so its later messages are tracked.
        if (request == null && !reply.terminal()) request = reply.id();
        if (!reply.id().equals(request)) return;
        started = System.nanoTime();
        status = class_2561.method_43469(reply.key(), reply.arguments().toArray());
        if (!reply.terminal()) return;
        // A terminal reply ends the exchange, and its status is also sent to the player as a
        // message.
        reset();
        var player = class_310.method_1551().field_1724;
        if (player != null) ClientBridge.message(player, status);
    }
}
