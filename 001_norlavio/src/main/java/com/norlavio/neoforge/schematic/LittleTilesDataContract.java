/*
 * Bridges to the optional LittleTiles classes through reflection, so tile block data can be
 * checked, transformed and compared without a compile-time dependency. Api.find runs once when the
 * class loads. If it yields null, handles is false, so select returns null, material returns
 * class_1799.field_8037 and comparable returns its input. Data reaches the library through
 * portable, which validates the stored geometry and drops the leading element of each box array.
 * select restores that element with convertBoxes after the library transforms the group. Failures
 * are wrapped as data_adapter errors, except in comparable, which falls back to its input.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Integrations;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.NorlaVio;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2680;

public final class LittleTilesDataContract {
    /**
     * Null when the classes are absent or could not be bound; each public entry point goes through
     * handles first.
     */
    private static final Api API = Api.find();
    /**
     * The only top-level keys select accepts; any other key makes it fail.
     */
    private static final Set<String> KEYS = Set.of("id", "x", "y", "z", "grid", "content", "up", "down", "north", "south", "east", "west");

    private LittleTilesDataContract() {
    }

    public static boolean handles(class_2680 state) {
        // The state must satisfy method_31709, and the object SavedBlockData.fresh returns for it
        // must be an instance of the bound entity class.
        return API != null && state.method_31709() && API.entity.isInstance(SavedBlockData.fresh(state, class_2338.field_10980));
    }

    /// Returns the transformed, normalized payload, or null when the state is not a LittleTiles block.
    static class_2487 select(class_2680 state, class_2487 source, PlacementTransform transform) {
        if (!handles(state)) return null;
        try {
            if (!KEYS.containsAll(source.method_10541())) throw new IllegalArgumentException("data_adapter");
            class_2487 portable = portable(source);
            Object group = API.load.invoke(null, portable);
            // The box count is taken from the source before loading and compared after loading and
            // again after transforming, so any change in the number of boxes is rejected.
            int expectedBoxes = countBoxes(source.method_68568("content").method_68568("tiles"));
            if (((Number)API.boxCount.invoke(group)).intValue() != expectedBoxes) throw new IllegalArgumentException("data_invalid");
            int grid = API.count.getInt(API.grid.invoke(null, source));
            // The images of the three unit axes become the matrix columns, laid out row by row:
            // the identity transform gives {1,0,0, 0,1,0, 0,0,1}.
            GridPos x = transform.applyDirection(new GridPos(1, 0, 0));
            GridPos y = transform.applyDirection(new GridPos(0, 1, 0));
            GridPos z = transform.applyDirection(new GridPos(0, 0, 1));
            Object matrix = API.matrix.newInstance((Object)new int[]{x.x(), y.x(), z.x(), x.y(), y.y(), z.y(), x.z(), y.z(), z.z()});
            API.transform.invoke(group, matrix, API.center.newInstance(grid, grid, grid));
            if (((Number)API.boxCount.invoke(group)).intValue() != expectedBoxes) throw new IllegalArgumentException("data_invalid");

            class_2487 saved = (class_2487)API.save.invoke(null, group), result = new class_2487();
            // The result is rebuilt with only id, grid and content, so the up to west keys from
            // the source are not carried over.
            result.method_10582("id", source.method_68564("id", ""));
            if (saved.method_10545("grid")) result.method_10566("grid", saved.method_10580("grid").method_10707());
            class_2487 content = new class_2487();
            class_2487 geometry = saved.method_68568(API.tileKey).method_10553();
            // Box arrays from the library regain their leading element, and children is always
            // written as an empty list, matching what portable accepts.
            convertBoxes(geometry, true);
            content.method_10566("tiles", geometry);
            content.method_10566("children", new class_2499());
            result.method_10566("content", content);
            return result;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Any error, including the data_invalid checks above, surfaces as data_adapter with
            // the original as its cause.
            throw new IllegalArgumentException("data_adapter", ex);
        }
    }

    public static class_1799 material(SchematicData.Cell cell) {
        if (!handles(cell.state())) return class_1799.field_8037;
        try {
            return (class_1799)API.item.invoke(null, API.load.invoke(null, portable(cell.data())));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IllegalArgumentException("data_adapter", ex);
        }
    }

    /**
     * Builds a form of the data for equality checks: side keys and grid are removed, and content
     * is replaced by the library's saved form after convertToSmallest. Null input, an unhandled
     * state or any failure returns source as given.
     */
    static class_2487 comparable(class_2680 state, class_2487 source) {
        if (source == null || !handles(state)) return source;
        try {
            class_2487 result = source.method_10553();
            for (String key : List.of("up", "down", "north", "south", "east", "west", "grid")) result.method_10551(key);
            Object group = API.load.invoke(null, portable(source));
            API.minimize.invoke(group);
            result.method_10566("content", (class_2487)API.save.invoke(null, group));
            return result;
        } catch (ReflectiveOperationException | RuntimeException unsupported) {
            return source;
        }
    }

    /**
     * Validates the stored geometry and converts it to the library's layout. content may hold only
     * tiles and an empty children list; grid, when present, must be an int (type 3) and is copied
     * beside the tiles. Every tile key must parse as a block state.
     */
    private static class_2487 portable(class_2487 source) throws ReflectiveOperationException {
        class_2487 content = source.method_68568("content").method_10553();
        if (!Set.of("tiles", "children").containsAll(content.method_10541())
                || (content.method_10545("children") && !(content.method_10580("children") instanceof class_2499 children && children.isEmpty()))
                || !Nbt.has(content, "tiles", 10)) throw new IllegalArgumentException("data_adapter");
        if (source.method_10545("grid") && !Nbt.has(source, "grid", 3)) throw new IllegalArgumentException("data_invalid");
        if (source.method_10545("grid")) content.method_10566("grid", source.method_10580("grid").method_10707());
        for (String key : content.method_68568("tiles").method_10541()) ImportSupport.state(ImportSupport.stateTag(key), -1);
        int grid = API.count.getInt(API.grid.invoke(null, source));
        for (String key : content.method_68568("tiles").method_10541()) {
            for (class_2520 value : Nbt.list(content.method_68568("tiles"), key, 11)) {
                int[] box = ((class_2495)value).method_10588();
                // One-element arrays are passed through without bounds checks.
                if (box.length == 1) continue;
                if (box.length < 7) throw new IllegalArgumentException("data_invalid");
                // Elements 1 to 3 must be below elements 4 to 6 on each axis, with 0 <= low and
                // high <= grid; with grid 16, {0, 0,0,0, 16,16,16} passes.
                for (int axis = 0; axis < 3; axis++) {
                    if (box[axis + 1] < 0 || box[axis + 4] > grid || box[axis + 1] >= box[axis + 4])
                        throw new IllegalArgumentException("data_adapter");
                }
            }
        }
        // After validation the leading element of each box is dropped, and the tiles are stored
        // under the library's tile key.
        convertBoxes(content.method_68568("tiles"), false);
        class_2487 portable = new class_2487();
        portable.method_10566(API.tileKey, content.method_10580("tiles").method_10707());
        if (content.method_10545("grid")) portable.method_10566("grid", content.method_10580("grid").method_10707());
        return portable;
    }

    /**
     * Counts only arrays longer than one element, the same ones portable checks as boxes.
     */
    private static int countBoxes(class_2487 tiles) {
        int count = 0;
        for (String key : tiles.method_10541()) {
            for (class_2520 value : Nbt.list(tiles, key, 11)) if (((class_2495)value).method_10588().length > 1) count++;
        }
        return count;
    }

    /// Converts each box array in place: extending prepends a leading zero element,
    /// otherwise the first element is dropped. Single-element arrays are copied unchanged.
    private static void convertBoxes(class_2487 tiles, boolean extend) {
        for (String key : tiles.method_10541()) {
            // Every tile entry must be a list, either empty or of int arrays (type 11).
            if (!(tiles.method_10580(key) instanceof class_2499 list) || (!list.isEmpty() && Nbt.elementType(list) != 11))
                throw new IllegalArgumentException("data_invalid");
            class_2499 converted = new class_2499();
            for (class_2520 value : list) {
                int[] values = ((class_2495)value).method_10588();
                if (values.length == 1) {
                    converted.add(value.method_10707());
                    continue;
                }
                // The minimum lengths keep the result at 7 or more when extending from 6, and at 6
                // or more when shrinking from 7.
                if (values.length < (extend ? 6 : 7)) throw new IllegalArgumentException("data_invalid");
                int[] next = extend ? new int[values.length + 1] : Arrays.copyOfRange(values, 1, values.length);
                if (extend) System.arraycopy(values, 0, next, 1, values.length);
                converted.add(new class_2495(next));
            }
            tiles.method_10566(key, converted);
        }
    }

    private record Api(
            Class<?> entity,
            Method load,
            Method save,
            Method transform,
            Method grid,
            Field count,
            Constructor<?> matrix,
            Constructor<?> center,
            Method item,
            Method minimize,
            Method boxCount,
            String tileKey
    ) {
        /**
         * A missing class yields null quietly; any other binding failure is logged before
         * returning null.
         */
        static Api find() {
            try {
                String root = "team.creative.littletiles.common.";
                Class<?> entity = Integrations.load(root + "block.entity.BETiles");
                Class<?> group = Integrations.load(root + "block.little.tile.group.LittleGroup");
                Class<?> grid = Integrations.load(root + "grid.LittleGrid");
                Class<?> center = Integrations.load(root + "math.vec.LittleVec");
                Class<?> matrix = Integrations.load("team.creative.creativecore.common.util.math.matrix.IntMatrix3");
                Class<?> matrixType = Integrations.load("team.creative.creativecore.common.util.math.matrix.IntMatrix3c");
                Class<?> item = Integrations.load(root + "item.ItemMultiTiles");
                return new Api(entity, group.getMethod("load", class_2487.class), group.getMethod("saveChild", group),
                        group.getMethod("transform", matrixType, center), grid.getMethod("getOrThrow", class_2487.class),
                        grid.getField("count"), matrix.getConstructor(int[].class),
                        center.getConstructor(int.class, int.class, int.class), item.getMethod("of", group),
                        group.getMethod("convertToSmallest"), group.getMethod("totalBoxes"),
                        (String)group.getField("TILES_KEY").get(null));
            } catch (ClassNotFoundException ex) {
                return null;
            } catch (ReflectiveOperationException | LinkageError ex) {
                NorlaVio.LOGGER.warn("LittleTiles geometry contract unavailable", ex);
                return null;
            }
        }
    }

}
