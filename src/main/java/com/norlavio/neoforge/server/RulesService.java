package com.norlavio.neoforge.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.network.RulesNetwork;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.platform.ServerPackets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-owned world rules, stored in the world folder and sent to players
 * who have the rules screen open.
 */
public final class RulesService {
    public static final int MAX_WORLD_RULES = 256;

    /**
     * One service per server; the first get() for a server builds it, which loads the rules file.
     */
    private static final Map<MinecraftServer, RulesService> SERVICES = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final MinecraftServer server;
    private final Path file;
    /**
     * Only touched on the server thread: request() drops calls from other threads, and broadcast
     * is queued with server.execute.
     */
    private final Set<UUID> watching = new LinkedHashSet<>();
    private final Runnable stopListening;
    /**
     * Non-empty after a failed load until the next successful save; while set, neutral replies
     * report load_failed.
     */
    private String loadError = "";

    private RulesService(MinecraftServer server) {
        this.server = server;
        file = server.getWorldPath(LevelResource.ROOT).resolve("data/norlavio/rules.json");
        // Installed before the listener below is registered, so the initial load does not make
        // this service broadcast.
        SchematicRules.setWorld(load());
        // The listener may run on any thread; server.execute moves the broadcast onto the server
        // thread where watching is used.
        stopListening = SchematicRules.listen(() -> server.execute(this::broadcast));
    }

    public static RulesService get(MinecraftServer server) {
        return SERVICES.computeIfAbsent(server, RulesService::new);
    }

    /**
     * Does nothing if no service was created for this server.
     */
    public static void stop(MinecraftServer server) {
        RulesService service = SERVICES.remove(server);
        if (service != null) {
            service.stopListening.run();
            SchematicRules.clearWorld();
        }
    }

    public void request(ServerPlayer player, RulesNetwork.Request request) {
        // Requests arriving off the server thread are dropped without a reply.
        if (!server.isSameThread()) return;
        switch (request.action()) {
            case OPEN -> {
                watching.add(player.getUUID());
                // An empty result sends the plain view, or load_failed if the file could not be
                // read.
                reply(player, "", "", request.request());
            }
            case CLOSE -> watching.remove(player.getUUID());
            case SAVE, DELETE -> {
                if (!canEdit(player)) {
                    reply(player, "denied", "", request.request());
                    return;
                }
                if (!SchematicRules.validName(request.name())) {
                    reply(player, "invalid_name", "", request.request());
                    return;
                }
                // The edited map is passed to setWorld only after every check and the file write
                // succeed.
                Map<String, JsonElement> rules = SchematicRules.world();
                if (request.action() == RulesNetwork.Action.DELETE) {
                    if (rules.remove(request.name()) == null) {
                        reply(player, "missing", "", request.request());
                        return;
                    }
                } else {
                    JsonElement json;
                    try {
                        json = JsonParser.parseString(request.json());
                    } catch (JsonParseException ex) {
                        reply(player, "invalid_json", Objects.toString(ex.getMessage(), ""), request.request());
                        return;
                    }
                    String problem = SchematicRules.check(json);
                    if (problem != null) {
                        reply(player, "invalid", problem, request.request());
                        return;
                    }
                    // Put comes before the size check so that replacing an existing name at 256
                    // rules still passes, while a 257th new name is refused and nothing is saved.
                    rules.put(request.name(), json);
                    if (rules.size() > MAX_WORLD_RULES) {
                        reply(player, "too_many", "", request.request());
                        return;
                    }
                }
                // Writing before setWorld means a failed write leaves the rules in force as they
                // were set last.
                try {
                    save(rules);
                } catch (IOException exception) {
                    NorlaVio.LOGGER.error("Could not save Simple Schematics world rules", exception);
                    reply(player, "save_failed", "", request.request());
                    return;
                }
                NorlaVio.LOGGER.info("{} {} Simple Schematics world rule {}",
                        player.getGameProfile().name(), request.action() == RulesNetwork.Action.SAVE ? "saved" : "deleted",
                        request.name());
                SchematicRules.setWorld(rules);
                reply(player, request.action() == RulesNetwork.Action.SAVE ? "saved" : "deleted", "", request.request());
            }
            default -> { }
        }
    }

    private static boolean canEdit(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private void broadcast() {
        for (Iterator<UUID> iterator = watching.iterator(); iterator.hasNext();) {
            ServerPlayer player = server.getPlayerList().getPlayer(iterator.next());
            if (player == null) {
                iterator.remove();
            } else {
                reply(player, "", "");
            }
        }
    }

    private void reply(ServerPlayer player, String result, String detail) {
        // The all-zero id marks an unrequested update rather than a reply to a request.
        reply(player, result, detail, new UUID(0, 0));
    }

    private void reply(ServerPlayer player, String result, String detail, UUID request) {
        // Only neutral replies are turned into load_failed; explicit results such as denied or
        // saved pass through.
        if (!loadError.isEmpty() && result.isEmpty()) {
            result = "load_failed";
            detail = loadError;
        }
        ServerPackets.sendToPlayer(player, RulesNetwork.boundedView(canEdit(player), result, detail,
                SchematicRules.entries(), request));
    }

    private static String clip(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max);
    }

    private Map<String, JsonElement> load() {
        TreeMap<String, JsonElement> rules = new TreeMap<>();
        // A missing file is a normal empty world, not a load error.
        if (!Files.exists(file)) return rules;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing or non-numeric schema, like any other bad shape, throws a runtime
            // exception that the catch below handles.
            if (root.get("schema").getAsInt() != 1) {
                throw new IllegalStateException("unsupported schema " + root.get("schema"));
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("rules").entrySet()) {
                if (!SchematicRules.validName(e.getKey())) {
                    throw new IllegalStateException("invalid rule name " + e.getKey());
                }
                rules.put(e.getKey(), e.getValue());
            }
            // The limit is checked after reading every entry, so an oversized file loads no rules
            // at all.
            if (rules.size() > MAX_WORLD_RULES) {
                throw new IllegalStateException("more than " + MAX_WORLD_RULES + " rules");
            }
            return rules;
        } catch (IOException | RuntimeException exception) {
            // Example: "rules.json: unsupported schema 2"; with no message, the exception class
            // name is used instead.
            loadError = file.getFileName() + ": " + Objects.toString(exception.getMessage(),
                    exception.getClass().getSimpleName());
            NorlaVio.LOGGER.error("Simple Schematics world rules could not be read; the file is kept and no world rules apply", exception);
            // This session uses no world rules; a later successful operator save
            // replaces the broken file.
            return new TreeMap<>();
        }
    }

    private void save(Map<String, JsonElement> rules) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        JsonObject body = new JsonObject();
        rules.forEach(body::add);
        root.add("rules", body);
        Files.createDirectories(file.getParent());
        // Writing to a sibling file and then moving it keeps a complete rules.json on disk if the
        // write fails partway.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            // Used where the file system cannot move atomically; the replace still happens, just
            // without that guarantee.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // A successful save replaces the unreadable file, so later replies stop reporting
        // load_failed.
        loadError = "";
    }
}
