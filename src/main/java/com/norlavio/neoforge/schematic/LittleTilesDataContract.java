/*
 * Converts stored LittleTiles block-entity tags to and from the LittleTiles library, which is
 * reached only through reflection resolved once into API. When the library is absent or its
 * members don't match, API is null and every entry point treats the state as unhandled. Stored
 * tags keep each box with one extra leading element under content/tiles, so portable strips that
 * element and rekeys tiles under the library's own key before loading, and select converts the
 * library's save back. select rotates geometry by a placement transform, material derives the
 * item, and comparable builds a minimised form for comparison.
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

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class LittleTilesDataContract {

	/**
	 * Resolved at class initialisation; a null value switches the whole integration off.
	 */
	private static final Api API = Api.find();
	/**
	 * select rejects a source tag carrying any key outside this set before loading anything.
	 */
	private static final Set<String> KEYS = Set.of("id", "x", "y", "z", "grid", "content", "up", "down", "north", "south", "east", "west");

	private LittleTilesDataContract() {
	}

	public static boolean handles(BlockState state) {
		// Detection builds a fresh block entity for the state at the origin and checks it against
		// the library's block entity class.
		return API != null && state.hasBlockEntity() && API.entity.isInstance(SavedBlockData.fresh(state, BlockPos.ZERO));
	}

	static CompoundTag select(BlockState state, CompoundTag source, PlacementTransform transform) {
		if (!handles(state)) return null;
		try {
			if (!KEYS.containsAll(source.keySet())) throw new IllegalArgumentException("data_adapter");
			Object group = API.load.invoke(null, portable(source));
			// Boxes are counted in the stored tag before loading and again after loading and after
			// the transform, so geometry whose box count changes in the library is refused instead
			// of silently lost.
			int expectedBoxes = countBoxes(source.getCompoundOrEmpty("content").getCompoundOrEmpty("tiles"));
			if (((Number) API.boxCount.invoke(group)).intValue() != expectedBoxes) throw new IllegalArgumentException("data_invalid");
			int grid = API.count.getInt(API.grid.invoke(null, source));
			GridPos x = transform.applyDirection(new GridPos(1, 0, 0));
			GridPos y = transform.applyDirection(new GridPos(0, 1, 0));
			GridPos z = transform.applyDirection(new GridPos(0, 0, 1));
			// Each transformed unit axis becomes a matrix column, written row by row; for an
			// identity transform the values are 1,0,0,0,1,0,0,0,1.
			Object matrix = API.matrix.newInstance(new int[] { x.x(), y.x(), z.x(), x.y(), y.y(), z.y(), x.z(), y.z(), z.z() });
			// The transform is given a vector whose three components all equal the grid's count.
			API.transform.invoke(group, matrix, API.center.newInstance(grid, grid, grid));
			if (((Number) API.boxCount.invoke(group)).intValue() != expectedBoxes) throw new IllegalArgumentException("data_invalid");
			CompoundTag saved = (CompoundTag) API.save.invoke(null, group);
			CompoundTag result = new CompoundTag();
			// The result keeps only id, grid and content, so position and face keys from the
			// source are not carried over, and children is always written as an empty list.
			result.putString("id", source.getStringOr("id", ""));
			if (saved.contains("grid")) result.put("grid", saved.get("grid").copy());
			CompoundTag content = new CompoundTag();
			CompoundTag geometry = saved.getCompoundOrEmpty(API.tileKey).copy();
			convertBoxes(geometry, true);
			content.put("tiles", geometry);
			content.put("children", new ListTag());
			result.put("content", content);
			return result;
		} catch (ReflectiveOperationException | RuntimeException error) {
			// Every failure inside, including the data_invalid checks above, surfaces as
			// data_adapter with the original exception as its cause.
			throw new IllegalArgumentException("data_adapter", error);
		}
	}

	public static ItemStack material(SchematicData.Cell cell) {
		if (!handles(cell.state())) return ItemStack.EMPTY;
		try {
			return (ItemStack) API.item.invoke(null, API.load.invoke(null, portable(cell.data())));
		} catch (ReflectiveOperationException | RuntimeException error) {
			throw new IllegalArgumentException("data_adapter", error);
		}
	}

	static CompoundTag comparable(BlockState state, CompoundTag source) {
		// Face keys and grid are removed and content is replaced by the library's save after
		// convertToSmallest; unlike select and material, any failure returns the source unchanged
		// instead of throwing.
		if (source == null || !handles(state)) return source;
		try {
			CompoundTag result = source.copy();
			for (String key : List.of("up", "down", "north", "south", "east", "west", "grid")) result.remove(key);
			Object group = API.load.invoke(null, portable(source));
			API.minimize.invoke(group);
			result.put("content", (CompoundTag) API.save.invoke(null, group));
			return result;
		} catch (ReflectiveOperationException | RuntimeException unsupported) {
			return source;
		}
	}

	private static CompoundTag portable(CompoundTag source) throws ReflectiveOperationException {
		CompoundTag content = source.getCompoundOrEmpty("content").copy();
		// Content may hold only tiles and an empty children list, and tiles must be a compound, so
		// nested children are refused.
		if (!Set.of("tiles", "children").containsAll(content.keySet()) || (content.contains("children") && (!(content.get("children") instanceof ListTag children) || !children.isEmpty())) || !Nbt.has(content, "tiles", Tag.TAG_COMPOUND))
			throw new IllegalArgumentException("data_adapter");
		if (source.contains("grid") && !Nbt.has(source, "grid", Tag.TAG_INT)) throw new IllegalArgumentException("data_invalid");
		if (source.contains("grid")) content.put("grid", source.get("grid").copy());
		// Each tiles key is run through ImportSupport.stateTag and ImportSupport.state only for
		// their checks; the results are discarded.
		for (String key : content.getCompoundOrEmpty("tiles").keySet()) ImportSupport.state(ImportSupport.stateTag(key), -1);
		int grid = API.count.getInt(API.grid.invoke(null, source));
		// Box arrays still carry the leading element here: indexes 1–3 are the minimum corner and
		// 4–6 the maximum, each needing 0 ≤ min < max ≤ grid count. With count 16,
		// [e,0,0,0,16,16,16] passes, while a max of 17 fails.
		for (String key : content.getCompoundOrEmpty("tiles").keySet()) for (Tag value : Nbt.list(content.getCompoundOrEmpty("tiles"), key, Tag.TAG_INT_ARRAY)) {
			int[] box = ((IntArrayTag) value).getAsIntArray();
			// Single-element entries are not boxes and pass through untouched.
			if (box.length == 1) continue;
			if (box.length < 7) throw new IllegalArgumentException("data_invalid");
			for (int axis = 0; axis < 3; axis++)
				if (box[axis + 1] < 0 || box[axis + 4] > grid || box[axis + 1] >= box[axis + 4]) throw new IllegalArgumentException("data_adapter");
		}
		// Strips the leading element in place; content is already a copy, so the source tag is not
		// modified.
		convertBoxes(content.getCompoundOrEmpty("tiles"), false);
		CompoundTag portable = new CompoundTag();
		portable.put(API.tileKey, content.get("tiles").copy());
		if (content.contains("grid")) portable.put("grid", content.get("grid").copy());
		return portable;
	}

	private static int countBoxes(CompoundTag tiles) {
		int count = 0;
		// Only arrays longer than one element count as boxes, matching what convertBoxes treats as
		// geometry.
		for (String key : tiles.keySet()) for (Tag value : Nbt.list(tiles, key, Tag.TAG_INT_ARRAY)) if (((IntArrayTag) value).getAsIntArray().length > 1) count++;
		return count;
	}

	// Adds (extend) or strips the leading element of each box array; single-value entries are kept as they are.
	private static void convertBoxes(CompoundTag tiles, boolean extend) {
		for (String key : tiles.keySet()) {
			// Each value must be a list of int arrays, though an empty list is allowed.
			if (!(tiles.get(key) instanceof ListTag list) || (!list.isEmpty() && Nbt.elementType(list) != Tag.TAG_INT_ARRAY)) throw new IllegalArgumentException("data_invalid");
			ListTag converted = new ListTag();
			for (Tag value : list) {
				int[] values = ((IntArrayTag) value).getAsIntArray();
				if (values.length == 1) converted.add(value.copy());
				else if (values.length < (extend ? 6 : 7)) throw new IllegalArgumentException("data_invalid");
				else {
					// Extending shifts the values one slot right and leaves a 0 in front, so six
					// values become seven; stripping drops index 0, turning seven into six.
					int[] next = extend ? new int[values.length + 1] : Arrays.copyOfRange(values, 1, values.length);
					if (extend) System.arraycopy(values, 0, next, 1, values.length);
					converted.add(new IntArrayTag(next));
				}
			}
			tiles.put(key, converted);
		}
	}

	private record Api(Class<?> entity, Method load, Method save, Method transform, Method grid, Field count, Constructor<?> matrix, Constructor<?> center, Method item,
			Method minimize, Method boxCount, String tileKey) {

		/**
		 * All classes and members are looked up together, so a single missing member disables the
		 * whole contract. A missing class returns null quietly, while other reflective or linkage
		 * failures are logged first.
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
				return new Api(entity, group.getMethod("load", CompoundTag.class), group.getMethod("saveChild", group), group.getMethod("transform", matrixType, center),
						grid.getMethod("getOrThrow", CompoundTag.class), grid.getField("count"), matrix.getConstructor(int[].class), center.getConstructor(int.class, int.class, int.class),
						item.getMethod("of", group), group.getMethod("convertToSmallest"), group.getMethod("totalBoxes"), (String) group.getField("TILES_KEY").get(null));
			} catch (ClassNotFoundException absent) {
				return null;
			} catch (ReflectiveOperationException | LinkageError mismatch) {
				NorlaVio.LOGGER.warn("LittleTiles geometry contract unavailable", mismatch);
				return null;
			}
		}
	}
}
