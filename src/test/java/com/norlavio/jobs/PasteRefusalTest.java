/*
 * Boots a server and a client in-process without Play, joins a player over a local connection, and
 * sends a paste's Begin and Part packets straight through the client packet path twice: once as a
 * survival player, then as a creative player who is no operator under schematicSending=operators.
 * After each attempt both sides are ticked, and the text of the last reply event is compared. At
 * the end the anchor must still be air.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.network.CreativeNetwork;
import com.norlavio.platform.Events;
import com.norlavio.platform.client.ClientPackets;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the Creative screen's greyed Paste button keeps the launcher's client from sending: a paste's Begin and
 * Part sent by the client's packet path from a survival-mode player, and from a player who is no operator under
 * schematicSending=operators. The server refuses each and places nothing.
 */
class PasteRefusalTest {
    @TempDir
    Path game;

    @Test
    void survivalPlayersAndTheSendingPolicyAreRefused() throws Exception {
        Path world = game.resolve("world");
        Files.createDirectories(world.resolve("serverconfig"));
        // The policy limits schematic sends to operators. The player is made an operator at join
        // and loses it only before the second attempt.
        Files.writeString(world.resolve("serverconfig/norlavio-server.properties"), "schematicSending=operators\n");
        MinecraftServer server = new MinecraftServer(world);
        Minecraft minecraft = new Minecraft(game.toFile());
        // The mod is initialised before the starting event is invoked, so its handlers are already
        // registered when it fires.
        new NorlaVio().onInitialize();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        List<CreativeNetwork.Reply> replies = new ArrayList<>();
        // Replies are kept in arrival order; paste() reads the newest one.
        Events.listen(CreativeNetwork.ReplyEvent.class, event -> replies.add(event.reply));

        // The join as the launcher makes it: configuration (the hello), then the player plays, an operator.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Player");
        LocalConnection connection = new LocalConnection(server, minecraft);
        connection.configure(new ServerConfigurationPacketListenerImpl(profile, connection::send), new ClientConfigurationPacketListenerImpl());
        // The ticks carry the configuration exchange, which must finish before the player is
        // placed.
        tick(server, minecraft, connection);
        assertTrue(connection.configured());
        ServerPlayer player = server.getPlayerList().placeNewPlayer(profile);
        server.getPlayerList().op(new NameAndId(profile));
        // The client-side listener, level and player give the client packet path a connected
        // player to send from.
        ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(connection::disconnect), server.registryAccess());
        minecraft.level = new ClientLevel(listener, player.level());
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, listener, profile);
        // The local connection switches to the play phase, linking the server player's listener to
        // the client's.
        connection.play(player.connection, listener);

        ByteArrayOutputStream stone = new ByteArrayOutputStream();
        // A 1 x 1 x 1 Sponge v3 schematic of a single stone block, kept in memory.
        NbtIo.writeCompressed(TagParser.parseCompoundFully("{Schematic:{Version:3,DataVersion:4556,Width:1s,Height:1s,Length:1s,"
                + "Blocks:{Palette:{'minecraft:stone':0},Data:[B;0b]}}}"), stone);
        // The anchor is two blocks off the player on x and z.
        BlockPos anchor = player.blockPosition().offset(2, 0, 2);

        // In survival the mode check refuses the paste first.
        player.setGameMode(GameType.SURVIVAL);
        assertEquals("Only players in creative mode can paste.", paste(server, minecraft, connection, stone.toByteArray(), anchor, replies));
        // Back in creative, the mode check passes, so the refusal now comes from the operator
        // policy.
        player.setGameMode(GameType.CREATIVE);
        server.getPlayerList().deop(new NameAndId(profile));
        assertEquals("Only operators may send schematics to this server.", paste(server, minecraft, connection, stone.toByteArray(), anchor, replies));
        // Neither attempt placed a block.
        assertEquals(Blocks.AIR, player.level().getBlockState(anchor).getBlock());
    }

    /** Begin and Part of a paste as the client sends them; the text of the server's final reply. */
    private static String paste(MinecraftServer server, Minecraft minecraft, LocalConnection connection, byte[] bytes, BlockPos anchor,
            List<CreativeNetwork.Reply> replies) {
        UUID id = UUID.randomUUID();
        // One Begin announces the whole byte length, and one Part then carries all the bytes.
        assertTrue(ClientPackets.sendToServer(new CreativeNetwork.Begin(id, bytes.length, "stone.schem", anchor, 0, false, false, false, false)));
        assertTrue(ClientPackets.sendToServer(new CreativeNetwork.Part(id, 0, bytes)));
        tick(server, minecraft, connection);
        CreativeNetwork.Reply reply = replies.getLast();
        assertEquals(id, reply.id());
        // The reply must match this paste's id and be terminal, so it is the final answer rather
        // than an intermediate one.
        assertTrue(reply.terminal());
        // The translation key and its arguments are rendered into the text the player would read.
        return Component.translatable(reply.key(), reply.arguments().toArray()).getString();
    }

    private static void tick(MinecraftServer server, Minecraft minecraft, LocalConnection connection) {
        // Each round ticks the server, fires the end-of-tick event by hand, moves packets across
        // the local connection, and runs the tasks queued on the client.
        for (int i = 0; i < 40; i++) {
            server.tickServer();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            connection.tick();
            minecraft.runAllTasks();
        }
    }
}
