// Stand-in for Minecraft's CommandSourceStack (the game cannot be had here).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with what rights, and where its feedback goes. */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    /**
     * Rotation and textName are taken but not kept here.
     */
    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            PermissionSet permissions, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissions = permissions;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    /** The player running the command, or null. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /**
     * Tells the source the command worked; with {@code broadcastToAdmins}, the other operators
     * who are online hear of it too.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        boolean toSource = source.acceptsSuccess();
        boolean toAdmins = broadcastToAdmins && source.shouldInformAdmins();
        if (!toSource && !toAdmins) return;
        Component text = message.get();
        if (toSource) source.sendSystemMessage(text);
        // Unlike the game, this admin notice skips the sendCommandFeedback and logAdminCommands
        // game rules and never goes to the server console.
        if (!toAdmins) return;
        Component notice = Component.translatableWithFallback("chat.type.admin", "[%s: %s]", displayName, text).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != entity && player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) player.sendSystemMessage(notice);
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
