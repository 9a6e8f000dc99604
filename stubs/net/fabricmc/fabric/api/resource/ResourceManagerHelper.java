// Stand-in for Fabric API's ResourceManagerHelper (Fabric API cannot be had here).
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/** The mods' reload listeners of one pack type: client resources or server data. */
public final class ResourceManagerHelper {

    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, key -> new ResourceManagerHelper());
    }

    /** Adds a listener, run on each reload after those added before it; an id can be added once. */
    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        // A second listener with a known id throws here; Fabric API instead logs a warning and
        // skips it.
        for (IdentifiableResourceReloadListener known : listeners) {
            if (known.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalArgumentException("A reload listener is already registered as " + listener.getFabricId());
            }
        }
        listeners.add(listener);
    }

    /** For the host: runs every listener on {@code manager}, in the order added, as a reload of the packs. */
    public synchronized void reload(ResourceManager manager) {
        for (IdentifiableResourceReloadListener listener : listeners) {
            listener.reload(manager);
        }
    }
}
