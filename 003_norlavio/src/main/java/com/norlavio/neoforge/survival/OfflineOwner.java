/*
 * Represents an offline owner as a server-side fake player and decides whether that owner may
 * still authorize work. authorize first checks the owner's profile against two server player-list
 * tests, then posts an AuthorizationEvent whose listeners can grant or veto, and any refusal ends
 * in a PaidWorld.Wait with reason owner_permission.
 */
package com.norlavio.neoforge.survival;

import com.mojang.authlib.GameProfile;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1934;
import net.minecraft.class_3218;
import net.minecraft.class_3324;

public final class OfflineOwner extends FakePlayer {
    public OfflineOwner(class_3218 level, GameProfile profile) {
        super(level, profile);
        method_7336(class_1934.field_9215);
    }

    public static final class AuthorizationEvent extends Event {
        public final class_3218 level;
        public final UUID owner;
        private boolean allowed;
        private boolean denied;

        /**
         * The default verdict is allowed only when fabric-permissions-api-v0 is not loaded; with
         * it loaded, some listener must call allow.
         */
        private AuthorizationEvent(class_3218 level, UUID owner, boolean vanilla) {
            this.level = level;
            this.owner = owner;
            allowed = vanilla;
        }

        public void allow() { allowed = true; }

        public void deny() { denied = true; }

        /**
         * A deny from any listener beats any allow, whatever order the listeners ran in.
         */
        public boolean permitted() { return allowed && !denied; }
    }

    public void authorize() {
        class_3324 list = field_13995.method_3760();
        if (list.method_14563().method_14650(method_7334())
                || !list.method_14587(method_7334())) throw new PaidWorld.Wait("owner_permission");
        AuthorizationEvent event = new AuthorizationEvent(method_51469(), method_5667(),
                !FabricLoader.getInstance().isModLoaded("fabric-permissions-api-v0"));
        Events.post(event);
        if (!event.permitted()) throw new PaidWorld.Wait("owner_permission");
    }
}
