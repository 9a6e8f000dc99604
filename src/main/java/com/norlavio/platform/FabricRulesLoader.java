/*
 * Adapts the shared schematic rules loader to Fabric: register() adds a new instance to the server
 * data reload listeners, and getFabricId() supplies the fixed identifier Fabric uses for that
 * listener.
 */
package com.norlavio.platform;

import com.norlavio.neoforge.schematic.SchematicRules;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/** Registers the schematic rules loader as a Fabric server data reload listener. */
public final class FabricRulesLoader extends SchematicRules.Loader
        implements IdentifiableResourceReloadListener {

    /**
     * Parsed once from a namespace:path literal and shared by all instances.
     */
    private static final Identifier ID = Identifier.tryParse("norlavio:rules");

    public static void register() {
        // A new listener is registered on every call, so this runs once during setup.
        ResourceManagerHelper.get(PackType.SERVER_DATA).registerReloadListener(new FabricRulesLoader());
    }

    @Override
    public Identifier getFabricId() {
        return ID;
    }
}
