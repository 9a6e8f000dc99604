package com.norlavio.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Chooses which meshes may be kept within a byte budget. */
public final class MeshAdmission {
    private MeshAdmission() {}

    /** A mesh that wants in; {@code bytes} is -1 while its size is not measured yet. */
    public record Candidate(Object item, long bytes) {}

    /**
     * Candidates come nearest first. The first that does not fit ends the choice, so a farther mesh never takes
     * the room of a nearer one.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> select(List<Candidate> candidates, long budgetBytes) {
        Set<T> selected = new LinkedHashSet<>();
        long used = 0L;
        for (Candidate candidate : candidates) {
            // An unmeasured mesh costs nothing yet and is admitted while any budget remains.
            if (candidate.bytes() < 0) {
                if (used >= budgetBytes) break;
            } else {
                // Stopping rather than skipping keeps nearer meshes first: budget 100 with sizes
                // 60, 50, 10 keeps only the 60.
                if (used + candidate.bytes() > budgetBytes) break;
                used += candidate.bytes();
            }
            // The unchecked cast relies on every item being of the caller's type T.
            selected.add((T) candidate.item());
        }
        return selected;
    }
}
