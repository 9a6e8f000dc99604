/*
 * Gives access to schematic files under a schematics folder that the constructor creates. Every
 * method that takes a path passes it through confined first. That check rejects absolute paths,
 * and paths whose real location, after resolving symbolic links, lies outside the folder. Listing
 * returns sorted entries of supported files and folders. Reading and hashing refuse files over 64
 * MiB.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.platform.NbtBudget;
import com.norlavio.platform.NbtFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2487;

/**
 * Schematic files beneath {@code game/schematics}; every path handed in is confined to that folder.
 */
public final class SchematicRepository {

	private final Path root;

	public SchematicRepository(Path gameDirectory) throws IOException {
		// Stored as a real path so the startsWith check in confined compares real paths with real
		// paths.
		this.root = Files.createDirectories(gameDirectory.resolve("schematics")).toRealPath();
	}

	public Path root() {
		return root;
	}

	public Path confined(Path relative) throws IOException {
		if (relative.isAbsolute()) throw new IOException("Absolute schematic paths are not accepted");
		// toRealPath follows links and throws for missing paths, so a link pointing out of the
		// folder fails the check below. Path.startsWith compares whole name parts, so a sibling
		// folder such as schematics2 does not match.
		Path resolved = root.resolve(relative).normalize().toRealPath();
		if (!resolved.startsWith(root)) throw new IOException("Schematic path escapes its instance folder");
		return resolved;
	}

	public List<Entry> list(Path folder) throws IOException {
		Path directory = confined(folder);
		try (var stream = Files.list(directory)) {
			// Symbolic links are skipped. Fetching one entry more than the limit detects an
			// oversized folder without collecting every entry.
			List<Path> paths = stream
					.filter(path -> !Files.isSymbolicLink(path))
					.filter(path -> Files.isDirectory(path) || supported(path))
					.limit(MAX_ENTRIES + 1L)
					.toList();
			if (paths.size() > MAX_ENTRIES) throw new LibraryException("folder_limit");
			// Folders sort first because false orders before true, then names sort
			// case-insensitively.
			return paths.stream().sorted(Comparator
					.comparing((Path path) -> !Files.isDirectory(path))
					.thenComparing(path -> path.getFileName().toString().toLowerCase(java.util.Locale.ROOT)))
					.map(path -> new Entry(root.relativize(path), path.getFileName().toString(), Files.isDirectory(path)))
					.toList();
		}
	}

	/** Maximum direct entries returned for one folder so a crafted directory cannot exhaust memory. */
	public static final int MAX_ENTRIES = 10_000;

	public static final class LibraryException extends IOException {
		public final String reason;

		public LibraryException(String reason) {
			super(reason);
			this.reason = reason;
		}
	}

	public class_2487 readTag(Path file) throws IOException {
		Path resolved = confined(file);
		// Files above 64 MiB are rejected; decompressed data is limited to 512 MiB.
		if (!Files.isRegularFile(resolved) || Files.size(resolved) > 67_108_864L) {
			throw new LibraryException("file_limit");
		}
		return NbtFiles.readCompressed(resolved, NbtBudget.create(536_870_912L));
	}

	public String fingerprint(Path file) throws IOException {
		Path resolved = confined(file);
		if (Files.size(resolved) > 67_108_864L) throw new LibraryException("file_limit");
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Hashes in 64 KiB chunks and returns lowercase hex.
			try (var input = Files.newInputStream(resolved)) {
				byte[] buffer = new byte[65_536];
				int read;
				while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException neverDuringSupportedJava) {
			throw new IllegalStateException(neverDuringSupportedJava);
		}
	}

	private static final Set<String> EXTENSIONS = Set.of("nbt", "schem", "schematic", "litematic");

	private static boolean supported(Path path) {
		String name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
		int dot = name.lastIndexOf('.');
		// && binds before ||, so a supported extension or a layout file is enough. For example,
		// Castle.SCHEM matches through schem, and a name without a dot depends on the layout check
		// alone.
		return dot >= 0 && EXTENSIONS.contains(name.substring(dot + 1)) || LayoutFiles.isLayout(path);
	}

	public record Entry(Path relativePath, String name, boolean directory) {
		/**
		 * Always false for directories.
		 */
		public boolean layout() { return !directory && LayoutFiles.isLayout(relativePath); }
	}
}
