// Stand-in for Fabric Loader's FabricLoader (the loader cannot be had here).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader: the mods are the `fabric.mod.json` files found on the classpath.
 *
 * <p>The only host here is the launcher, which runs the client with its integrated server in one
 * process, so the environment is {@link EnvType#CLIENT}.
 */
public final class FabricLoader {

    private static FabricLoader instance;

    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    Mod mod = new Mod(JsonParser.parseReader(reader).getAsJsonObject());
                    // A second fabric.mod.json with an id already read is skipped and the first
                    // one found is kept, whereas Fabric Loader stops with an error on duplicate
                    // mod ids.
                    mods.putIfAbsent(mod.getId(), mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read fabric.mod.json", e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader();
        }
        return instance;
    }

    public EnvType getEnvironmentType() {
        // Always the client in this stub, whatever runs, whereas Fabric Loader reports the side it
        // was launched on.
        return EnvType.CLIENT;
    }

    public boolean isModLoaded(String id) {
        // Only mods with a fabric.mod.json on the classpath count here, so ids such as minecraft
        // or java, which Fabric Loader provides as built-in mods, are not loaded unless such a
        // file names them.
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    /**
     * Creates the entrypoints every mod names under {@code key} (`main`, `client`), in mod order;
     * each class is made once, with its no-argument constructor.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            for (String name : mod.entrypoints.getOrDefault(key, List.of())) {
                Object made = mod.made.computeIfAbsent(name, FabricLoader::create);
                out.add(type.cast(made));
            }
        }
        return out;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }

    /** A mod read from its `fabric.mod.json`. */
    private static final class Mod implements ModContainer, ModMetadata, Version {
        private final String id;
        private final String name;
        private final String version;
        private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        private final Map<String, Object> made = new LinkedHashMap<>();

        Mod(JsonObject json) {
            this.id = json.get("id").getAsString();
            this.version = json.get("version").getAsString();
            this.name = json.has("name") ? json.get("name").getAsString() : id;
            if (json.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                    List<String> classes = new ArrayList<>();
                    entry.getValue().getAsJsonArray().forEach(element -> classes.add(element.getAsString()));
                    entrypoints.put(entry.getKey(), classes);
                }
            }
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }
    }
}
