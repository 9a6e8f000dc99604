/*
 * Turns layout placements into composer pieces. Each placement's piece id is looked up both in the
 * document and in the loaded schematics, and a piece is emitted only when both exist. Its
 * transform first normalizes the schematic to its minimum corner and then applies the placement.
 * Ids missing from either source are collected in the result instead of failing the plan.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.core.layout.LayoutDocument;
import com.norlavio.core.layout.Placement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;

public final class LayoutPlan {
    public static final class_2338 ORIGIN = class_2338.field_10980;

    public record Result(List<LayoutComposer.Piece> pieces, Set<String> skipped) {}

    private LayoutPlan() {
    }

    public static Result plan(
            LayoutDocument document,
            List<Placement> placements,
            Map<String, SchematicData> loaded
    ) {
        ArrayList<LayoutComposer.Piece> out = new ArrayList<>();
        LinkedHashSet<String> skipped = new LinkedHashSet<>();
        int index = 0;
        // index advances only when a piece is emitted, so placements A, B (missing) and A yield
        // ids "A#0" and "A#1", and B lands in skipped.
        for (Placement placement : placements) {
            LayoutDocument.Piece piece = document.piece(placement.pieceId()).orElse(null);
            SchematicData data = loaded.get(placement.pieceId());
            if (piece == null || data == null) {
                skipped.add(placement.pieceId());
                continue;
            }
            GridBounds bounds = data.bounds();
            // Bounds are inclusive, so min x 2 and max x 5 give width 4.
            int width = bounds.max().x() - bounds.min().x() + 1;
            int length = bounds.max().z() - bounds.min().z() + 1;
            // Moves the piece so that its minimum corner sits at the local origin before placing it.
            PlacementTransform local = new PlacementTransform(
                    new GridPos(-bounds.min().x(), -bounds.min().y(), -bounds.min().z()),
                    0,
                    false,
                    false
            );
            out.add(new LayoutComposer.Piece(
                    piece.id() + "#" + index++,
                    data,
                    PlacementTransform.compose(placement.transform(width, length), local)
            ));
        }
        // skipped holds each missing id once, even when several placements name it.
        return new Result(List.copyOf(out), Set.copyOf(skipped));
    }
}
