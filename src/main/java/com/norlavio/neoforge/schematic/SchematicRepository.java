/*
 * Keeps all browser file access inside a {@code schematics} folder under the game directory. Each
 * public path method first resolves the caller's relative path through {@code confined}, which
 * rejects any real path outside {@code root}. {@code list} scans one folder, sorts folders before
 * files by lowercase name, and attaches the parsed sidecar for each matching file. The sidecar
 * read and write methods, the NBT reader and the SHA-256 fingerprint share that same confinement
 * and report failures as {@code LibraryException} reason keys. The static {@code WARNED} set is
 * shared by all instances and logs each unusable sidecar once.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.AtomicFiles;
import com.norlavio.core.library.BlueprintMeta;
import com.norlavio.neoforge.NorlaVio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Confines all built-in browser reads to the instance {@code schematics/} directory. */
public final class SchematicRepository {
    /** Maximum children reported from one folder; larger folders fail closed. */
    public static final int MAX_ENTRIES = 10_000;

    /**
     * Matched against the lowercased text after the last dot, so "house.SCHEM" counts as
     * supported.
     */
    private static final Set<String> EXTENSIONS = Set.of("nbt", "schem", "schematic", "litematic");
    private final Path root;

    public SchematicRepository(Path gameDirectory) throws IOException {
        // The folder is created if absent, and storing its real path lets later {@code startsWith}
        // checks compare real paths with real paths.
        this.root = Files.createDirectories(gameDirectory.resolve("schematics")).toRealPath();
    }

    public Path root() { return root; }

    public Path confined(Path relative) throws IOException {
        // An absolute argument would make {@code resolve} drop the root entirely.
        if (relative.isAbsolute()) throw new IOException("Absolute schematic paths are not accepted");
        // Example: with root /g/schematics, "../x" normalizes to /g/x, which fails the check
        // below. {@code toRealPath} also resolves links, and it throws if the target does not
        // exist.
        Path path = root.resolve(relative).normalize().toRealPath();
        if (!path.startsWith(root)) throw new IOException("Schematic path escapes its instance folder");
        return path;
    }

    public List<Entry> list(Path relative) throws IOException {
        Path directory = confined(relative);
        List<Path> entries = new ArrayList<>();
        Map<String, Path> sidecars = new HashMap<>();
        try (Stream<Path> stream = Files.list(directory)) {
            Iterator<Path> i = stream.iterator();
            while (i.hasNext()) {
                Path p = i.next();
                // Links are left out of the listing, so no row refers to a target reached through
                // a link.
                if (Files.isSymbolicLink(p)) continue;
                String name = p.getFileName().toString();
                if (Files.isDirectory(p) || supported(p)) {
                    entries.add(p);
                    if (entries.size() > MAX_ENTRIES) throw new LibraryException("folder_limit");
                } else if (BlueprintMeta.isSidecar(name)) {
                    // Sidecars are collected in the same pass so each file can find its own with a
                    // map lookup below.
                    if (sidecars.size() < MAX_ENTRIES) sidecars.put(name, p);
                }
            }
        }
        // Sorting on {@code !isDirectory} puts folders first, because false orders before true.
        // Ties are broken by lowercase name, so "Alpha.nbt" comes before "beta.schem".
        List<Path> sorted = entries.stream().sorted(Comparator
                .comparing((Path entry) -> !Files.isDirectory(entry))
                .thenComparing(entry -> entry.getFileName().toString().toLowerCase(Locale.ROOT))).toList();
        var result = new ArrayList<Entry>(sorted.size());
        for (Path p : sorted) {
            String name = p.getFileName().toString();
            // Folders and layouts get no attributes and no sidecar, so their size and mtime stay
            // zero.
            if (Files.isDirectory(p) || LayoutFiles.isLayout(p)) {
                result.add(new Entry(root.relativize(p), name, Files.isDirectory(p), null, 0L, 0L));
                continue;
            }
            long size = 0L, modified = 0L;
            try {
                var attributes = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                size = attributes.size();
                modified = attributes.lastModifiedTime().toMillis();
            } catch (IOException ignored) {
            }
            var sidecar = sidecars.get(BlueprintMeta.sidecarName(name));
            result.add(new Entry(root.relativize(p), name, false, sidecar == null ? null : sidecar(sidecar), size, modified));
        }
        return result;
    }

    /**
     * Keys combine the path and the problem, so each pair warns only once. Once the set holds
     * 10,000 keys, no further warnings are logged.
     */
    private static final java.util.Set<String> WARNED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static BlueprintMeta.Read sidecar(Path sidecar) {
        BlueprintMeta.Read read;
        try { read = BlueprintMeta.read(sidecarBytes(sidecar)); }
        catch (IOException ex) { read = new BlueprintMeta.Read(null, ex instanceof LibraryException blocked ? blocked.reason : "io"); }
        catch (RuntimeException ex) { read = new BlueprintMeta.Read(null, "malformed"); }
        // The size check runs first, so {@code add} is never called on a full set.
        if (!read.readable() && WARNED.size() < MAX_ENTRIES
                && WARNED.add(sidecar + "|" + read.problem())) {
            NorlaVio.LOGGER.warn("Library sidecar {} is not used ({}); its file shows its plain name",
                    sidecar, read.problem());
        }
        // Drop any extra keys so the metadata holds only the known fields.
        if (read.readable() && !read.meta().extra().isEmpty()) {
            var m = read.meta();
            read = new BlueprintMeta.Read(new BlueprintMeta(m.name(), m.description(), m.icon(),
                    m.tags(), java.util.Map.of()), null);
        }
        return read;
    }

    /**
     * Reads up to one byte past the 16384-byte sidecar limit from a regular, non-link file,
     * so an oversized sidecar can be told apart from one that fits.
     */
    private static byte[] sidecarBytes(Path sidecar) throws IOException {
        if (Files.isSymbolicLink(sidecar) || !Files.isRegularFile(sidecar, LinkOption.NOFOLLOW_LINKS)) {
            throw new LibraryException("sidecar_blocked");
        }
        try (InputStream input = Files.newInputStream(sidecar, LinkOption.NOFOLLOW_LINKS)) {
            // A shorter file simply returns fewer bytes.
            return input.readNBytes(16385);
        }
    }

    /** The sidecar path for a supported, non-layout regular file inside the root. */
    private Path sidecarPath(Path relative) throws IOException {
        // These checks run before any filesystem access, so paths that are layouts or have
        // unsupported extensions never get a sidecar.
        if (relative.isAbsolute() || LayoutFiles.isLayout(relative) || !supported(relative)) {
            throw new LibraryException("sidecar_blocked");
        }
        Path file = confined(relative);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new LibraryException("sidecar_blocked");
        return file.resolveSibling(BlueprintMeta.sidecarName(file.getFileName().toString()));
    }

    public byte[] readSidecar(Path relative) throws IOException {
        Path sidecar = sidecarPath(relative);
        // Absent is a normal state; present-but-unreadable must throw.
        return Files.exists(sidecar, LinkOption.NOFOLLOW_LINKS) ? sidecarBytes(sidecar) : null;
    }

    public void writeSidecar(Path relative, byte[] bytes) throws IOException {
        // The same 16384-byte limit that {@code sidecarBytes} reads against.
        if (bytes.length > 16384) throw new LibraryException("sidecar_size");
        Path sidecar = sidecarPath(relative);
        if (Files.isSymbolicLink(sidecar) || Files.isDirectory(sidecar, LinkOption.NOFOLLOW_LINKS)) {
            throw new LibraryException("sidecar_blocked");
        }
        // The temporary file is created in the target's own folder, so the replacement stays
        // within one directory.
        Path temporary = Files.createTempFile(sidecar.getParent(), "meta", ".tmp");
        try {
            Files.write(temporary, bytes);
            AtomicFiles.replace(temporary, sidecar);
        } finally {
            // Removes the temporary file if it is still present, including when the write or the
            // replace throws.
            Files.deleteIfExists(temporary);
        }
    }

    /** Reads a compressed NBT file inside the instance root with the default limits. */
    public CompoundTag readTag(Path relative) throws IOException {
        return readTag(relative, ImportLimits.FILE_BYTES, ImportLimits.DECODED_BYTES);
    }

    /** @param decodedBytes decompression allowance for the NBT reader. */
    public CompoundTag readTag(Path relative, long fileBytes, long decodedBytes) throws IOException {
        Path path = confined(relative);
        // {@code fileBytes} bounds the compressed size on disk, while the accounter bounds the
        // decoded data.
        if (!Files.isRegularFile(path) || Files.size(path) > fileBytes) {
            throw new LibraryException("file_limit");
        }
        return NbtIo.readCompressed(path, NbtAccounter.create(decodedBytes));
    }

    /** SHA-256 hex digest of one confined blueprint of at most 64 MiB. */
    public String fingerprint(Path relative) throws IOException {
        Path path = confined(relative);
        // The size is checked before any bytes are hashed.
        if (Files.size(path) > ImportLimits.FILE_BYTES) throw new LibraryException("file_limit");
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(path)) {
                byte[] buffer = new byte[65536];
                // Streams in 64 KiB chunks, so the whole file is never held in memory.
                for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
            }
            // A 32-byte digest yields 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is an algorithm every Java platform must provide.
            throw new IllegalStateException(impossible);
        }
    }

    private static boolean supported(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // Parsed as (has extension and extension supported) or layout. "README", which has no dot,
        // is accepted only if it is a layout.
        return dot >= 0 && EXTENSIONS.contains(name.substring(dot + 1)) || LayoutFiles.isLayout(path);
    }

    /** A listing row. {@code meta} is the sidecar verdict; {@code size} is the file's bytes
     *  and {@code modified} its mtime in millis — both are zero for folders and layouts. */
    public record Entry(Path relativePath, String name, boolean directory,
                        BlueprintMeta.Read meta, long size, long modified) {
        /**
         * Folders are never layouts, whatever their name.
         */
        public boolean layout() { return !directory && LayoutFiles.isLayout(relativePath); }

        /**
         * Null when no sidecar exists. It is also null when a sidecar exists but was unreadable,
         * since that read carries no meta.
         */
        public BlueprintMeta details() { return meta == null ? null : meta.meta(); }

        /** The friendly name, else the plain one. */
        public String displayName() { var d = details(); return d == null ? name : d.displayName(name); }
    }

    /** A library failure identified by a reason key. */
    public static final class LibraryException extends IOException {
        public final String reason;

        public LibraryException(String reason) {
            super(reason);
            this.reason = reason;
        }
    }
}
