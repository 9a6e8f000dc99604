/*
 * Combines the lock patterns read from datapacks with runtime unlock grants kept per server and
 * saved to a JSON file in the world folder, producing the locks each player sees. The pack list is
 * static and shared by every server in the JVM; the Loader replaces it on each resource reload.
 * Each server gets one service, created on the first get and dropped by stop, and the constructor
 * reads the grants file straight away. change edits grants and saves them, and a failed save rolls
 * the edit back. Once per 20 ticks, tick drops grants whose team is gone and sends a new snapshot
 * to each online player whose effective locks differ from the last one sent.
 */
package com.norlavio.neoforge.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlavio.core.AtomicFiles;
import com.norlavio.core.locks.BlueprintIds;
import com.norlavio.core.locks.BlueprintLocks;
import com.norlavio.core.locks.UnlockGrants;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.network.BlueprintLockNetwork;
import com.norlavio.platform.ServerPackets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.PlayerTeam;

/** the effective locks on the server: pack patterns plus runtime grants */
public final class BlueprintLockService {
    /**
     * Resource folder that the Loader scans; each JSON file under it adds to the pack-locked list.
     */
    public static final String DIRECTORY = "norlavio/locked_blueprints";
    /**
     * 1024 * 1024 = 1,048,576 bytes; load refuses a grants file larger than this.
     */
    private static final long MAX_FILE_BYTES = 1024 * 1024;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * One service per running server instance; stop removes the entry, and get rebuilds it and
     * re-reads the file.
     */
    private static final Map<MinecraftServer, BlueprintLockService> SERVICES = new ConcurrentHashMap<>();
    /**
     * Only ever replaced with a new immutable list, never changed in place, so readers on other
     * threads see either the old list or the new one.
     */
    private static volatile List<String> packLocked = List.of();

    private final MinecraftServer server;
    private final Path file;
    private final UnlockGrants grants = new UnlockGrants();
    /**
     * Last snapshot sent to each player, which sync uses to skip resending; tick trims it to
     * players who are online.
     */
    private final Map<UUID, BlueprintLocks> sent = new HashMap<>();
    /**
     * Empty when the file loaded or was absent; any other value makes change refuse edits, so save
     * never overwrites a file it could not read.
     */
    private String loadError = "";
    /**
     * One counter for the whole server, incremented for every snapshot sent to any player.
     */
    private int revision;
    private int ticks;

    private BlueprintLockService(MinecraftServer server) {
        this.server = server;
        this.file = server.getWorldPath(LevelResource.ROOT).resolve("data/norlavio/unlocks.json");
        load();
    }

    public static BlueprintLockService get(MinecraftServer server) {
        return SERVICES.computeIfAbsent(server, BlueprintLockService::new);
    }

    public static void stop(MinecraftServer server) {
        SERVICES.remove(server);
    }

    public enum Result { ADDED, ALREADY, REMOVED, MISSING, FULL, UNREADABLE, SAVE_FAILED }

    /**
     * Only ADDED and REMOVED change memory, so only those two save; ALREADY, MISSING and FULL
     * return at once. Result.valueOf needs every UnlockGrants.Change name to exist in Result, or
     * it throws IllegalArgumentException.
     */
    public Result change(String holder, String pattern, boolean unlock) {
        if (!loadError.isEmpty()) return Result.UNREADABLE;
        UnlockGrants.Change change = unlock ? grants.add(holder, pattern) : grants.remove(holder, pattern);
        if (change != UnlockGrants.Change.ADDED && change != UnlockGrants.Change.REMOVED) return Result.valueOf(change.name());
        try {
            save();
        } catch (IOException ex) {
            NorlaVio.LOGGER.error("Could not save Simple Schematics unlocks", ex);
            // Applies the opposite operation so that memory matches what is still on disk.
            if (unlock) grants.remove(holder, pattern); else grants.add(holder, pattern);
            return Result.SAVE_FAILED;
        }
        return Result.valueOf(change.name());
    }

    public String loadError() { return loadError; }

    public static List<String> packLocked() { return packLocked; }

    /** player, scoreboard team, then FTB team */
    public static List<String> holders(ServerPlayer player) {
        // Grant keys are built by UnlockGrants; a player with no scoreboard team or FTB team just
        // gets fewer keys.
        List<String> out = new ArrayList<>();
        out.add(UnlockGrants.player(player.getUUID()));
        PlayerTeam team = player.getTeam();
        if (team != null) out.add(UnlockGrants.team(team.getName()));
        FtbTeams.teamOf(player.getUUID()).ifPresent(id -> out.add(UnlockGrants.ftb(id)));
        return out;
    }

    public BlueprintLocks locks(ServerPlayer player) {
        // The player's unlocks are the union of the grants held by all of their holder keys.
        return new BlueprintLocks(packLocked, grants.union(holders(player)));
    }

    public Set<String> grantsOf(String holder) { return grants.of(holder); }

    public void sync(ServerPlayer player, boolean force) {
        List<String> unlocked = grants.union(holders(player));
        BlueprintLocks previous = sent.get(player.getUUID());
        // The pack list is compared by identity, so the call is skipped only when the stored
        // snapshot's locked() is the exact list now in packLocked and the unlocks are equal; force
        // always sends.
        if (!force && previous != null && previous.locked() == packLocked && previous.unlocked().equals(unlocked)) return;
        BlueprintLocks locks = new BlueprintLocks(packLocked, unlocked);
        sent.put(player.getUUID(), locks);
        // The revision is incremented before sending, so the first snapshot carries 1.
        ServerPackets.sendToPlayer(player, new BlueprintLockNetwork.Snapshot(++revision, locks));
    }

    public static void tick(MinecraftServer server) {
        BlueprintLockService service = SERVICES.get(server);
        // A server that has no service yet creates one here only when packs lock something,
        // because players must still receive the pack locks.
        if (service == null && !packLocked.isEmpty()) service = get(server);
        if (service != null) service.tick();
    }

    private void tick() {
        // Runs the work once every 20 calls, which is one second at the standard 20 ticks per
        // second.
        if (++ticks < 20) return;
        ticks = 0;
        // Pruning is skipped after a failed load, but syncing below still runs.
        if (loadError.isEmpty()) {
            boolean changed = false;
            ServerScoreboard scoreboard = server.getScoreboard();
            // Copies the holder list first, because forget changes the collection being iterated.
            for (String holder : List.copyOf(grants.holders())) {
                // "team:" is 5 characters, so "team:builders" looks up the team "builders"; the
                // "ftb:" prefix is 4 characters and the rest is read as a UUID.
                if (holder.startsWith("team:") && scoreboard.getPlayerTeam(holder.substring(5)) == null) {
                    changed |= grants.forget(holder);
                } else if (holder.startsWith("ftb:") && FtbTeams.missing(UUID.fromString(holder.substring(4)))) {
                    changed |= grants.forget(holder);
                }
            }
            if (changed) try {
                save();
            } catch (IOException ex) {
                NorlaVio.LOGGER.error("Could not save Simple Schematics unlocks", ex);
            }
        }
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            sync(player, false);
        }
        // Drops snapshots for players who left, so a player who rejoins is sent a full snapshot.
        sent.keySet().retainAll(online);
    }

    private void load() {
        // A missing file means there are no grants, and loadError stays empty.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            // Refuses a symbolic link or a file larger than 1 MiB before reading anything.
            if (Files.isSymbolicLink(file) || Files.size(file) > MAX_FILE_BYTES) throw new IllegalStateException("not a regular file within 1 MiB");
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "schema" key or a missing "grants" key throws a RuntimeException, which
            // the catch below handles like any other unreadable file.
            if (root.get("schema").getAsInt() != 1) throw new IllegalStateException("unsupported schema " + root.get("schema"));
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("grants").entrySet()) {
                if (!UnlockGrants.validHolder(e.getKey())) throw new IllegalStateException("invalid holder " + e.getKey());
                for (JsonElement raw : e.getValue().getAsJsonArray()) {
                    String pattern = raw.getAsString();
                    // The stored pattern must already be in the form BlueprintIds.pattern returns;
                    // a null return also fails the equals check.
                    if (!pattern.equals(BlueprintIds.pattern(pattern))) throw new IllegalStateException("invalid pattern " + pattern);
                    if (grants.add(e.getKey(), pattern) == UnlockGrants.Change.FULL) throw new IllegalStateException("more than 1024 patterns or 4096 holders");
                }
            }
        } catch (IOException | RuntimeException ex) {
            // Clears grants that were already added, so a partly read file grants nothing.
            for (String holder : List.copyOf(grants.holders())) grants.forget(holder);
            // Uses the class name when the exception has no message.
            loadError = Objects.toString(ex.getMessage(), ex.getClass().getSimpleName());
            NorlaVio.LOGGER.error("Simple Schematics unlocks in {} are unreadable and grant nothing until fixed; the file was left as it is", file, ex);
        }
    }

    /**
     * Writes holder -> sorted patterns under schema 1 to a fixed temporary file beside the target,
     * then hands it to AtomicFiles.replace.
     */
    private void save() throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        JsonObject all = new JsonObject();
        grants.view().forEach((holder, patterns) -> {
            JsonArray list = new JsonArray();
            patterns.stream().sorted().forEach(list::add);
            all.add(holder, list);
        });
        root.add("grants", all);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling("unlocks.json.tmp");
        Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
        AtomicFiles.replace(temporary, file);
    }

    /**
     * A TreeSet sorts the patterns and drops duplicates: two files that both lock the same pattern
     * add it once. A bad entry is skipped and a malformed file is skipped; each is logged.
     */
    static void apply(Map<Identifier, JsonElement> files) {
        TreeSet<String> patterns = new TreeSet<>();
        for (Map.Entry<Identifier, JsonElement> e : files.entrySet()) {
            try {
                for (JsonElement raw : e.getValue().getAsJsonObject().getAsJsonArray("locked")) {
                    String pattern = BlueprintIds.pattern(raw.getAsString());
                    if (pattern == null) {
                        NorlaVio.LOGGER.error("Locked blueprint file {}: '{}' is not a valid blueprint id or pattern; skipped", e.getKey(), raw);
                    } else {
                        patterns.add(pattern);
                    }
                }
            } catch (RuntimeException ex) {
                NorlaVio.LOGGER.error("Locked blueprint file {} must be {\"locked\": [ids]}; skipped", e.getKey(), ex);
            }
        }
        // Over 1024 patterns, the whole reload is rejected rather than cut short.
        if (patterns.size() > 1024) {
            NorlaVio.LOGGER.error("Datapacks lock {} blueprint patterns, more than {}; the previous list stays", patterns.size(), 1024);
            return;
        }
        packLocked = List.copyOf(patterns);
    }

    /** test seam: runs the same merge as the reload listener */
    public static void applyForChecks(Map<Identifier, JsonElement> files) {
        apply(files);
    }

    /** test seam to set the pack list directly */
    public static void setPackLockedForChecks(List<String> patterns) {
        packLocked = List.copyOf(patterns);
    }

    public static class Loader extends SimpleJsonResourceReloadListener<JsonElement> {
        public Loader() {
            // Each JSON file under DIRECTORY is decoded as plain JSON and keyed by its id.
            super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
        }

        @Override
        protected void apply(Map<Identifier, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            BlueprintLockService.apply(files);
        }
    }
}
