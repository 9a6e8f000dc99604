/*
 * Moves paste history files written under older game data versions out of data/norlavio/creative
 * into data/norlavio/creative-archive/<version>/<owner>/; atStart does this for a server's world.
 * run walks one folder per owner UUID and asks archivable whether each .nbt file is a well-formed
 * record, from an older version, that belongs to that folder. Matching files are moved, all others
 * stay in place, and the returned Result counts moved, kept and failed files.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.Nbt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CreativeArchive {
    private static final Logger LOGGER = LoggerFactory.getLogger("Simple Schematics");
    /**
     * 512 MiB caps both the file size and the bytes the NBT reader may account for.
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;

    public record Result(int moved, int kept, int failed) {}

    private CreativeArchive() {}

    public static Result atStart(MinecraftServer server) {
        var dataDir = server.getWorldPath(LevelResource.ROOT).resolve("data/norlavio");
        var result = run(dataDir.resolve("creative"), dataDir.resolve("creative-archive"),
                SharedConstants.getCurrentVersion().dataVersion().version());
        // Logs only when a file was moved or could not be moved.
        if (result.moved() > 0 || result.failed() > 0)
            LOGGER.info("Paste history from an older game version: {} archived, {} left in place, {} could not be moved",
                    result.moved(), result.kept(), result.failed());
        return result;
    }

    public static Result run(Path history, Path archive, int dataVersion) {
        int moved = 0;
        int kept = 0;
        int failed = 0;
        // Symbolic links are not followed, so a linked history or owner folder is skipped.
        if (!Files.isDirectory(history, LinkOption.NOFOLLOW_LINKS)) return new Result(0, 0, 0);
        for (Path folder : list(history)) {
            UUID owner = uuid(folder.getFileName().toString());
            // Folders whose names are not canonical UUIDs, and files not ending in .nbt, are
            // skipped without being counted.
            if (owner == null || !Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) continue;
            for (Path file : list(folder)) {
                if (!file.getFileName().toString().endsWith(".nbt")) continue;
                Integer version = archivable(file, owner, dataVersion);
                // Unreadable or malformed files count as kept, not failed.
                if (version == null) {
                    kept++;
                    continue;
                }
                try {
                    move(file, archive.resolve(Integer.toString(version)).resolve(owner.toString()));
                    moved++;
                } catch (IOException | RuntimeException e) {
                    failed++;
                    LOGGER.warn("Could not archive old paste history {}; it stays in place", file, e);
                }
            }
        }
        return new Result(moved, kept, failed);
    }

    static Integer archivable(Path file, UUID folderOwner, int dataVersion) {
        try {
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > MAX_BYTES) return null;
            var root = NbtIo.readCompressed(file, NbtAccounter.create(MAX_BYTES));
            if (!Nbt.has(root, "Schema", Tag.TAG_INT) || !Nbt.has(root, "DataVersion", Tag.TAG_INT)) return null;
            int schema = root.getIntOr("Schema", 0);
            int version = root.getIntOr("DataVersion", 0);
            // Only schemas 1 to 7 and versions strictly below the current one qualify, so a file
            // already at the current version stays.
            if (schema < 1 || schema > 7 || version >= dataVersion) return null;
            if (!Nbt.hasUuid(root, "Id") || !Nbt.hasUuid(root, "Owner")) return null;
            UUID id = Nbt.uuid(root, "Id");
            // The owner must match the folder and the file name must be <Id>.nbt, so a renamed or
            // misplaced file stays.
            if (!Nbt.uuid(root, "Owner").equals(folderOwner)
                    || !file.getFileName().toString().equals(id + ".nbt")) return null;
            return version;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void move(Path file, Path folder) throws IOException {
        Files.createDirectories(folder);
        Path target = folder.resolve(file.getFileName().toString());
        // On a name clash a random UUID is added to the stem, e.g. <id>-<random>.nbt, retried
        // until the name is unused.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            String stem = file.getFileName().toString();
            stem = stem.substring(0, stem.length() - ".nbt".length());
            do target = folder.resolve(stem + "-" + UUID.randomUUID() + ".nbt");
            while (Files.exists(target, LinkOption.NOFOLLOW_LINKS));
        }
        // If the file system cannot do an atomic move this throws, and run counts the file as
        // failed.
        Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
    }

    private static List<Path> list(Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted so files are handled in a stable order; a listing error is logged and treated
            // as an empty folder.
            return files.sorted().toList();
        } catch (IOException e) {
            LOGGER.warn("Could not list {}", folder, e);
            return List.of();
        }
    }

    static UUID uuid(String text) {
        try {
            UUID value = UUID.fromString(text);
            // Only the canonical lowercase form is accepted: UUID.fromString also parses text such
            // as 1-2-3-4-5 or upper-case digits, whose toString differs from the input.
            return value.toString().equals(text) ? value : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
