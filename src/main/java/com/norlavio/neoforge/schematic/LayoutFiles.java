/*
 * Reads, validates and writes layout documents stored as JSON files ending in .sslayout.json
 * inside a schematic repository. read and write resolve paths through the repository, refuse
 * symlinks and directories, and cap files at MAX_BYTES (8 MiB). write encodes the document first,
 * then writes it to a temporary file beside the target, which AtomicFiles.replace moves into
 * place. parse accepts only schema 2, caps piece and placement counts, and turns other bad input
 * into a LayoutFileException. json is its inverse, storing placements as six-integer arrays that
 * refer to pieces by index.
 */
package com.norlavio.neoforge.schematic;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlavio.core.AtomicFiles;
import com.norlavio.core.layout.LayoutDocument;
import com.norlavio.core.layout.Orientation;
import com.norlavio.core.layout.Placement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** Validated `.sslayout.json` storage in a project schematic directory. */
public final class LayoutFiles {
    public static final String EXTENSION = ".sslayout.json";
    public static final int MAX_BYTES = 8 * 1024 * 1024;

    private LayoutFiles() {}
    /**
     * reason is the short code also used as the message, such as "layout_file" or "layout_size".
     */
    public static final class LayoutFileException extends IOException { public final String reason; public LayoutFileException(String reason, Throwable cause) { super(reason, cause); this.reason = reason; } public LayoutFileException(String reason) { this(reason, null); } }

    /**
     * The match ignores case, so "Base.SSLAYOUT.JSON" counts as a layout.
     */
    public static boolean isLayout(Path path) { return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION); }

    public static LayoutDocument read(SchematicRepository repository, Path relative) throws IOException {
        Path path = repository.confined(relative);
        // Only regular layout files within the size limit are read; symlinks are not followed.
        if (!isLayout(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > MAX_BYTES) throw new LayoutFileException("layout_file");
        // Decoded as UTF-8, the same charset write uses.
        return parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    public static void write(SchematicRepository repository, Path relative, LayoutDocument document) throws IOException {
        // Checked before any disk access: the path must be relative and carry the layout
        // extension.
        if (!isLayout(relative) || relative.isAbsolute()) throw new LayoutFileException("layout_file");
        // Resolve the parent directory through the repository so it stays inside the project.
        Path parent = relative.getParent() == null ? repository.root() : repository.confined(relative.getParent());
        Path target = parent.resolve(relative.getFileName().toString());
        // Refuses to replace a symlink or a directory at the target.
        if (Files.isSymbolicLink(target) || Files.isDirectory(target)) throw new LayoutFileException("layout_file");
        byte[] bytes = new GsonBuilder().disableHtmlEscaping().create().toJson(json(document)).getBytes(StandardCharsets.UTF_8);
        // The encoded size uses the same bound that read applies, so any file written here passes
        // read's size check.
        if (bytes.length > MAX_BYTES) throw new LayoutFileException("layout_size");
        // Created in the target's own directory, the directory that AtomicFiles.replace moves it
        // from.
        Path temporary = Files.createTempFile(parent, "layout", ".tmp");
        try {
            Files.write(temporary, bytes);
            AtomicFiles.replace(temporary, target);
        } finally {
            // Removes the temporary file if it is still there, for example when writing or
            // replacing threw.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * The schema must be exactly 2: higher gives layout_future, lower gives layout_old. A missing
     * or non-array "pieces" or "placements" ends as layout_malformed through the RuntimeException
     * handler.
     */
    public static LayoutDocument parse(String text) throws LayoutFileException {
        try {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            int schema = integer(root, "schema");
            if (schema > 2) throw new LayoutFileException("layout_future");
            if (schema < 2) throw new LayoutFileException("layout_old");
            ArrayList<LayoutDocument.Piece> pieces = new ArrayList<>();
            JsonArray rawPieces = root.getAsJsonArray("pieces");
            // At most 256 pieces and 65,536 placements; more gives layout_size.
            if (rawPieces.size() > 256) throw new LayoutFileException("layout_size");
            for (JsonElement raw : rawPieces) pieces.add(piece(raw.getAsJsonObject()));
            ArrayList<Placement> placements = new ArrayList<>();
            JsonArray rawPlacements = root.getAsJsonArray("placements");
            if (rawPlacements.size() > 65_536) throw new LayoutFileException("layout_size");
            for (JsonElement raw : rawPlacements) {
                JsonArray n = raw.getAsJsonArray();
                // Each placement is [pieceIndex, quarterTurns 0–3, mirror 0 or 1, x, y, z]; [1, 2,
                // 0, 10, 64, -5] puts the second piece at (10, 64, -5), turned twice and not
                // mirrored.
                if (n.size() != 6) throw new IllegalArgumentException("placement");
                int index = whole(n.get(0));
                int turns = whole(n.get(1));
                int mirror = whole(n.get(2));
                // (mirror & ~1) != 0 rejects every value except 0 and 1.
                if (index < 0 || index >= pieces.size() || turns < 0 || turns > 3 || (mirror & ~1) != 0) throw new IllegalArgumentException("placement");
                placements.add(new Placement(pieces.get(index).id(), new Orientation(turns, mirror == 1), whole(n.get(3)), whole(n.get(4)), whole(n.get(5))));
            }
            return new LayoutDocument(schema, string(root, "name"), pieces, placements);
        } catch (LayoutFileException exception) { throw exception; }
        catch (RuntimeException malformed) { throw new LayoutFileException("layout_malformed", malformed); }
    }

    /**
     * "size" must hold exactly three integers in the order json writes them (width, length,
     * height); a missing "importChoices" becomes "".
     */
    private static LayoutDocument.Piece piece(JsonObject n) {
        int[] size = ints(n, "size", 3);
        return new LayoutDocument.Piece(string(n, "id"), string(n, "path"), string(n, "fingerprint"), size[0], size[1], size[2], n.has("importChoices") ? string(n, "importChoices") : "");
    }

    static JsonObject json(LayoutDocument d) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", d.schema());
        root.addProperty("name", d.name());
        JsonArray pieces = new JsonArray();
        for (LayoutDocument.Piece p : d.pieces()) {
            JsonObject n = new JsonObject();
            n.addProperty("id", p.id());
            n.addProperty("path", p.path());
            n.addProperty("fingerprint", p.fingerprint());
            n.add("size", array(p.blockW(), p.blockL(), p.blockH()));
            // An empty importChoices is left out, which piece() reads back as "".
            if (!p.importChoices().isEmpty()) n.addProperty("importChoices", p.importChoices());
            pieces.add(n);
        }
        root.add("pieces", pieces);
        // Placements refer to their piece by its index in the piece array.
        HashMap<String, Integer> index = new HashMap<>();
        for (int i = 0; i < d.pieces().size(); i++) index.put(d.pieces().get(i).id(), i);
        JsonArray placements = new JsonArray();
        for (Placement p : d.placements()) {
            Integer at = index.get(p.pieceId());
            // A placement naming a piece not in the document cannot be indexed and is rejected.
            if (at == null) throw new IllegalArgumentException("placement of unknown piece " + p.pieceId());
            placements.add(array(at, p.orientation().quarterTurns(), p.orientation().mirror() ? 1 : 0, p.x(), p.y(), p.z()));
        }
        root.add("placements", placements);
        return root;
    }

    private static JsonArray array(int... values) { JsonArray a = new JsonArray(); for (int v : values) a.add(v); return a; }
    /**
     * Accepts only JSON numbers with an exact int value; 1.5, 3e9 and the string "3" are all
     * rejected, and parse reports them as layout_malformed.
     */
    private static int whole(JsonElement e) { if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("number"); return e.getAsBigDecimal().intValueExact(); }
    private static int integer(JsonObject n, String key) { JsonElement e = n.get(key); if (e == null) throw new IllegalArgumentException(key); return whole(e); }
    /**
     * Only JSON strings pass; a number or null under the key is rejected.
     */
    private static String string(JsonObject n, String key) { JsonElement e = n.get(key); if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw new IllegalArgumentException(key); return e.getAsString(); }
    private static int[] ints(JsonObject n, String key, int count) { JsonArray a = n.getAsJsonArray(key); if (a == null || a.size() != count) throw new IllegalArgumentException(key); int[] out = new int[count]; for (int i = 0; i < count; i++) out[i] = whole(a.get(i)); return out; }
}
