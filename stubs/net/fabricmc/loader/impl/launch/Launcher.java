// Stand-in for Fabric Loader's Knot launcher (the loader and the game cannot be had here).
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Starts the game as Fabric's Knot does: Mixin and MixinExtras with the mixin configs the mods'
 * fabric.mod.json name, then the game in a {@link KnotClassLoader}, where the mixins apply as
 * each class loads. The game part ({@code game.Game}) plays the host: the entrypoints, the integrated server, the
 * client, and the lines read from standard input.
 *
 * <p>Usage: {@code Launcher [world folder]}, the world folder being {@code run/world} by default.
 */
public final class Launcher {
    private static final String GAME = "net.fabricmc.loader.impl.launch.game.Game";

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        run(world, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
    }

    /**
     * Runs the game on {@code world}, reading lines from {@code in} until `quit` or their end and
     * writing to {@code out}. Mixin starts once in a process, so the game runs once in it.
     */
    public static void run(Path world, Reader in, PrintStream out) throws Exception {
        KnotClassLoader loader = start();
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class.forName(GAME, true, loader).getMethod("run", Path.class, Reader.class, PrintStream.class)
                    .invoke(null, world, in, out);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw (Error) e.getCause();
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    private static synchronized KnotClassLoader start() throws ReflectiveOperationException, IOException {
        if (MixinServiceKnot.loader != null) {
            throw new IllegalStateException("The game has already run in this process");
        }
        MixinServiceKnot.loader = new KnotClassLoader(Launcher.class.getClassLoader());
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return MixinServiceKnot.loader;
    }

    /** The mixin configs named by every fabric.mod.json on the classpath. */
    private static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        // Only plain config names are read here. fabric.mod.json may also give an
                        // object with config and environment, which Fabric Loader takes and
                        // getAsString rejects.
                        configs.add(config.getAsString());
                    }
                }
            }
        }
        return configs;
    }
}
