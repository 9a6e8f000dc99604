/*
 * Reads a schematic from the repository and turns it into a Loaded result holding the parsed data,
 * a copy with saved substitutions applied, and the import choices used. The content fingerprint is
 * taken before and after reading the tag so that a file edited mid-read is rejected. Saved
 * placement preferences are used only when their fingerprint matches the file; a mismatch discards
 * them and sets the changed flag. An import failure is returned inside the record rather than
 * thrown.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.ImportException;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicReaders;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

public final class SchematicLoad {
    private SchematicLoad() {
    }

    /**
     * Either original and rendered are both set and problem is null, or both are null and problem
     * holds the import failure.
     */
    public record Loaded(SchematicData original, SchematicData rendered, Path path, String hash,
                         PlacementPreferences saved, boolean changed, ImportChoices choices,
                         ImportException problem) {
    }

    public static Loaded read(SchematicRepository repository, Path relative, ImportChoices requested,
                              Path preferencePath) throws IOException {
        String hash = repository.fingerprint(relative);
        CompoundTag root = repository.readTag(relative);
        // The file must not have changed while it was being read.
        if (!hash.equals(repository.fingerprint(relative))) {
            throw new SchematicRepository.LibraryException("file_changed");
        }
        // These stay null, false and the given path when no preference path is passed.
        PlacementPreferences saved = null;
        boolean changed = false;
        Path safePath = preferencePath;
        if (preferencePath != null) {
            try {
                saved = PlacementPreferences.load(preferencePath);
                // Preferences saved against another version of the file are dropped, so neither
                // their import choices nor their substitutions are applied.
                if (saved != null && !saved.fingerprint().equals(hash)) {
                    saved = null;
                    changed = true;
                }
            } catch (Exception invalid) {
                // An unreadable preference file nulls the returned path while saved stays null, so
                // the caller gets no path to that file.
                safePath = null;
                NorlaVio.LOGGER.warn("Placement preferences retained for inspection", invalid);
            }
        }
        // Choices come from the caller first, then from matching saved preferences, and last from
        // the schematic tag itself.
        ImportChoices choices = requested != null ? requested : saved != null ? saved.imports() : ImportChoices.read(root);
        SchematicData data;
        try {
            data = SchematicReaders.read(choices.apply(root));
        } catch (ImportException ex) {
            // The hash, the preference state and the chosen choices are still returned so the
            // caller can report the failure and pick other choices.
            return new Loaded(null, null, safePath, hash, saved, changed, choices, ex);
        }
        // Without saved preferences rendered is the same object as original.
        SchematicData rendered = saved == null ? data : Substitutions.apply(data, saved.options());
        return new Loaded(data, rendered, safePath, hash, saved, changed, choices, null);
    }
}
