package com.norlavio.neoforge.survival;

import com.mojang.authlib.GameProfile;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

public final class OfflineOwner extends FakePlayer {
    public OfflineOwner(ServerLevel level, GameProfile profile) {
        super(level, profile);
        setGameMode(GameType.SURVIVAL);
    }

    public static final class AuthorizationEvent extends Event {
        public final ServerLevel level;
        public final UUID owner;
        private boolean allowed;
        private boolean denied;

        private AuthorizationEvent(ServerLevel level, UUID owner, boolean vanilla) {
            this.level = level;
            this.owner = owner;
            // Starts allowed only when the permissions mod is absent; with it loaded, some
            // listener must call allow().
            this.allowed = vanilla;
        }

        public void allow() {
            allowed = true;
        }

        public void deny() {
            denied = true;
        }

        /**
         * A deny() overrides any allow(), whatever order listeners run in.
         */
        public boolean permitted() {
            return allowed && !denied;
        }
    }

    public void authorize() {
        NameAndId owner = new NameAndId(getGameProfile());
        PlayerList list = level().getServer().getPlayerList();
        // Ban and whitelist refusals happen before the event is posted, so listeners cannot
        // override them.
        if (list.getBans().isBanned(owner) || !list.isWhiteListed(owner)) throw new PaidWorld.Wait("owner_permission");
        AuthorizationEvent event = new AuthorizationEvent(level(), getUUID(),
                !FabricLoader.getInstance().isModLoaded("fabric-permissions-api-v0"));
        Events.post(event);
        if (!event.permitted()) throw new PaidWorld.Wait("owner_permission");
    }

}
