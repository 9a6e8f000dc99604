/*
 * Keeps one rules service per running server, backed by a JSON file under the world directory that
 * is loaded into SchematicRules when the service is built. get creates the service lazily; stop
 * removes it, unhooks its SchematicRules listener and clears the world rules. Players who open the
 * rules view are tracked, and every SchematicRules change pushes a fresh view to them through a
 * server task. Save and delete requests need permission level 2 and a valid name, and they write
 * the whole map through a temp file before publishing it with setWorld. A load failure is kept and
 * shown in replies until a save succeeds.
 */
package com.norlavio.neoforge.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.VersionBridge;
import com.norlavio.neoforge.network.RulesNetwork;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.platform.ServerPackets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class RulesService {
    public static final int MAX_WORLD_RULES = 256;
    /**
     * Keyed by server instance; computeIfAbsent in get runs the constructor once per server.
     */
    private static final Map<MinecraftServer, RulesService> SERVICES = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final MinecraftServer server;
    private final Path file;
    /**
     * Player UUIDs in opening order; entries for players who have left are pruned by broadcast.
     */
    private final Set<UUID> watching = new LinkedHashSet<>();
    private final Runnable stopListening;
    /**
     * Empty while the last load succeeded or a later save has cleared the error.
     */
    private String loadError = "";

    private RulesService(MinecraftServer server) {
        this.server = server;
        this.file = server.method_27050(class_5218.field_24188).resolve("data/norlavio/rules.json");
        SchematicRules.setWorld(load());
        // The change callback is queued with server.execute, so broadcast runs as a server task;
        // the returned handle is kept for stop.
        this.stopListening = SchematicRules.listen(() -> server.execute(this::broadcast));
    }

    public static RulesService get(MinecraftServer server) {
        return SERVICES.computeIfAbsent(server, RulesService::new);
    }

    public static void stop(MinecraftServer server) {
        var service = SERVICES.remove(server);
        if (service != null) {
            service.stopListening.run();
            SchematicRules.clearWorld();
        }
    }

    public void request(class_3222 player, RulesNetwork.Request request) {
        // Requests are ignored unless server.method_18854() is true.
        if (!server.method_18854()) return;
        switch (request.action()) {
            case OPEN -> {
                watching.add(player.method_5667());
                // An empty result makes the reply show the current entries, or load_failed when
                // loading failed.
                reply(player, "", "", request.request());
            }
            case CLOSE -> watching.remove(player.method_5667());
            case SAVE, DELETE -> {
                if (!canEdit(player)) {
                    reply(player, "denied", "", request.request());
                    return;
                }
                if (!SchematicRules.validName(request.name())) {
                    reply(player, "invalid_name", "", request.request());
                    return;
                }
                var rules = SchematicRules.world();
                if (request.action() == RulesNetwork.Action.DELETE) {
                    if (rules.remove(request.name()) == null) {
                        reply(player, "missing", "", request.request());
                        return;
                    }
                } else {
                    final JsonElement json;
                    try {
                        json = JsonParser.parseString(request.json());
                    } catch (JsonParseException ex) {
                        // The parser message goes back as detail, and is empty when the message is
                        // null.
                        reply(player, "invalid_json", Objects.toString(ex.getMessage(), ""), request.request());
                        return;
                    }
                    var problem = SchematicRules.check(json);
                    if (problem != null) {
                        reply(player, "invalid", problem, request.request());
                        return;
                    }
                    rules.put(request.name(), json);
                    // Checked after the put, so a new name that would make 257 rules is refused;
                    // this path returns before save and setWorld.
                    if (rules.size() > MAX_WORLD_RULES) {
                        reply(player, "too_many", "", request.request());
                        return;
                    }
                }
                // The file is written before publishing, so a failed write replies save_failed and
                // skips the log line and setWorld.
                try {
                    save(rules);
                } catch (IOException ex) {
                    NorlaVio.LOGGER.error("Could not save Simple Schematics world rules", ex);
                    reply(player, "save_failed", "", request.request());
                    return;
                }
                NorlaVio.LOGGER.info("{} {} Simple Schematics world rule {}", VersionBridge.name(player.method_7334()),
                    request.action() == RulesNetwork.Action.SAVE ? "saved" : "deleted", request.name());
                SchematicRules.setWorld(rules);
                reply(player, request.action() == RulesNetwork.Action.SAVE ? "saved" : "deleted", "", request.request());
            }
            default -> {
            }
        }
    }

    // Editing world rules requires operator permission level 2.
    private static boolean canEdit(class_3222 player) {
        return player.method_64475(2);
    }

    private void broadcast() {
        // Players no longer found by UUID are dropped; the rest get an unsolicited view.
        for (var iterator = watching.iterator(); iterator.hasNext();) {
            var player = server.method_3760().method_14602(iterator.next());
            if (player == null) {
                iterator.remove();
            } else {
                reply(player, "", "");
            }
        }
    }

    private void reply(class_3222 player, String result, String detail) {
        // A zero UUID marks replies that answer no request.
        reply(player, result, detail, new UUID(0, 0));
    }

    private void reply(class_3222 player, String result, String detail, UUID request) {
        // Only replies with an empty result turn into load_failed; explicit results such as saved
        // go out as they are.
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
        // TreeMap keeps rule names sorted, so the saved file lists them in name order.
        var rules = new TreeMap<String, JsonElement>();
        if (!Files.exists(file)) return rules;
        try {
            var root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing schema or rules key makes a call on null throw, which the catch below
            // handles like any other bad shape.
            if (root.get("schema").getAsInt() != 1) throw new IllegalStateException("unsupported schema " + root.get("schema"));
            for (var entry : root.getAsJsonObject("rules").entrySet()) {
                if (!SchematicRules.validName(entry.getKey())) throw new IllegalStateException("invalid rule name " + entry.getKey());
                rules.put(entry.getKey(), entry.getValue());
            }
            // More than 256 rules rejects the whole file, not just the extras.
            if (rules.size() > MAX_WORLD_RULES) throw new IllegalStateException("more than " + MAX_WORLD_RULES + " rules");
            return rules;
        } catch (IOException | RuntimeException ex) {
            loadError = file.getFileName() + ": " + Objects.toString(ex.getMessage(), ex.getClass().getSimpleName());
            NorlaVio.LOGGER.error("Simple Schematics world rules could not be read; the file is kept and no world rules apply", ex);
            // The unreadable file is left in place and an empty map is returned, so no world rules
            // apply.
            return new TreeMap<>();
        }
    }

    private void save(Map<String, JsonElement> rules) throws IOException {
        var root = new JsonObject();
        root.addProperty("schema", 1);
        var body = new JsonObject();
        rules.forEach(body::add);
        root.add("rules", body);
        Files.createDirectories(file.getParent());
        var temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            // Falls back to a plain replace when the filesystem cannot move atomically.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // A successful save clears the load error, so later replies stop reporting load_failed.
        this.loadError = "";
    }
}
