/*
 * Wires the mod into Fabric at startup: it registers the printer, installs the network layer, puts
 * four message groups on one channel registry, and hooks server lifecycle, player join, command,
 * chunk and tick events to the server-side services. Nothing runs during `onInitialize` beyond
 * registration; the services act only when the events fire. Several services get start, per-tick
 * and stop calls from these hooks, so a new stateful service usually needs a tick listener and a
 * matching entry in the stopping listener.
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

public final class NorlaVio implements ModInitializer {

    public static final String ID = "norlavio";
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        FabricPrinterRegistration.register();
        VFabricNetwork.install();
        // A single registry is created for the mod `ID`, and all four network groups below
        // register on it. It is created only after `VFabricNetwork.install()` has run.
        var network = VigenereNetworkRegistry.create(ID);
        CreativeNetwork.register(network);
        MaterialNetwork.register(network);
        SurvivalNetwork.register(network);
        PrinterNetwork.register(network);

        // Fabric calls listeners on one event in the order they were registered, so the settings
        // load before `CreativeArchive.atStart` runs on the same `SERVER_STARTING` event.
        ServerLifecycleEvents.SERVER_STARTING.register(ServerSettings::load);
        ServerLifecycleEvents.SERVER_STARTING.register(CreativeArchive::atStart);
        // Runs at `SERVER_STARTED`, after the starting listeners, so the logged policy reflects
        // the settings already loaded.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> LOGGER.info("Schematic sending is set to {}", SchematicSending.policy().setting()));
        // On every join, `AccessNetwork` sends its data to the handler's `field_14140`, so a
        // player gets it again each time they reconnect.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> AccessNetwork.send(handler.field_14140));

        FabricRulesLoader.register();
        FabricBlueprintLockLoader.register();
        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) -> BlueprintCommands.register(dispatcher));
        // Chunks are tracked per level, keyed by `method_12004()`; load and unload must stay
        // paired or `LoadedChunks` keeps stale entries.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk) -> LoadedChunks.load(level, chunk.method_12004()));
        ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> LoadedChunks.unload(level, chunk.method_12004()));
        // Runs once at the end of every server tick, always in this order: transfers first, then
        // materials, then survival.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            CreativeTransfers.tick(server);
            MaterialService.tick(server);
            SurvivalService.tick(server);
        });
        // Shutdown order differs from tick order: the printer stops first and the material service
        // last.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            PrinterService.stop(server);
            CreativeTransfers.stop(server);
            SurvivalService.stop(server);
            MaterialService.stop(server);
        });
        // Called last, after every registration above has been made.
        Startup.loaded("Fabric");
    }
}
