/*
 * Gathers small adapters over the game's serialisation APIs: building tag-backed value inputs and
 * outputs, saving and loading entities, encoding and decoding item stacks and text components, and
 * reading and rewriting a block-entity position stored in tag data. Entity type lookup and
 * creation are passed on to `VersionBridge`. The anchor helpers share one rule: `block_pos` takes
 * priority over the `TileX/Y/Z` fields, and writing always moves the data to `block_pos`.
 * `ALL_KEYS` is a map codec that carries a whole tag through any `DynamicOps` without naming
 * fields.
 */
package com.norlavio.neoforge;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.class_11352;
import net.minecraft.class_11362;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1767;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_7225;
import net.minecraft.class_8824;
import net.minecraft.class_8942;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helpers over the value-input/output, item and component serialisation APIs. */
public final class Port26 {

    /**
     * Used only by `parseItem` to report item data that fails to decode.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Simple Schematics");

    private Port26() {
    }

    /**
     * Passes every entry of a map through as a tag, so it can sit inside a larger map codec
     * without needing to know the field names.
     */
    public static final MapCodec<class_2487> ALL_KEYS = new MapCodec<>() {
        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            // It declares no keys, so callers that list a codec's expected fields get nothing from
            // this one.
            return Stream.empty();
        }

        @Override
        public <T> DataResult<class_2487> decode(DynamicOps<T> ops, MapLike<T> input) {
            var tag = new class_2487();
            // Only entries whose key reads as a string are kept; any other key is skipped silently
            // rather than failing the decode. Each value is converted from the source ops into tag
            // form.
            input.entries().forEach(entry -> ops.getStringValue(entry.getFirst()).result().ifPresent(key -> tag.method_10566(key, ops.convertTo(class_2509.field_11560, entry.getSecond()))));
            return DataResult.success(tag);
        }

        @Override
        public <T> RecordBuilder<T> encode(class_2487 input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            // Each key is written with its value converted from tag form into the target ops, so a
            // decode followed by an encode keeps every string-keyed entry.
            for (var key : input.method_10541()) prefix.add(key, class_2509.field_11560.method_29146(ops, input.method_10580(key)));
            return prefix;
        }
    };

    /**
     * Wraps an existing tag as a value input bound to the given registries. Both `load` and the
     * tag-based `create` read through it.
     */
    public static class_11368 input(class_2487 tag, class_7225.class_7874 registries) {
        return class_11352.method_71417(class_8942.field_60348, registries, tag);
    }

    /**
     * Creates a fresh output, lets the caller write into it, then returns the built tag. The
     * output should not be used after `writer` returns, because its result has already been taken.
     */
    public static class_2487 save(class_7225.class_7874 registries, Consumer<class_11372> writer) {
        var output = class_11362.method_71459(class_8942.field_60348, registries);
        writer.accept(output);
        return output.method_71475();
    }

    public static boolean saveAsPassenger(class_1297 entity, class_2487 into) {
        // The output uses the entity's own registries, so the caller needs none.
        var output = class_11362.method_71459(class_8942.field_60348, entity.method_56673());
        var saved = entity.method_5786(output);
        // The written data is merged into `into` even when `method_5786` returns false; the caller
        // must check the returned flag to know whether saving succeeded.
        into.method_10543(output.method_71475());
        return saved;
    }

    public static void load(class_1297 entity, class_2487 tag) {
        entity.method_5651(input(tag, entity.method_56673()));
    }

    public static Optional<class_1299<?>> entityType(class_2487 tag) {
        // A missing `id` is looked up as the empty string, so an entity tag without an id gives
        // whatever `VersionBridge.entityType("")` returns.
        return VersionBridge.entityType(tag.method_68564("id", ""));
    }

    public static <T extends class_1297> T create(class_1299<T> type, class_1937 level) {
        return VersionBridge.create(type, level);
    }

    public static Optional<class_1297> create(class_2487 tag, class_1937 level) {
        return VersionBridge.create(input(tag, level.method_30349()), level);
    }

    public static class_2520 saveItem(class_1799 stack, class_7225.class_7874 registries) {
        // An empty stack is refused up front, and a codec failure also throws through
        // `getOrThrow`; the caller always gets either a tag or an exception.
        if (stack.method_7960()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return class_1799.field_24671.encodeStart(registries.method_57093(class_2509.field_11560), stack).getOrThrow();
    }

    public static Optional<class_1799> parseItem(class_7225.class_7874 registries, class_2520 tag) {
        // Unlike `saveItem`, this never throws. Errors are logged, and the result is a partial
        // value if the codec produced one, otherwise empty.
        return class_1799.field_24671.parse(registries.method_57093(class_2509.field_11560), tag).resultOrPartial(error -> LOGGER.error("Tried to load invalid item: '{}'", error));
    }

    public static class_2561 component(class_2520 tag, class_7225.class_7874 registries) {
        // Throws when the tag does not parse as a component.
        return class_8824.field_46597.parse(registries.method_57093(class_2509.field_11560), tag).getOrThrow();
    }

    /**
     * Whether a serialised head profile carries resolved data.
     * <p>A filled {@code "properties"} list, or a map holding a filled list,
     * counts as resolved; otherwise the profile is resolved when {@code "id"}
     * and {@code "name"} are either both present or both absent.
     */
    public static boolean profileResolved(class_2520 profile) {
        if (!(profile instanceof class_2487 tag)) return false;

        var properties = tag.method_10580("properties");
        // A list counts only when it is non-empty. A map counts when any one of its values is a
        // non-empty list.
        if (properties instanceof class_2499 list && !list.isEmpty()) return true;
        if (properties instanceof class_2487 map) {
            for (var key : map.method_10541()) {
                if (map.method_10580(key) instanceof class_2499 textures && !textures.isEmpty()) return true;
            }
        }
        // With no filled properties, the answer depends only on the keys pairing up: both `id` and
        // `name` present gives true, both absent also gives true, and only one of them present
        // gives false.
        return tag.method_10545("id") == tag.method_10545("name");
    }

    /** Whether the data holds a block-entity position in either the {@code block_pos} or the {@code TileX/Y/Z} form. */
    public static boolean hasAnchor(class_2487 data) {
        // True when any single `TileX/Y/Z` key exists, so `anchor` can still return null for data
        // that passes this check.
        return data.method_10545("block_pos") || data.method_10545("TileX") || data.method_10545("TileY") || data.method_10545("TileZ");
    }

    public static int[] anchor(class_2487 data) {
        // When `block_pos` exists, the legacy fields are never consulted. A value that is not an
        // int array reads as empty, and empty or any length other than 3 gives null.
        if (data.method_10545("block_pos")) {
            var position = Nbt.ints(data, "block_pos");
            return position.length == 3 ? position : null;
        }
        // 3 is the int tag type
        if (Nbt.has(data, "TileX", 3)
                && Nbt.has(data, "TileY", 3)
                && Nbt.has(data, "TileZ", 3)) {
            // All three keys were checked as int tags just above, so the default of 0 is never
            // used here.
            return new int[]{data.method_68083("TileX", 0), data.method_68083("TileY", 0), data.method_68083("TileZ", 0)};
        }
        return null;
    }

    /** Writes only the {@code block_pos} form, dropping the {@code TileX/Y/Z} fields. */
    public static void putAnchor(class_2487 data, int x, int y, int z) {
        // Removing the legacy fields first keeps the two forms from disagreeing on a later
        // `anchor` call.
        data.method_10551("TileX");
        data.method_10551("TileY");
        data.method_10551("TileZ");
        data.method_10539("block_pos", new int[]{x, y, z});
    }

    public static void shiftAnchor(class_2487 data, int dx, int dy, int dz) {
        // Reads through `anchor`, so legacy `TileX/Y/Z` data is converted to `block_pos` by the
        // shift.
        var position = anchor(data);
        if (position == null) return;
        // `addExact` throws `ArithmeticException` on overflow instead of wrapping; for example, x
        // = `Integer.MAX_VALUE` with dx = 1 throws and leaves the data unchanged.
        putAnchor(data, Math.addExact(position[0], dx), Math.addExact(position[1], dy), Math.addExact(position[2], dz));
    }

    public static class_1792 dye(class_1767 color) {
        return VersionBridge.dye(color);
    }

    public static class_1792 craftingRemainder(class_1792 item) {
        var remainder = item.method_7858();
        // Null signals that the item has no crafting remainder.
        return remainder.method_7960() ? null : remainder.method_7909();
    }

    /** The direction of a delta along exactly one axis, or null when it spans none or several. */
    public static class_2350 fromDelta(int x, int y, int z) {
        // For example, (0, 0, -3) gives `field_11043` and (0, 2, 0) gives `field_11036`. (1, 1, 0)
        // and (0, 0, 0) give null. Only the sign of the single non-zero component matters, not its
        // size.
        if (x == 0) {
            if (y == 0) return z > 0 ? class_2350.field_11035 : z < 0 ? class_2350.field_11043 : null;
            if (z == 0) return y > 0 ? class_2350.field_11036 : class_2350.field_11033;
        } else if (y == 0 && z == 0) {
            return x > 0 ? class_2350.field_11034 : class_2350.field_11039;
        }
        return null;
    }
}
