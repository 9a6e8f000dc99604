// Stand-in for Minecraft's CameraRenderState (the game cannot be had here).
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Where the camera of the frame is, what it sees and how it projects. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public Matrix4f projectionMatrix = new Matrix4f();
    public Frustum cullFrustum = new Frustum(new Matrix4f(), new Matrix4f());
}
