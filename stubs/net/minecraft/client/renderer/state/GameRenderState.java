// Stand-in for Minecraft's GameRenderState (the game cannot be had here).
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What one frame draws; here, its level part. */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
