// Stand-in for Minecraft's UserBanList (the game cannot be had here).
package net.minecraft.server.players;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** The banned players, read from banned-players.json (a list of objects with a "uuid") when it exists. */
public class UserBanList {
    private final Set<UUID> banned = new HashSet<>();

    public UserBanList(Path file) {
        if (!Files.exists(file)) return;
        try {
            for (JsonElement entry : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                // Ignores "expires"; the game drops bans past that time.
                banned.add(UUID.fromString(entry.getAsJsonObject().get("uuid").getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean isBanned(NameAndId player) {
        return banned.contains(player.id());
    }
}
