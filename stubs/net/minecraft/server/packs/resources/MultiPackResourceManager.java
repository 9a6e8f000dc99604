// Stand-in for Minecraft's MultiPackResourceManager (the game cannot be had here).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/** A resource manager over pack roots: folders like "data" that hold one folder per namespace. */
public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> roots;

    public MultiPackResourceManager(List<Path> roots) {
        this.roots = List.copyOf(roots);
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        for (Path root : roots) {
            // Only folders count as pack roots here, and any root that is not a folder is skipped,
            // whereas the game's resource manager also reads packs stored as zip files.
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                    Path folder = namespace.resolve(path);
                    if (!Files.isDirectory(folder)) continue;
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String relative = namespace.relativize(file).toString().replace('\\', '/');
                            Identifier id = Identifier.tryParse(namespace.getFileName().toString().replace("/", "") + ":" + relative);
                            if (id != null && filter.test(id)) found.put(id, new Resource(file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
