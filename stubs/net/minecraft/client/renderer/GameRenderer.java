// Stand-in for Minecraft's GameRenderer (the game cannot be had here): the main camera, the frame's render state
// and the main render target; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GameRenderer {
    /**
     * Fixed at 70 degrees here, unlike the game, which reads the player's field-of-view option and
     * widens it for effects such as sprinting.
     */
    private static final float FOV = 70.0F;
    private static final float NEAR = 0.05F;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final Lighting lighting = new Lighting();
    private final RenderTarget mainRenderTarget;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new TextureTarget("Main", minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(), true);
    }

    public boolean useImprovedTransparency() {
        return minecraft.options.improvedTransparency().get();
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public Lighting lighting() {
        return lighting;
    }

    /** Puts the camera at the entity's eyes and fills the frame's camera state: position, view and frustum. */
    public void extractCamera(Entity entity, float partialTick) {
        mainCamera.setup(entity, partialTick);
        Vec3 look = entity.getViewVector(partialTick);
        CameraRenderState camera = gameRenderState.levelRenderState.cameraRenderState;
        camera.pos = mainCamera.position();
        camera.viewRotationMatrix = new Matrix4f().lookAlong(new Vector3f((float) look.x, (float) look.y, (float) look.z),
                new Vector3f(0.0F, 1.0F, 0.0F));
        float aspect = (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        float far = (minecraft.options.getEffectiveRenderDistance() + 1) * 16.0F * 4.0F;
        // No view bobbing or hurt tilt is applied here, unlike the game.
        camera.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(FOV), aspect, NEAR, far);
        camera.cullFrustum = new Frustum(camera.viewRotationMatrix, camera.projectionMatrix);
        camera.cullFrustum.prepare(camera.pos.x, camera.pos.y, camera.pos.z);
    }
}
