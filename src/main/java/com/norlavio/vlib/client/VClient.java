package com.norlavio.vlib.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

/**
 * The client surface of the version API: the calls a mod's client part makes,
 * forwarded to the loader's installed {@link ClientServices}.
 */
public final class VClient {

    /** Whether a tick action runs at the start or at the end of a client tick. */
    public enum Phase {
        START,
        END
    }

    /** A HUD layer. */
    @FunctionalInterface
    public interface HudLayer {
        void render(GuiGraphicsExtractor graphics, float partialTick);
    }

    /** The loader's client part; the loaders install themselves as this. */
    public interface ClientServices {

        void clientSetup(Runnable action);

        void clientTick(Phase phase, Runnable action);

        void keyMapping(Key key);

        InputConstants.Key boundKey(KeyMapping key);

        boolean modifierActive(KeyMapping key);

        void hud(Identifier id, HudLayer layer);

        void renderWorld(Consumer<WorldFrame> renderer);

        void clientCommands(ClientCommandTree tree);

        void configScreen(Function<Screen, Screen> factory);

        void disconnect(Runnable action);
    }

    /**
     * Volatile so reads outside the lock see the latest install or reset.
     */
    private static volatile ClientServices services;
    private static volatile Function<Screen, Screen> configScreen;

    private VClient() {}

    /** Installs the loader. Each loader calls this first, on its client side. */
    public static synchronized void install(ClientServices loader) {
        // Null is refused before the duplicate check, so a null loader never counts as installed.
        Objects.requireNonNull(loader, "loader");
        // A second install throws; only reset clears the slot for another install.
        if (services != null) {
            throw new IllegalStateException("VClient.install was called twice: install it once, from the mod's client entrypoint");
        }
        services = loader;
    }

    /** Runs on the client, during setup. */
    public static void clientSetup(Runnable action) {
        // Every forwarding call fails fast, naming itself, when no loader is installed.
        loader("clientSetup").clientSetup(Objects.requireNonNull(action, "action"));
    }

    /** Runs on the client, once per tick. */
    public static void clientTick(Phase phase, Runnable action) {
        loader("clientTick").clientTick(Objects.requireNonNull(phase, "phase"),
                Objects.requireNonNull(action, "action"));
    }

    /**
     * A key mapping handle. The mapping itself does not exist when the handle
     * is made: the loader makes it from the factory when it registers it.
     */
    public static final class Key {

        private final Supplier<KeyMapping> factory;
        /**
         * Only make sets this, once, under the Key's own lock; nothing clears it.
         */
        private KeyMapping made;

        private Key(Supplier<KeyMapping> factory) {
            this.factory = factory;
        }

        /**
         * The mapping that was registered.
         *
         * @throws IllegalStateException if it was read before registration
         */
        public synchronized KeyMapping get() {
            // get never builds the mapping; only make does.
            if (made == null) {
                throw new IllegalStateException("This key mapping is made when the loader registers key mappings: read it after mod loading");
            }
            return made;
        }

        /** Made by the loader, while registering; later calls return the same mapping. */
        public synchronized KeyMapping make() {
            if (made == null) {
                // A null from the factory throws and leaves made null, so the next make calls the
                // factory again.
                made = Objects.requireNonNull(factory.get(), "the key mapping factory returned null");
            }
            return made;
        }
    }

    /**
     * Registers a key mapping. The factory decides the mapping; the loader
     * makes and registers it.
     */
    public static Key keyMapping(Supplier<KeyMapping> factory) {
        // The loader is looked up first, so nothing is built when none is installed.
        ClientServices loader = loader("keyMapping");
        Key key = new Key(Objects.requireNonNull(factory, "factory"));
        // The handle goes to the loader, which makes the mapping while registering. Calling get
        // before then throws.
        loader.keyMapping(key);
        return key;
    }

    /** The key a mapping is currently bound to. */
    public static InputConstants.Key boundKey(KeyMapping key) {
        return loader("boundKey").boundKey(Objects.requireNonNull(key, "key"));
    }

    /** Whether a key mapping's modifiers are all held down. */
    public static boolean modifierActive(KeyMapping key) {
        return loader("modifierActive").modifierActive(Objects.requireNonNull(key, "key"));
    }

    /** A HUD layer, registered under the given id. */
    public static void hud(Identifier id, HudLayer layer) {
        loader("hud").hud(Objects.requireNonNull(id, "id"), Objects.requireNonNull(layer, "layer"));
    }

    /** A world-space render pass. */
    public static void renderWorld(Consumer<WorldFrame> renderer) {
        loader("renderWorld").renderWorld(Objects.requireNonNull(renderer, "renderer"));
    }

    /** A client command tree. */
    public static void clientCommands(ClientCommandTree tree) {
        loader("clientCommands").clientCommands(Objects.requireNonNull(tree, "tree"));
    }

    /** Sets the mod's config screen; a mod sets it once. */
    public static synchronized void configScreen(Function<Screen, Screen> factory) {
        // Checks run in order: loader installed, factory non-null, screen not yet set. The loader
        // gets the factory before it is stored, so if the loader throws, the screen stays unset
        // and a later call may retry.
        ClientServices loader = loader("configScreen");
        Objects.requireNonNull(factory, "factory");
        if (configScreen != null) {
            throw new IllegalStateException("VClient.configScreen was called twice: a mod has one config screen");
        }
        loader.configScreen(factory);
        configScreen = factory;
    }

    /** Runs when the client leaves a world. */
    public static void disconnect(Runnable action) {
        loader("disconnect").disconnect(Objects.requireNonNull(action, "action"));
    }

    /**
     * The mod's config-screen factory.
     *
     * @throws IllegalStateException if none was set
     */
    public static Function<Screen, Screen> configScreen() {
        // Called only for its check: reading the factory also requires an installed loader.
        loader("configScreen");
        Function<Screen, Screen> factory = configScreen;
        if (factory == null) {
            throw new IllegalStateException("VClient.configScreen() was read before VClient.configScreen(factory) set one");
        }
        return factory;
    }

    /** Forgets the loader and the config screen. */
    public static synchronized void reset() {
        // Both slots clear together; afterwards install and configScreen may each be called once
        // again.
        services = null;
        configScreen = null;
    }

    private static ClientServices loader(String call) {
        // Read once into a local, so a concurrent reset cannot turn it null between the check and
        // the return.
        ClientServices installed = services;
        if (installed == null) {
            throw new IllegalStateException("VClient." + call + " was called before VClient.install: install the loader's client part from the mod's client entrypoint first");
        }
        return installed;
    }
}
