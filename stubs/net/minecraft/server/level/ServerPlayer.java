// Stand-in for Minecraft's ServerPlayer (the game cannot be had here).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.scores.PlayerTeam;

/**
 * A player on the server. The messages sent to it (chat and above the hotbar) are recorded in
 * order; {@link #takeMessages()} hands them over, for the host to show.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** The connection of a player who joined; null for players no one plays, such as fake players. */
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private final List<Component> messages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public GameType gameMode() {
        return gameMode;
    }

    /** Changes the game mode; false when it already was that. */
    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) return false;
        this.gameMode = gameMode;
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("playerGameType", gameMode.getName());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        GameType saved = GameType.byName(input.getStringOr("playerGameType", ""));
        if (saved != null) gameMode = saved;
    }

    @Override
    public PermissionSet permissions() {
        return server.getPlayerList().permissions(new NameAndId(getGameProfile()));
    }

    public PlayerTeam getTeam() {
        return server.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Recorded for takeMessages instead of sent to the client as in the game.
        messages.add(message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        messages.add(message);
    }

    /** The messages sent to this player since the last call, oldest first. */
    public List<Component> takeMessages() {
        List<Component> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }

    /** Where command feedback for this player goes: to the player. */
    public CommandSource commandSource() {
        return new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                ServerPlayer.this.sendSystemMessage(message);
            }

            @Override
            public boolean acceptsSuccess() {
                // Always true here, where the game follows the sendCommandFeedback game rule.
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return true;
            }
        };
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(commandSource(), position(), getRotationVector(), level(), permissions(), getName().getString(), getDisplayName(),
                server, this);
    }
}
