/*
 * Wires the mod into a Fabric server. It registers the printer, installs the network layer, then
 * builds one network registry under ID and passes it to the four network registrars. It then hooks
 * server start, player join, data loaders, commands, chunk load and unload, the end of each server
 * tick, and server stop, each forwarding to a service. Startup is told last, once every hook is
 * registered.
 */
package com.norlavio.neoforge;

import com.mojang.logging.LogUtils;
import com.norlavio.neoforge.material.LoadedChunks;
import com.norlavio.neoforge.material.MaterialService;
import com.norlavio.neoforge.network.AccessNetwork;
import com.norlavio.neoforge.network.CreativeNetwork;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.network.PrinterNetwork;
import com.norlavio.neoforge.network.SurvivalNetwork;
import com.norlavio.neoforge.server.BlueprintCommands;
import com.norlavio.neoforge.server.CreativeArchive;
import com.norlavio.neoforge.server.CreativeTransfers;
import com.norlavio.neoforge.server.PrinterService;
import com.norlavio.neoforge.server.SchematicSending;
import com.norlavio.neoforge.server.ServerSettings;
import com.norlavio.neoforge.survival.SurvivalService;
import com.norlavio.platform.FabricBlueprintLockLoader;
import com.norlavio.platform.FabricPrinterRegistration;
import com.norlavio.platform.FabricRulesLoader;
import com.norlavio.platform.VigenereNetworkRegistry;
import com.norlavio.vlib.fabric.network.VFabricNetwork;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;

/**
 * Fabric server entrypoint for Simple Schematics.
 */
public final class NorlaVio implements ModInitializer {
	public static final String ID = "norlavio";
	public static final Logger LOGGER = LogUtils.getLogger();

	@Override
	public void onInitialize() {
		FabricPrinterRegistration.register();
		VFabricNetwork.install();
		// Built once here and shared by the four register calls below, after printer registration
		// and network install have run.
		VigenereNetworkRegistry network = VigenereNetworkRegistry.create(ID);
		CreativeNetwork.register(network);
		MaterialNetwork.register(network);
		SurvivalNetwork.register(network);
		PrinterNetwork.register(network);
		// Fabric runs listeners of one event in the order they were added, so ServerSettings.load
		// runs before CreativeArchive.atStart.
		ServerLifecycleEvents.SERVER_STARTING.register(ServerSettings::load);
		ServerLifecycleEvents.SERVER_STARTING.register(CreativeArchive::atStart);
		// Runs at SERVER_STARTED, after both starting listeners above, so the logged policy is
		// read once startup has finished.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> LOGGER.info("Schematic sending is set to {}", SchematicSending.policy().setting()));
		// Fires for each joining connection and sends to that connection's player only.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> AccessNetwork.send(handler.player));
		FabricRulesLoader.register();
		FabricBlueprintLockLoader.register();
		// Only the dispatcher is passed on; registry access and environment are ignored.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> BlueprintCommands.register(dispatcher));
		// Track loaded chunks: added on load, removed on unload.
		ServerChunkEvents.CHUNK_LOAD.register((level, chunk, isNew) -> LoadedChunks.load(level, chunk.getPos()));
		// Keyed by level and chunk position, matching the load call above.
		ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> LoadedChunks.unload(level, chunk.getPos()));
		// Runs once per server tick, always in this order: transfers, then materials, then
		// survival.
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			CreativeTransfers.tick(server);
			MaterialService.tick(server);
			SurvivalService.tick(server);
		});
		// Shutdown order differs from the tick order: printers first and materials last.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			PrinterService.stop(server);
			CreativeTransfers.stop(server);
			SurvivalService.stop(server);
			MaterialService.stop(server);
		});
		// Called after every registration above, so the recorded loader name is set only once
		// wiring is done.
		Startup.loaded("Fabric");
	}
}
