/*
 * Adapts the shared blueprint lock list loader to Fabric: register() adds a new instance to the
 * server data reload listeners, and getFabricId() gives Fabric the fixed identifier it uses to
 * tell that listener apart from others.
 */
package com.norlavio.platform;

import com.norlavio.neoforge.server.BlueprintLockService;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/** Registers the blueprint lock list loader as a Fabric server data reload listener. */
public final class FabricBlueprintLockLoader extends BlueprintLockService.Loader
        implements IdentifiableResourceReloadListener {

    /**
     * Parsed once from a literal in namespace:path form, so every instance reports the same
     * identifier.
     */
    private static final Identifier ID = Identifier.tryParse("norlavio:locked_blueprints");

    /**
     * Each call builds and registers another listener, so it belongs in one-time mod setup.
     */
    public static void register() {
        ResourceManagerHelper.get(PackType.SERVER_DATA).registerReloadListener(new FabricBlueprintLockLoader());
    }

    @Override
    public Identifier getFabricId() {
        return ID;
    }
}
