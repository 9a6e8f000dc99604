package com.norlavio.vlib.client;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * VLib's client seam: the mod's client-only surface, bound once by the loader's client part. The
 * entrypoints bind the loader part, and core client code reaches the loader through this facade.
 */
public final class VClient {

    /** When a client-tick handler runs within the tick. */
    public enum Phase {START, END}

    /** One HUD layer's paint: GUI-pass state and the frame's partial tick. */
    @FunctionalInterface
    public interface HudLayer {
        void render(class_332 graphics, float partialTick);
    }

    /** The loader part's operations, bound through {@link #install}. */
    public interface ClientServices {
        void clientSetup(Runnable action);

        void clientTick(Phase phase, Runnable action);

        void keyMapping(Key key);

        class_3675.class_306 boundKey(class_304 key);

        boolean modifierActive(class_304 key);

        void hud(class_2960 id, HudLayer layer);

        void renderWorld(Consumer<WorldFrame> render);

        void clientCommands(ClientCommandTree tree);

        void configScreen(Function<class_437, class_437> factory);

        void disconnect(Runnable action);
    }

    /**
     * Volatile so the lock-free reads in services() see a binding made under the lock in install.
     */
    private static volatile ClientServices services;
    private static volatile Function<class_437, class_437> configScreen;

    private VClient() {
    }

    /** Binds the loader's client part. Called once. */
    public static synchronized void install(ClientServices loader) {
        Objects.requireNonNull(loader, "loader");
        // Rebinding is refused; reset() must clear the binding before a second install succeeds.
        if (services != null) {
            throw new IllegalStateException(
                    "VClient.install was called twice: install it once, from the mod's client entrypoint");
        }
        services = loader;
    }

    /** Registers an action for client setup. */
    public static void clientSetup(Runnable action) {
        // The binding is checked before the arguments, so a null action before install reports the
        // missing install.
        ClientServices loader = services("clientSetup");
        loader.clientSetup(Objects.requireNonNull(action, "action"));
    }

    /** Once per client game tick, at the given phase. */
    public static void clientTick(Phase phase, Runnable action) {
        ClientServices loader = services("clientTick");
        loader.clientTick(Objects.requireNonNull(phase, "phase"), Objects.requireNonNull(action, "action"));
    }

    /**
     * A key mapping, made when the loader registers key mappings: the factory runs then and only
     * then.
     */
    public static final class Key {
        private final Supplier<class_304> factory;
        /**
         * Guarded by this Key's lock; stays null until make() succeeds.
         */
        private class_304 made;

        /**
         * Private: Keys come only from keyMapping, which hands each one to the loader.
         */
        private Key(Supplier<class_304> factory) {
            this.factory = factory;
        }

        /** The made mapping; reading it before the loader registers it is a crash. */
        public synchronized class_304 get() {
            if (made == null) {
                throw new IllegalStateException(
                        "This key mapping is made when the loader registers key mappings:"
                                + " read it after mod loading");
            }
            return made;
        }

        /**
         * Invokes the factory once and keeps the result. The loader part calls this on its
         * registration hook.
         */
        public synchronized class_304 make() {
            if (made == null) {
                // A null from the factory throws and leaves made unset, so a later make() calls
                // the factory again.
                made = Objects.requireNonNull(factory.get(), "the key mapping factory returned null");
            }
            return made;
        }
    }

    /** Declares a key mapping for the loader's registration hook to make. */
    public static Key keyMapping(Supplier<class_304> factory) {
        ClientServices loader = services("keyMapping");
        Key key = new Key(Objects.requireNonNull(factory, "factory"));
        // The loader receives the Key before it is returned; get() throws until the loader's hook
        // calls make().
        loader.keyMapping(key);
        return key;
    }

    /** The key or mouse button a mapping is currently bound to. */
    public static class_3675.class_306 boundKey(class_304 key) {
        ClientServices loader = services("boundKey");
        return loader.boundKey(Objects.requireNonNull(key, "key"));
    }

    /** Whether the mapping's modifier is held. */
    public static boolean modifierActive(class_304 key) {
        ClientServices loader = services("modifierActive");
        return loader.modifierActive(Objects.requireNonNull(key, "key"));
    }

    /** Registers a HUD layer under a stable id. */
    public static void hud(class_2960 id, HudLayer layer) {
        ClientServices loader = services("hud");
        loader.hud(Objects.requireNonNull(id, "id"), Objects.requireNonNull(layer, "layer"));
    }

    /** Registers a world-render handler. */
    public static void renderWorld(Consumer<WorldFrame> render) {
        ClientServices loader = services("renderWorld");
        loader.renderWorld(Objects.requireNonNull(render, "renderer"));
    }

    /** Hands the command tree to the loader's client dispatcher. */
    public static void clientCommands(ClientCommandTree tree) {
        ClientServices loader = services("clientCommands");
        loader.clientCommands(Objects.requireNonNull(tree, "tree"));
    }

    /** Registers the mod's one config screen factory. */
    public static synchronized void configScreen(Function<class_437, class_437> factory) {
        ClientServices loader = services("configScreen");
        Objects.requireNonNull(factory, "factory");
        // The check and the set happen under the class lock, so two racing calls cannot both
        // register.
        if (configScreen != null) {
            throw new IllegalStateException("VClient.configScreen was called twice: a mod has one config screen");
        }
        // The loader is called before the field is set, so if it throws, no factory is recorded
        // and a retry is allowed.
        loader.configScreen(factory);
        configScreen = factory;
    }

    /** Runs on connection teardown. */
    public static void disconnect(Runnable action) {
        ClientServices loader = services("disconnect");
        loader.disconnect(Objects.requireNonNull(action, "action"));
    }

    /** The config screen factory. Reading it before setting it is a crash. */
    public static Function<class_437, class_437> configScreen() {
        // Checked first, so reading before install reports the missing install, not the missing
        // screen.
        services("configScreen");
        Function<class_437, class_437> screen = configScreen;
        if (screen == null) {
            throw new IllegalStateException(
                    "VClient.configScreen() was read before VClient.configScreen(factory) set one");
        }
        return screen;
    }

    /** Clears the bindings. */
    public static synchronized void reset() {
        // Clears both, so install and configScreen(factory) can each be called once again.
        services = null;
        configScreen = null;
    }

    private static ClientServices services(String call) {
        ClientServices installed = services;
        if (installed == null) {
            // The message names the call that came too early.
            throw new IllegalStateException("VClient." + call + " was called before VClient.install:"
                    + " install the loader's client part from the mod's client entrypoint first");
        }
        return installed;
    }
}
