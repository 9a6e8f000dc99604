package com.norlavio.vlib.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.PermissionSet;

/**
 * The few client calls whose shape changes between Minecraft versions, shared by the loaders' client parts.
 */
public final class VersionBridge {

    private VersionBridge() {}

    public static boolean hudHidden() {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    public static Camera camera() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    /**
     * A command source standing at the player, looking where the player looks, with no permissions: enough to
     * resolve a coordinates argument against the player.
     */
    public static CommandSourceStack positionSource(LocalPlayer player) {
        // Level and server are passed as null, so this source suits position and rotation lookups
        // only. CommandSource.NULL discards any feedback sent to it.
        return new CommandSourceStack(CommandSource.NULL, player.position(), player.getRotationVector(), null,
                PermissionSet.NO_PERMISSIONS, player.getName().getString(), player.getDisplayName(), null, player);
    }
}
