/*
 * Turns document placements into LayoutComposer pieces in placement order. A placement whose piece
 * id has no document piece or no loaded data is skipped, and its id is recorded once. Each piece's
 * transform combines the placement's own transform, built from the data's width and length, with a
 * local shift that moves the data's minimum bound to 0,0,0.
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

import net.minecraft.core.BlockPos;

/** Expands document placements into placed pieces; placements without a document piece or loaded data are reported as skipped. */
public final class LayoutPlan {
    public static final BlockPos ORIGIN = BlockPos.ZERO;
    private LayoutPlan() {}
    public record Result(List<LayoutComposer.Piece> pieces, Set<String> skipped) {}

    public static Result plan(LayoutDocument document, List<Placement> placements, Map<String, SchematicData> loaded) {
        ArrayList<LayoutComposer.Piece> out = new ArrayList<>();
        LinkedHashSet<String> skipped = new LinkedHashSet<>();
        int index = 0;
        for (Placement placement : placements) {
            LayoutDocument.Piece piece = document.piece(placement.pieceId()).orElse(null);
            SchematicData data = loaded.get(placement.pieceId());
            if (piece == null || data == null) { skipped.add(placement.pieceId()); continue; }
            GridBounds b = data.bounds();
            // Inclusive extents: min x 2 and max x 5 give width 4; length runs along z.
            int w = b.max().x() - b.min().x() + 1;
            int l = b.max().z() - b.min().z() + 1;
            PlacementTransform local = new PlacementTransform(new GridPos(-b.min().x(), -b.min().y(), -b.min().z()), 0, false, false);
            // The suffix is a running count of accepted placements only, so placing one piece
            // twice gives distinct ids such as "tower#0" and "tower#1".
            out.add(new LayoutComposer.Piece(piece.id() + "#" + index++, data, PlacementTransform.compose(placement.transform(w, l), local)));
        }
        // Both results are returned as unmodifiable copies.
        return new Result(List.copyOf(out), Set.copyOf(skipped));
    }
}
