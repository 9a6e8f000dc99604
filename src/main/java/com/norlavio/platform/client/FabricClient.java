/*
 * Fabric client entrypoint: installs VFabricClient, then starts the preview client with
 * Fabric-backed reload, scroll, interaction and world-frame hooks.
 */
package com.norlavio.platform.client;

import com.norlavio.neoforge.client.PreviewClient;
import com.norlavio.vlib.fabric.client.VFabricClient;

import net.fabricmc.api.ClientModInitializer;

/**
 * The client-side Fabric entrypoint.
 */
public final class FabricClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		VFabricClient.install();
		PreviewClient.initialize(new FabricClientRegistration());
	}
}
