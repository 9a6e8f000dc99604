// Stand-in for Fabric Loader's KnotClassLoader (the loader cannot be had here).
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Loads the game: Minecraft, Mojang's libraries, Fabric and the mods (the stand-ins and the mod,
 * from the classpath) in this loader, each class passed through the mixin transformer. Everything
 * else (the JDK, Mixin, ASM, Gson, SLF4J, fastutil, netty, JOML, LWJGL) and this launch package
 * come from the parent.
 */
final class KnotClassLoader extends ClassLoader {
    private static final String LAUNCH_PACKAGE = KnotClassLoader.class.getPackageName() + ".";
    /**
     * Game classes are picked by package name here. Knot picks them by where their class file lies
     * on the game classpath.
     */
    private static final String[] GAME_PACKAGES = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "com.norlavio."};

    static {
        registerAsParallelCapable();
    }

    KnotClassLoader(ClassLoader parent) {
        super("knot", parent);
    }

    private static boolean isGameClass(String name) {
        if (name.startsWith(LAUNCH_PACKAGE) && name.indexOf('.', LAUNCH_PACKAGE.length()) < 0) {
            return false;
        }
        for (String prefix : GAME_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGameClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = MixinServiceKnot.transformer.transformClassBytes(name, name, classBytes(name));
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The class file of {@code name} (dotted or slashed) as found on the classpath, or null. */
    byte[] classBytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    boolean isLoaded(String name) {
        synchronized (getClassLoadingLock(name)) {
            return findLoadedClass(name) != null;
        }
    }
}
