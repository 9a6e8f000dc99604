/*
 * Saves and restores the per-schematic preview state as one compressed NBT compound. load returns
 * null when the file is absent. It throws IOException for anything that is not a regular non-link
 * file within the size limit, and for a bad schema, anchor, turns or opacity. write stores the
 * same keys, then replaces the target through a temporary file in the same folder. Substitutions
 * are kept in their own compound inside Options, next to what SurvivalCodec writes. The
 * fingerprint is only carried here; the caller compares it.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.AtomicFiles;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.survival.SurvivalCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

/**
 * The presentation state kept for one schematic: its pose, material choices, opacity, layer, edit mode and import
 * choices, valid for the source file whose fingerprint it names. Stored as one compressed NBT file.
 */
record PlacementPreferences(String fingerprint, PlacementTransform transform, MaterialOptions options, float opacity,
                            int layer, boolean editing, ImportChoices imports) {
    /**
     * Any other Schema value, including a missing key read as 0, is rejected.
     */
    private static final int SCHEMA = 1;
    /**
     * Used both for the file-size check and as the NbtAccounter bound on data read while decoding,
     * since compressed size alone does not bound the decoded size.
     */
    private static final long LIMIT = 4L * 1024 * 1024;

    static PlacementPreferences load(Path path) throws IOException {
        if (!Files.exists(path)) {
            return null;
        }
        // Links and non-regular files are refused before any read.
        if (!Files.isRegularFile(path) || Files.isSymbolicLink(path) || Files.size(path) > LIMIT) {
            throw new IOException("Invalid placement preferences file");
        }
        CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(LIMIT));
        if (root.getIntOr("Schema", 0) != SCHEMA) {
            throw new IOException("Unknown placement preferences schema");
        }
        int[] anchor = Nbt.ints(root, "Anchor");
        if (anchor.length != 3) {
            throw new IOException("Invalid placement anchor");
        }
        // Defaults to -1, so a missing key fails the 0 to 3 check.
        int turns = root.getIntOr("Turns", -1);
        if (turns < 0 || turns > 3) {
            throw new IOException("Invalid placement turns");
        }
        PlacementTransform transform = new PlacementTransform(new GridPos(anchor[0], anchor[1], anchor[2]), turns,
                root.getBooleanOr("MirrorX", false), root.getBooleanOr("MirrorZ", false));
        // The survival codec keeps everything but the substitutions, which are stored beside it.
        CompoundTag saved = root.getCompoundOrEmpty("Options");
        MaterialOptions options = SurvivalCodec.options(saved);
        HashMap<Identifier, Identifier> substitutions = new HashMap<>();
        CompoundTag replaced = saved.getCompoundOrEmpty("Substitutions");
        for (String key : replaced.keySet()) {
            substitutions.put(Identifier.parse(key), Identifier.parse(replaced.getStringOr(key, "")));
        }
        // Replaces the substitutions decoded by SurvivalCodec with those read from their own
        // compound, keeping its data choices.
        options = options.decisions(substitutions, options.dataChoices());
        float opacity = root.getFloatOr("Opacity", 0F);
        // Written as a negated range so NaN fails too, since every comparison with NaN is false; a
        // missing key defaults to 0 and fails.
        if (!(opacity >= 0.05F && opacity <= 1F)) {
            throw new IOException("Invalid placement opacity");
        }
        // A missing fingerprint becomes the empty string, and a missing layer becomes -1.
        return new PlacementPreferences(root.getStringOr("Fingerprint", ""), transform, options, opacity,
                root.getIntOr("Layer", -1), root.getBooleanOr("Editing", false), ImportChoices.read(root));
    }

    void write(Path path) throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("Schema", SCHEMA);
        root.putString("Fingerprint", fingerprint);
        GridPos anchor = transform.anchor();
        root.putIntArray("Anchor", new int[] {anchor.x(), anchor.y(), anchor.z()});
        root.putInt("Turns", transform.quarterTurns());
        root.putBoolean("MirrorX", transform.mirrorX());
        root.putBoolean("MirrorZ", transform.mirrorZ());
        CompoundTag saved = SurvivalCodec.options(options);
        CompoundTag replaced = new CompoundTag();
        options.substitutions().forEach((from, to) -> replaced.putString(from.toString(), to.toString()));
        saved.put("Substitutions", replaced);
        root.put("Options", saved);
        root.putFloat("Opacity", opacity);
        root.putInt("Layer", layer);
        root.putBoolean("Editing", editing);
        // Uses the compound that apply returns, not the one passed in.
        root = imports.apply(root);
        Files.createDirectories(path.getParent());
        // Created beside the target so the final replace stays within one folder.
        Path temp = Files.createTempFile(path.getParent(), "placement-", ".tmp");
        try {
            NbtIo.writeCompressed(root, temp);
            AtomicFiles.replace(temp, path);
        } finally {
            // If replace has moved the temporary file away, this finds nothing; if writing or
            // replacing failed, it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }
}
