// Stand-in for Minecraft's PlayerList (the game cannot be had here).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * The players in the game, the operators (level 4 each), and the ban list read from the world
 * folder's banned-players.json. The white list is off, as in a single player world. Each player's
 * data (position, inventory, game mode) is saved to playerdata/&lt;uuid&gt;.dat in the world folder
 * when they leave and when the server saves, and read back when they join.
 */
public class PlayerList {
    private static final int OP_LEVEL = 4;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final UserBanList bans;
    private final boolean whiteList = false;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.bans = new UserBanList(server.getWorldPath(LevelResource.ROOT).resolve("banned-players.json"));
    }

    /**
     * Puts a player who finished configuration into the overworld, standing on the ground at
     * 0, 0 unless saved data says otherwise, with a connection; returns the player.
     */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        new ServerGamePacketListenerImpl(server, player);
        level.getChunk(0, 0);
        // New players start at 0, 0 here; the game places them at the world's spawn point.
        player.snapTo(0.5, level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5, 0.0F, 0.0F);
        load(player);
        level.addNewPlayer(player);
        players.add(player);
        byUuid.put(player.getUUID(), player);
        return player;
    }

    /** Takes a player who left out of the game. */
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        byUuid.remove(player.getUUID(), player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /** Writes the data of every player in the game. */
    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    private void save(ServerPlayer player) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.registryAccess());
        player.saveWithoutId(output);
        Path file = file(player);
        try {
            Files.createDirectories(file.getParent());
            // A write error is thrown here, while the game logs a failed player save and goes on.
            NbtIo.writeCompressed(output.buildResult(), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load(ServerPlayer player) {
        Path file = file(player);
        if (!Files.exists(file)) return;
        try {
            player.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(),
                    NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.ROOT).resolve("playerdata").resolve(player.getUUID() + ".dat");
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return byUuid.get(uuid);
    }

    /** Makes the player an operator. */
    public void op(NameAndId player) {
        // Kept in memory only and always at level 4 here; the game stores operators in ops.json
        // with a configurable level.
        ops.put(player.id(), OP_LEVEL);
    }

    /** Takes the player's operator rights away. */
    public void deop(NameAndId player) {
        ops.remove(player.id());
    }

    public PermissionSet permissions(NameAndId player) {
        return new PermissionSet(ops.getOrDefault(player.id(), 0));
    }

    public UserBanList getBans() {
        return bans;
    }

    public boolean isWhiteListed(NameAndId player) {
        return !whiteList || ops.containsKey(player.id());
    }
}
