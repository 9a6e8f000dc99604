/*
 * Writes automatically generated schematics to generated/<folder>/latest.schem under a repository
 * root. sanitize makes a layout name portable. folderName appends a hash suffix whenever
 * sanitizing changed the name or the name already looks suffixed, so distinct layouts do not share
 * a folder. writeLatest resolves and creates the folders through inside, refuses to overwrite a
 * file that is not a generated schematic for this layout, then swaps in the bytes through a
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

import net.minecraft.class_2487;

/**
 * Per-layout automatic schematic output isolated from the player library.
 */
public final class GeneratedFiles {
  public static final String FOLDER = "generated";
  public static final String LATEST = "latest.schem";
  /**
   * Compared case-insensitively after sanitizing and prefixed with an underscore, e.g. "CON"
   * becomes "_CON".
   */
  private static final Set<String> RESERVED = Set.of(
      "con", "prn", "aux", "nul",
      "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
      "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");
  /**
   * Matches names ending in a dash and 16 lowercase hex digits, the shape folderName appends, so
   * such names are always hashed.
   */
  private static final Pattern SUFFIXED = Pattern.compile(".*-[0-9a-f]{16}");

  private GeneratedFiles() { }

  public static String sanitize(String name) {
    StringBuilder portable = new StringBuilder();
    for (char c : name.strip().toCharArray())
      // Unicode letters are allowed. Slashes, dots and separators are replaced here.
      portable.append(Character.isLetterOrDigit(c) || c == '-'
          || c == '_' || c == ' ' ? c : '_');

    // For example, "  my.build  " becomes "my_build"; the result is cut to 48 characters and
    // stripped, and an empty result becomes "layout".
    String safe = portable.toString().strip();
    while (safe.endsWith(".")) safe = safe.substring(0, safe.length() - 1);
    if (safe.length() > 48) safe = safe.substring(0, 48).strip();
    if (safe.isEmpty()) safe = "layout";
    if (RESERVED.contains(safe.toLowerCase(Locale.ROOT))) safe = "_" + safe;
    return safe;
  }

  public static String folderName(String layout) {
    String safe = sanitize(layout);
    // "Castle" returns unchanged, while "My/Castle" becomes "My_Castle-" plus the first 8 SHA-256
    // bytes of the original name as 16 hex digits.
    if (safe.equals(layout) && !SUFFIXED.matcher(layout).matches()) return safe;
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(layout.getBytes(StandardCharsets.UTF_8));
      StringBuilder suffix = new StringBuilder(safe).append('-');
      for (int i = 0; i < 8; i++) suffix.append(String.format(Locale.ROOT, "%02x",
          digest[i] & 255));
      return suffix.toString();
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  public static Path latest(String layout) {
    // Builds the relative path only, without touching the filesystem.
    return Path.of(FOLDER, folderName(layout), LATEST);
  }

  public static Path writeLatest(SchematicRepository repository, String layout,
      byte[] compressed) throws IOException {
    Path folder = folder(repository, layout);
    Path target = folder.resolve(LATEST);
    // An existing target must be a regular file that parses as a generated schematic; any read or
    // parse failure counts as foreign.
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
        throw new SchematicRepository.LibraryException("generated_foreign");
      }
      Path relative = repository.root().relativize(target);
      boolean owned;
      class_2487 parsed = null;
      try {
        parsed = repository.readTag(relative).method_68568("Schematic");
        owned = LayoutSchematicWriter.generated(parsed);
      } catch (IOException | RuntimeException foreign) {
        owned = false;
      }
      if (!owned) throw new SchematicRepository.LibraryException("generated_foreign");
      // A generator name, when present, must match this layout.
      class_2487 writerMetadata = parsed.method_68568("Metadata")
          .method_68568("NorlaVio").method_68568("Generator");
      // The name is only checked when stored as a string (type 8), so a schematic with no name is
      // accepted.
      if (Nbt.has(writerMetadata, "Name", 8)
          && !writerMetadata.method_68564("Name", "").equals(layout))
        throw new SchematicRepository.LibraryException("generated_other_layout");
    }

    // Keep the already-produced bytes beside the target, then replace
    // atomically so an interrupted export does not expose a half-written file.
    Path temporary = Files.createTempFile(folder, "latest", ".tmp");
    try {
      Files.write(temporary, compressed);
      AtomicFiles.replace(temporary, target);
    } finally {
      // Removes the temporary file if it is still there, including after a failed write.
      Files.deleteIfExists(temporary);
    }
    return repository.root().relativize(target);
  }

  private static Path folder(SchematicRepository repository, String layout)
      throws IOException {
    Path generated = inside(repository, repository.root().resolve(FOLDER));
    return inside(repository, generated.resolve(folderName(layout)));
  }

  private static Path inside(SchematicRepository repository, Path path)
      throws IOException {
    // A link is refused before any directory is created or resolved.
    if (Files.isSymbolicLink(path)) {
      throw new SchematicRepository.LibraryException("generated_foreign");
    }
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
      try {
        Files.createDirectory(path);
      } catch (FileAlreadyExistsException raced) {
        // Another export created the directory first.
      }
    }
    Path real = path.toRealPath();
    // Containment is checked after link resolution, not by comparing spellings.
    if (!real.startsWith(repository.root()) || !Files.isDirectory(real)) {
      throw new SchematicRepository.LibraryException("generated_foreign");
    }
    return real;
  }
}
