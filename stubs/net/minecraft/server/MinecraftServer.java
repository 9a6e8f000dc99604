// Stand-in for Minecraft's MinecraftServer (the game cannot be had here).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server on a world folder, with three flat dimensions (the overworld: bedrock, two dirt and
 * grass from y -64 up; the nether and the end in their own stone), players, a scoreboard, commands
 * and saved data. It runs on the thread that created it.
 *
 * <p>What the host (the launcher) calls:
 * <ul>
 * <li>{@code new MinecraftServer(worldFolder)} builds it; Fabric's CommandRegistrationCallback
 *     fires as its commands are built, so the mods' entrypoints run first.</li>
 * <li>{@link #getResourceManager()}: the data packs (the classpath's "data" folders, then the
 *     world's datapacks/*&#47;data), for the host to run the server data reload listeners on.</li>
 * <li>{@link #tickServer()} once per tick: runs the queued tasks, then ticks the levels.</li>
 * <li>Joining: {@code new ServerConfigurationPacketListenerImpl(profile, toClient)}, let Fabric add
 *     tasks, {@code startConfiguration()}; once {@code isConfigured()},
 *     {@code getPlayerList().placeNewPlayer(profile)} gives the player, whose {@code connection}
 *     is the play connection. {@code getPlayerList().op(...)} and
 *     {@code player.setGameMode(...)} set rights and mode; {@code getPlayerList().remove(player)}
 *     takes a player out.</li>
 * <li>{@code getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/...")} runs
 *     a command; {@code player.takeMessages()} gives what the player was told.</li>
 * <li>{@link #stopServer()} saves, takes the players out and unloads the chunks.</li>
 * </ul>
 * The game fires Fabric's ServerChunkEvents and CommandRegistrationCallback itself (Fabric API
 * does that inside the game); the lifecycle, tick, configuration and join events are the host's.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Path worldFolder;
    private final Thread serverThread = Thread.currentThread();
    /**
     * This is always the empty registry access here, unlike Minecraft's server, which gives its
     * loaded registries.
     */
    private final RegistryAccess registryAccess = RegistryAccess.EMPTY;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final SavedDataStorage dataStorage;
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD,
                layers("bedrock", "dirt", "dirt", "grass_block")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, layers("bedrock", "netherrack", "netherrack", "netherrack")));
        levels.put(Level.END, new ServerLevel(this, Level.END, layers("end_stone", "end_stone", "end_stone", "end_stone")));
        playerList = new PlayerList(this);
        dataStorage = new SavedDataStorage(getWorldPath(LevelResource.DATA));
        commands = new Commands(Commands.CommandSelection.INTEGRATED, new CommandBuildContext() {
        });
    }

    private static List<BlockState> layers(String... blocks) {
        List<BlockState> layers = new ArrayList<>();
        for (String block : blocks) {
            layers.add(BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(block)).defaultBlockState());
        }
        return layers;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    // == Thread and tasks

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the work on the server thread, at the start of the next tick. */
    public void execute(Runnable runnable) {
        tasks.add(runnable);
    }

    public void schedule(TickTask task) {
        tasks.add(task);
    }

    /** Runs the tasks queued before this tick, then ticks every level. */
    public void tickServer() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    // == Data packs, saving, stopping

    /** The data packs: the "data" folders of the classpath, then each world datapack's "data" folder. */
    public ResourceManager getResourceManager() {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources(PackType.SERVER_DATA.getDirectory()))) {
                roots.add(folder(url));
            }
            Path datapacks = worldFolder.resolve("datapacks");
            if (Files.isDirectory(datapacks)) {
                try (Stream<Path> packs = Files.list(datapacks)) {
                    packs.sorted().map(pack -> pack.resolve(PackType.SERVER_DATA.getDirectory())).forEach(roots::add);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new MultiPackResourceManager(roots);
    }

    /** A classpath folder as a path, opening the jar it is in when needed. */
    private static Path folder(URL url) throws IOException {
        try {
            if (!url.getProtocol().equals("jar")) return Path.of(url.toURI());
            try {
                return FileSystems.getFileSystem(url.toURI()).provider().getPath(url.toURI());
            } catch (FileSystemNotFoundException e) {
                return FileSystems.newFileSystem(url.toURI(), Map.of()).provider().getPath(url.toURI());
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Writes the players, the changed chunks of each level and the saved data; false when that failed. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        try {
            playerList.saveAll();
            for (ServerLevel level : levels.values()) level.getChunkSource().save();
            dataStorage.saveAll();
            return true;
        } catch (RuntimeException e) {
            LOGGER.error("Failed to save the world data", e);
            return false;
        }
    }

    /** Saves, takes every player out, and unloads every chunk. */
    public void stopServer() {
        saveEverything(false, true, true);
        for (ServerPlayer player : playerList.getPlayers()) playerList.remove(player);
        for (ServerLevel level : levels.values()) level.getChunkSource().unloadAll();
    }
}
