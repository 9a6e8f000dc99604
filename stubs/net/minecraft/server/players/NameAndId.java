// Stand-in for Minecraft's NameAndId (the game cannot be had here).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** A player's UUID and name, as the server's lists keep them. */
public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
