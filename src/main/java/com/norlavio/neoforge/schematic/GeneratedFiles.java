/*
 * Maps layout names to per-layout folders under "generated" and writes latest.schem there.
 * `folderName` sanitizes the name and adds a hash suffix whenever sanitizing changed it, or when
 * the name already ends like a suffix. This keeps unsuffixed and suffixed folder names apart.
 * `writeLatest` resolves folders through `inside` and refuses to overwrite a file it cannot
 * confirm is a generated schematic for the same layout. It then swaps new bytes in through a
 * temporary file.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.AtomicFiles;
import com.norlavio.neoforge.Nbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Derives writable generated paths without letting a layout alias another by sanitization. */
public final class GeneratedFiles {
    public static final String FOLDER = "generated";
    public static final String LATEST = "latest.schem";
    private static final Set<String> RESERVED = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");
    private static final java.util.regex.Pattern SUFFIXED =
            java.util.regex.Pattern.compile(".*-[0-9a-f]{16}");

    private GeneratedFiles() {}

    /**
     * Characters other than letters, digits, '-', '_' and space become '_'. The result is cut to
     * 48 characters, a blank result becomes "layout", and reserved device names get a '_' prefix.
     * For example, "My/Base" becomes "My_Base" and "nul" becomes "_nul".
     */
    public static String sanitize(String name) {
        StringBuilder out = new StringBuilder();
        for (char ch : name.strip().toCharArray()) {
            out.append(Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == ' ' ? ch : '_');
        }
        String clean = out.toString().strip();
        while (clean.endsWith(".")) clean = clean.substring(0, clean.length() - 1);
        if (clean.length() > 48) clean = clean.substring(0, 48).strip();
        if (clean.isEmpty()) clean = "layout";
        if (RESERVED.contains(clean.toLowerCase(Locale.ROOT))) clean = "_" + clean;
        return clean;
    }

    /**
     * For example, "Base" stays "Base", while "My/Base" becomes "My_Base-" plus 16 hex digits.
     * Those digits come from the SHA-256 of the original, unsanitized name, so different raw names
     * that sanitize alike still differ.
     */
    public static String folderName(String layout) {
        String clean = sanitize(layout);
        // A clean name that already looks like a suffixed folder name gets a suffix as well.
        if (clean.equals(layout) && !SUFFIXED.matcher(layout).matches()) return clean;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(layout.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(clean).append('-');
            // The first 8 digest bytes give exactly the 16 hex digits that SUFFIXED matches.
            for (int i = 0; i < 8; i++) hex.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Builds the relative path only; it neither creates nor checks anything on disk.
     */
    public static Path latest(String layout) {
        return Path.of(FOLDER, folderName(layout), LATEST);
    }

    public static Path writeLatest(SchematicRepository repository, String layout, byte[] compressed)
            throws IOException {
        Path folder = folder(repository, layout);
        Path target = folder.resolve(LATEST);
        // An existing target must be a regular file, not a link, and must read as a schematic
        // marked as generated. A recorded generator name must equal this layout; a schematic
        // without a Name passes.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new SchematicRepository.LibraryException("generated_foreign");
            }
            Path relative = repository.root().relativize(target);
            boolean ours = false;
            net.minecraft.nbt.CompoundTag schematic = null;
            try {
                schematic = repository.readTag(relative).getCompoundOrEmpty("Schematic");
                ours = LayoutSchematicWriter.generated(schematic);
            } catch (IOException | RuntimeException unreadable) { /* Not ours even if it has this name. */ }
            if (!ours) throw new SchematicRepository.LibraryException("generated_foreign");
            net.minecraft.nbt.CompoundTag generator = schematic
                    .getCompoundOrEmpty("Metadata").getCompoundOrEmpty("NorlaVio")
                    .getCompoundOrEmpty("Generator");
            if (Nbt.has(generator, "Name", Tag.TAG_STRING)
                    && !generator.getStringOr("Name", "").equals(layout)) {
                throw new SchematicRepository.LibraryException("generated_other_layout");
            }
        }
        // The temporary file sits in the target folder. After a successful replace the cleanup
        // finds nothing to delete; after a failure it removes the partial file.
        Path temporary = Files.createTempFile(folder, "latest", ".tmp");
        try {
            Files.write(temporary, compressed);
            AtomicFiles.replace(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
        // Returned relative to the repository root, the same form `readTag` takes above.
        return repository.root().relativize(target);
    }

    private static Path folder(SchematicRepository repository, String layout) throws IOException {
        Path generated = inside(repository, repository.root().resolve(FOLDER));
        return inside(repository, generated.resolve(folderName(layout)));
    }

    /**
     * Rejects a symlink, creates a missing directory, then checks the real path. The real path
     * must lie under the repository root and be a directory, and it is what callers build on.
     */
    private static Path inside(SchematicRepository repository, Path path) throws IOException {
        if (Files.isSymbolicLink(path)) throw new SchematicRepository.LibraryException("generated_foreign");
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.createDirectory(path);
            } catch (java.nio.file.FileAlreadyExistsException ignored) {
                // The entry appeared meanwhile; the path inspection below decides whether it is safe.
            }
        }
        Path real = path.toRealPath();
        if (!real.startsWith(repository.root()) || !Files.isDirectory(real)) {
            throw new SchematicRepository.LibraryException("generated_foreign");
        }
        return real;
    }
}
