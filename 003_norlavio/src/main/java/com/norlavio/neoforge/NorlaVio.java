/*
 * Fabric entry point that wires the mod's packets, server lifecycle hooks, chunk tracking and
 * per-tick services. Every packet group registers into the one shared NETWORK registry during
 * onInitialize, before any server starts. The other registrations take effect per server. Settings
 * load at SERVER_STARTING, and the sending policy they set is logged at SERVER_STARTED. Each
 * player's join triggers an AccessNetwork.send. Chunk load and unload events keep LoadedChunks
 * current. At the end of each server tick the transfer, material and survival services run, and
 * all four services are stopped when the server stops.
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
import com.norlavio.neoforge.server.CreativeTransfers;
import com.norlavio.neoforge.server.PrinterService;
import com.norlavio.neoforge.server.SchematicSending;
import com.norlavio.neoforge.server.ServerSettings;
import com.norlavio.neoforge.survival.SurvivalService;
import com.norlavio.platform.FabricNetworkRegistry;
import com.norlavio.platform.FabricPrinterRegistration;
import com.norlavio.platform.FabricProtocol;
import com.norlavio.platform.FabricRulesLoader;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;

public final class NorlaVio implements ModInitializer {
    public static final String ID = "norlavio";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Single registry instance shared by all network groups and by FabricProtocol, so every
     * payload type lands in one place.
     */
    public static final FabricNetworkRegistry NETWORK = new FabricNetworkRegistry();

    @Override
    public void onInitialize() {
        FabricPrinterRegistration.register();
        CreativeNetwork.register(NETWORK);
        MaterialNetwork.register(NETWORK);
        SurvivalNetwork.register(NETWORK);
        PrinterNetwork.register(NETWORK);
        FabricProtocol.register(NETWORK);

        // Fabric fires SERVER_STARTING before SERVER_STARTED, so the settings are already loaded
        // when the policy is logged two lines below.
        ServerLifecycleEvents.SERVER_STARTING.register(ServerSettings::load);
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
            LOGGER.info("Schematic sending is set to {}", SchematicSending.policy().setting()));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> AccessNetwork.send(handler.field_14140));
        FabricRulesLoader.register();
        // Load and unload pass the same level and the same method_12004 value, so LoadedChunks
        // sees matching add and remove calls for each chunk.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk) ->
            LoadedChunks.load(level, chunk.method_12004()));
        ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) ->
            LoadedChunks.unload(level, chunk.method_12004()));
        // These run in this fixed order once per tick, after the server's own tick work.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            CreativeTransfers.tick(server);
            MaterialService.tick(server);
            SurvivalService.tick(server);
        });
        // Shutdown stops PrinterService first, then the transfer, survival and material services.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            PrinterService.stop(server);
            CreativeTransfers.stop(server);
            SurvivalService.stop(server);
            MaterialService.stop(server);
        });

        LOGGER.info("Simple Schematics Fabric integration loaded");
    }
}
