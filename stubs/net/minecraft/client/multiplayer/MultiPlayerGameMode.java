// Stand-in for Minecraft's MultiPlayerGameMode (the game cannot be had here).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The player's actions on the world. On the real client each is a packet to the server; here they go to the server
 * side the launcher gives, running in the same process.
 */
public class MultiPlayerGameMode {
    private final Server server;

    public MultiPlayerGameMode(Server server) {
        this.server = server;
    }

    /** A right click on a block. */
    public void useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        // The result is dropped; the game's useItemOn returns an InteractionResult.
        server.use(player, hand, hit);
    }

    /** A right click with the held item, on no block. */
    public void useItem(LocalPlayer player, InteractionHand hand) {
        server.use(player, hand, null);
    }

    /** Carries a use to the server: with the block hit, or null for a use of the item alone. */
    @FunctionalInterface
    public interface Server {
        void use(LocalPlayer player, InteractionHand hand, BlockHitResult hit);
    }
}
