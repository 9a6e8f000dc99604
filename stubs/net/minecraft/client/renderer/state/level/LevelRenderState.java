// Stand-in for Minecraft's LevelRenderState (the game cannot be had here).
package net.minecraft.client.renderer.state.level;

/** What one frame draws of the level; here, its camera. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
