package com.norlavio.platform.client;

import com.mojang.blaze3d.systems.RenderPass;
import com.norlavio.neoforge.client.PreviewGpu;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * All state is static so the static hooks below can reach it; every instance shares it.
 */
public final class FabricClientRegistration implements ClientRegistration {

	/**
	 * No-op defaults let the hooks run before any handler is registered. Registering again
	 * replaces the earlier handler.
	 */
	private static Consumer<ClientRegistration.Scroll> scrolling = (event) -> {};
	private static Consumer<ClientRegistration.Interaction> interacting = (event) -> {};

	// Frame counter, and the frame in which an OIT stage was last seen.
	private static long frame;
	/**
	 * Starts below -1, so the first frame (frame 1, looking for frame 0) never counts as having
	 * seen an OIT stage.
	 */
	private static long oitFrame = -2L;
	private static boolean preparedForOit;
	private static boolean drewInOit;

	@Override
	public void reload(Runnable callback) {
		ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {

			@Override
			public Identifier getFabricId() {
				return Identifier.parse("norlavio:preview");
			}

			@Override
			public void onResourceManagerReload(ResourceManager manager) {
				callback.run();
			}
		});
	}

	@Override
	public void scroll(Consumer<ClientRegistration.Scroll> callback) {
		FabricClientRegistration.scrolling = callback;
	}

	@Override
	public void interact(Consumer<ClientRegistration.Interaction> callback) {
		FabricClientRegistration.interacting = callback;
	}

	@Override
	public void world(Consumer<WorldRenderFrame> callback) {
		LevelRenderEvents.COLLECT_SUBMITS.register((context) -> {
			++FabricClientRegistration.frame;

			// Drawing in the OIT stage is only planned when improved transparency is on and an OIT
			// stage was seen in the previous frame.
			FabricClientRegistration.preparedForOit = Minecraft.getInstance().gameRenderer.useImprovedTransparency()
				&& FabricClientRegistration.oitFrame == FabricClientRegistration.frame - 1L;
			// Reset every frame, so END_MAIN falls back to the main pass unless oitStage drew this
			// frame.
			FabricClientRegistration.drewInOit = false;
			// PreviewGpu gets the same plan that oitStage follows this frame.
			PreviewGpu.improvedTransparency = FabricClientRegistration.preparedForOit;

			callback.accept(new WorldRenderFrame(context.levelState(),
				Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)));
		});

		// Closes the frame in order: lines, then the fallback draw if needed, then endFrame.
		LevelRenderEvents.END_MAIN.register((context) -> {
			PreviewGpu.inMainPass((pass) -> {
				PreviewGpu.executeLines(pass);

				// Fall back to the main pass when nothing was drawn in the OIT stage this frame.
				if (!FabricClientRegistration.drewInOit) {
					PreviewGpu.execute(pass, null);
				}
			});

			PreviewGpu.endFrame();
		});
	}

	/**
	 * Called for an OIT stage of the current frame; draws the preview there if this frame planned to.
	 */
	public static void oitStage(OitStage stage, RenderPass pass) {
		// Recorded even when not drawing, so the next frame can plan to draw in the OIT stage.
		FabricClientRegistration.oitFrame = FabricClientRegistration.frame;

		if (!FabricClientRegistration.preparedForOit) {
			return;
		}

		PreviewGpu.execute(pass, stage);
		FabricClientRegistration.drewInOit = true;
	}

	public static boolean onScroll(double delta) {
		ClientRegistration.Scroll event = new ClientRegistration.Scroll(delta);

		FabricClientRegistration.scrolling.accept(event);

		return event.isCanceled();
	}

	/**
	 * Always reported as a use-item interaction.
	 */
	public static boolean onUse() {
		ClientRegistration.Interaction event = new ClientRegistration.Interaction(true);

		FabricClientRegistration.interacting.accept(event);

		return event.isCanceled();
	}
}
