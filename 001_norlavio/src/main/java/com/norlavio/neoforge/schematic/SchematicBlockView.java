/*
 * Presents a schematic's decoded cells as a block getter under a rotation and mirroring with no
 * origin offset. Each queried position has its turns and mirrors undone to reach source
 * coordinates, and is then looked up in SectionCells. A found state is transformed by
 * BlockTransforms once and cached per source state instance. Block entities come from a lookup the
 * caller installs through entityLookup, and until one is installed there are none. Height and
 * minimum Y come from the data bounds.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.class_1922;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3610;

/**
 * A world-shaped view of decoded source cells under a placement orientation. A negative layer shows the
 * entire structure; otherwise the view is sliced to one absolute Y level.
 */
public final class SchematicBlockView implements class_1922 {
    private final SectionCells cells;
    private final PlacementTransform orientation;
    private final int minY;
    private final int height;
    private final int layerY;
    private final boolean sliced;
    private final boolean copyContents;
    /**
     * Keys are compared by reference, so equal but distinct state instances are each transformed
     * and cached separately.
     */
    private final Map<class_2680, class_2680> states = new IdentityHashMap<>();
    /**
     * The default lookup returns null for every position.
     */
    private Function<class_2338, class_2586> entities = pos -> null;

    public SchematicBlockView(SchematicData data, PlacementTransform placement, int layer) {
        this(data, placement, layer, true);
    }

    public SchematicBlockView(SchematicData data, PlacementTransform placement, int layer, boolean copyContents) {
        this.copyContents = copyContents;
        // The cast requires that data.cells() is a SectionCells. Any other implementation fails
        // here with ClassCastException.
        cells = (SectionCells) data.cells();
        // Source-cell lookup enters in source coordinates, so the orientation has no origin offset.
        orientation = new PlacementTransform(
                new GridPos(0, 0, 0), placement.quarterTurns(), placement.mirrorX(), placement.mirrorZ()
        );
        minY = data.bounds().min().y();
        // Bounds are inclusive, so min Y 10 and max Y 14 give a height of 5.
        height = data.bounds().max().y() - minY + 1;
        // The layer is relative to the lowest row. For example, layer 2 with min Y 10 slices at
        // absolute Y 12.
        layerY = minY + layer;
        sliced = layer >= 0;
    }

    /** Maps a source position to its oriented position. */
    public class_2338 position(class_2338 original) {
        GridPos p = orientation.apply(new GridPos(original.method_10263(), original.method_10264(),
                original.method_10260()));
        return new class_2338(p.x(), p.y(), p.z());
    }

    /** Maps a source state to the exact placed form and caches by the source reference. */
    public class_2680 state(class_2680 original) {
        return states.computeIfAbsent(original, s -> BlockTransforms.apply(s, orientation, copyContents));
    }

    public void entityLookup(Function<class_2338, class_2586> lookup) {
        entities = Objects.requireNonNull(lookup);
    }

    /** Returns the source cell that occupies the position, or null when there is none. */
    public SchematicData.Cell sourceCell(class_2338 pos) {
        if (sliced && pos.method_10264() != layerY) {
            return null;
        }
        int x = pos.method_10263();
        int z = pos.method_10260();
        // Each quarter turn maps (x, z) to (z, -x), so one turn takes (3, 5) to (5, -3). Mirrors
        // are applied after all turns. This mapping is repeated in method_8320, and the two must
        // stay in step.
        for (int i = 0; i < orientation.quarterTurns(); i++) {
            int old = x;
            x = z;
            z = -old;
        }
        if (orientation.mirrorX()) {
            x = -x;
        }
        if (orientation.mirrorZ()) {
            z = -z;
        }
        // A negative index marks a position with no cell.
        int index = cells.indexAt(new class_2338(x, pos.method_10264(), z));
        return index < 0 ? null : cells.get(index);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        if (sliced && pos.method_10264() != layerY) {
            // Rows outside the slice, and positions with no stored state, read as the default
            // state of class_2246.field_10124.
            return class_2246.field_10124.method_9564();
        }
        int x = pos.method_10263();
        int z = pos.method_10260();
        for (int i = 0; i < orientation.quarterTurns(); i++) {
            int old = x;
            x = z;
            z = -old;
        }
        if (orientation.mirrorX()) {
            x = -x;
        }
        if (orientation.mirrorZ()) {
            z = -z;
        }
        class_2680 original = cells.stateAt(new class_2338(x, pos.method_10264(), z));
        return original == null ? class_2246.field_10124.method_9564() : state(original);
    }

    public boolean visible(class_2338 pos, class_2350 face) {
        // The neighbour is read through this same view, so in a sliced view any neighbour on
        // another row reads as the empty state.
        return class_2248.method_9607(method_8320(pos), method_8320(pos.method_10093(face)), face);
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        // The fluid is derived from the oriented, transformed state, not the source state.
        return method_8320(pos).method_26227();
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return entities.apply(pos);
    }

    @Override
    public int method_31605() {
        return height;
    }

    @Override
    public int method_31607() {
        return minY;
    }
}
