// Stand-in for Minecraft's LocalPlayer (the game cannot be had here): the client's own player. Of the integrated
// server, in the same process, it takes what the server would send: position, game mode and permissions.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** This player on the integrated server, or null when there is none. */
    private Player serverPlayer() {
        MinecraftServer server = minecraft.getSingleplayerServer();
        return server == null ? null : server.getPlayerList().getPlayer(getUUID());
    }

    @Override
    public GameType gameMode() {
        Player server = serverPlayer();
        return server == null ? null : server.gameMode();
    }

    @Override
    public PermissionSet permissions() {
        Player server = serverPlayer();
        return server == null ? PermissionSet.NO_PERMISSIONS : server.permissions();
    }

    @Override
    public void sendSystemMessage(Component message) {
        minecraft.gui.hud.getChat().addMessage(message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        minecraft.gui.hud.setOverlayMessage(message);
    }

    /** Moves to where the server has the player, looking where it looks. */
    @Override
    public void tick() {
        super.tick();
        Player server = serverPlayer();
        if (server != null) {
            snapTo(server.getX(), server.getY(), server.getZ(), server.getYRot(), server.getXRot());
        }
    }
}
