// Stand-in for Fabric API's FakePlayer (Fabric API cannot be had here).
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player that no client plays: it has no connection, and payloads sent to it go nowhere. */
public class FakePlayer extends ServerPlayer {

    protected FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }
}
