/*
 * Runs one creative paste or undo exchange with the server at a time. paste compresses the loaded
 * schematic off the main thread and sends a Begin message; tick then streams the bytes in Part
 * messages. undo sends a single Undo instead. request holds the current exchange's id and blocks a
 * second start, while reply accepts only matching server replies, updates status, and resets on a
 * terminal one. tick also abandons the exchange after 65 seconds without a reply.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.network.CreativeNetwork;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.platform.client.ClientPackets;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

final class CreativeClient {
    /**
     * Paste options toggled by CreativeScreen and copied by paste at the moment it starts.
     */
    static boolean includeAir, omitEntities, copyContents, includeMobs;
    /**
     * Text shown in CreativeScreen and, at the end of an exchange, also sent to chat.
     */
    static Component status = Component.translatable("norlavio.paste.hint");
    /**
     * upload and offset hold the compressed bytes not yet sent. started is reset by each start and
     * by each matching reply, for the timeout.
     */
    private static UUID request; private static byte[] upload; private static int offset; private static long started;

    static boolean busy() { return request != null; }
    /**
     * started is left as is; it only matters while busy.
     */
    static void reset() { request = null; upload = null; offset = 0; }

    static void paste() {
        Minecraft mc = Minecraft.getInstance();
        if (busy() || MaterialClient.applying || PreviewClient.schematic == null || mc.player == null || !mc.player.isCreative()) return;
        // Claiming the request now blocks a second paste while compression is still running.
        UUID id = UUID.randomUUID(); request = id; started = System.nanoTime();
        status = Component.translatable("norlavio.paste.preparing");
        // Everything the background task and the Begin message need is copied now, so later edits
        // to the preview or options do not change this paste.
        SchematicData data = PreviewClient.original; MaterialOptions options = MaterialClient.options; PlacementTransform placement = PreviewClient.transform;
        ClientLevel level = mc.level;
        // The name is cut to at most 128 characters.
        var schematicName = PreviewClient.filename.substring(0, Math.min(128, PreviewClient.filename.length()));
        boolean air = includeAir, omitEntities = CreativeClient.omitEntities, contents = copyContents, mobs = includeMobs;
        CompletableFuture.supplyAsync(() -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                NbtIo.writeCompressed(data.source(), out); return out.toByteArray();
            } catch (Exception ex) { throw new CompletionException(ex); }
        }, Util.ioPool()).whenComplete((bytes, error) -> mc.execute(() -> {
            // Runs on the client thread. It drops the result if the request was reset or replaced,
            // the world changed, or the player is gone.
            if (!id.equals(request) || mc.level != level || mc.player == null) return;
            // Failed compression, or bytes above MAX_UPLOAD, end the attempt before anything is
            // sent.
            if (error != null || bytes.length > CreativeNetwork.MAX_UPLOAD) {
                status = Component.translatable("norlavio.paste.upload"); reset(); return;
            }
            upload = bytes; offset = 0;
            GridPos anchor = placement.anchor();
            var message = new CreativeNetwork.Begin(id, bytes.length, schematicName, new BlockPos(anchor.x(), anchor.y(), anchor.z()),
                    placement.quarterTurns(), placement.mirrorX(), placement.mirrorZ(), air, omitEntities, contents, mobs, options);
            // The refusal text is taken before sending, so it can be shown when sendToServer
            // returns false.
            Component refused = ClientPackets.refusal(message);
            if (ClientPackets.sendToServer(message)) status = Component.translatable("norlavio.paste.sending");
            else { reset(); status = refused; }
        }));
    }

    /**
     * A null record with partial false requests a plain undo.
     */
    static void undo() { undo(null, false); }

    static void undo(UUID record, boolean partial) {
        Minecraft mc = Minecraft.getInstance();
        if (busy() || mc.player == null || !mc.player.isCreative()) return;
        request = UUID.randomUUID(); started = System.nanoTime(); status = Component.translatable("norlavio.paste.waiting");
        ClientPackets.sendToServer(new CreativeNetwork.Undo(request, record, partial));
    }

    static void tick() {
        if (!busy()) return;
        // The limit is 65 seconds since the start or since the last matching reply.
        if (System.nanoTime() - started > 65L * 1_000_000_000L) { reset(); status = Component.translatable("norlavio.paste.timeout"); return; }
        if (upload == null) return;
        // Send at most four chunks of the upload per tick.
        for (int i = 0; i < 4 && offset < upload.length; i++) {
            // Each chunk is at most PART_BYTES. For example, an upload of ten full chunks goes out
            // over three ticks as 4, 4 and 2.
            int end = Math.min(upload.length, offset + CreativeNetwork.PART_BYTES);
            ClientPackets.sendToServer(new CreativeNetwork.Part(request, offset, Arrays.copyOfRange(upload, offset, end)));
            offset = end;
        }
        // Once all bytes are out, the client only waits for the server's replies.
        if (offset == upload.length) { upload = null; status = Component.translatable("norlavio.paste.waiting"); }
    }

    static void reply(CreativeNetwork.ReplyEvent event) {
        var reply = event.reply;
        // With no request in flight, a non-terminal reply is adopted so its progress is followed.
        // A stray terminal reply leaves request null and is ignored by the check below.
        if (request == null && !reply.terminal()) request = reply.id();
        if (!reply.id().equals(request)) return;
        // Every matching reply restarts the timeout.
        started = System.nanoTime();
        status = Component.translatable(reply.key(), reply.arguments().toArray());
        if (!reply.terminal()) return;
        reset();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.sendSystemMessage(status);
    }
}
