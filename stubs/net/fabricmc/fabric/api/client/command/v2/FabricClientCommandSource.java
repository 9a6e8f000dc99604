// Stand-in for Fabric API's FabricClientCommandSource (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.player.LocalPlayer;

/** Who runs a client command: its player. */
public interface FabricClientCommandSource {
    LocalPlayer getPlayer();
}
