// Stand-in for Minecraft's saved data storage (the game cannot be had here).
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * The saved data of a world, each kind in {@code <data folder>/<namespace>/<path>.dat}: gzipped
 * NBT holding the encoded value under "data" and the game's data version under "DataVersion".
 */
public class SavedDataStorage {
    private final Path folder;
    private final Map<Identifier, Entry<?>> loaded = new HashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T value) {
    }

    public SavedDataStorage(Path folder) {
        this.folder = folder;
    }

    /** The data of this type: loaded once from its file, else newly constructed. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> entry = loaded.get(type.id());
        if (entry != null) return (T) entry.value();
        T value = read(type);
        if (value == null) value = type.constructor().get();
        loaded.put(type.id(), new Entry<>(type, value));
        return value;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = type.id().withSuffix(".dat").resolveAgainst(folder);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(104857600L));
            // Reads ignore the stored DataVersion and the type's dataFixType, so older files are
            // never upgraded, unlike the game, which passes them through its data fixers.
            return type.codec().parse(NbtOps.INSTANCE, root.getCompoundOrEmpty("data")).getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every dirty value to its file. */
    public void saveAll() {
        for (Entry<?> entry : loaded.values()) save(entry);
    }

    private <T extends SavedData> void save(Entry<T> entry) {
        if (!entry.value().isDirty()) return;
        Tag data = entry.type().codec().encodeStart(NbtOps.INSTANCE, entry.value()).getOrThrow();
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        Path file = entry.type().id().withSuffix(".dat").resolveAgainst(folder);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        entry.value().setDirty(false);
    }
}
