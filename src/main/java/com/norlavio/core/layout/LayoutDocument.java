package com.norlavio.core.layout;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;

/**
 * A layout: the pieces it uses and where each is placed. A placement may name a piece the document no longer
 * has; such a placement is not built, and {@code LayoutFiles} refuses to save the layout while it holds one.
 */
public record LayoutDocument(int schema, String name, List<Piece> pieces, List<Placement> placements) {
    /**
     * Only new, empty documents get this schema; other documents keep the one they were given.
     */
    private static final int SCHEMA = 2;

    public record Piece(String id, String path, String fingerprint, int blockW, int blockL, int blockH,
                        String importChoices) {
        public Piece resized(String fingerprint, int blockW, int blockL, int blockH) {
            // Only the measured fields change; id, path and import choices stay.
            return new Piece(id, path, fingerprint, blockW, blockL, blockH, importChoices);
        }
    }

    public LayoutDocument {
        // Copies make the document immutable; List.copyOf throws on null elements.
        pieces = List.copyOf(pieces);
        placements = List.copyOf(placements);
        var ids = new HashSet<String>();
        for (Piece piece : pieces) {
            // Ids must be unique, so piece(id) finds at most one.
            if (!ids.add(piece.id())) throw new IllegalArgumentException("duplicate piece " + piece.id());
        }
    }

    public static LayoutDocument empty(String name) {
        return new LayoutDocument(SCHEMA, name, List.of(), List.of());
    }

    public Optional<Piece> piece(String id) {
        return pieces.stream().filter(p -> p.id().equals(id)).findFirst();
    }

    /**
     * Each copy keeps the schema and runs the duplicate check again.
     */
    public LayoutDocument withName(String name) {
        return new LayoutDocument(schema, name, pieces, placements);
    }

    public LayoutDocument withPieces(List<Piece> pieces) {
        return new LayoutDocument(schema, name, pieces, placements);
    }

    public LayoutDocument withPlacements(List<Placement> placements) {
        return new LayoutDocument(schema, name, pieces, placements);
    }
}
