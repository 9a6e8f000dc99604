package com.norlavio.platform.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

/**
 * The level render state and partial tick of one world render frame, as read by the preview client.
 */
public record WorldRenderFrame(LevelRenderState state, float partialTick) {

	/**
	 * These accessors read the render state when called and copy nothing, so they return whatever
	 * that state holds at that moment.
	 */
	public CameraRenderState camera() {
		return this.state.cameraRenderState;
	}

	public Vec3 cameraPosition() {
		return this.state.cameraRenderState.pos;
	}

	public Frustum frustum() {
		return this.state.cameraRenderState.cullFrustum;
	}
}
