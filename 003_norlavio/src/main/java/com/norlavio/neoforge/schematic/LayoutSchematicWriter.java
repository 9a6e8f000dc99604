/*
 * Accumulates a rectangular layout into a schematic tree. Callers create a writer for a box, feed
 * it blocks tagged with an owner and entities, may query occupied() or owners(), and then call
 * finish() once to build a "Schematic" root holding the palette, varint block data, block
 * entities, entities and generator metadata; compress() serializes that root. Palette id 0 is
 * seeded with the default state of class_2246.field_10369, so cells that are never written read as
 * that state. Positions are stored relative to the box minimum, and limits are enforced both up
 * front and as data arrives.
 */
package com.norlavio.neoforge.schematic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_155;
import net.minecraft.class_2246;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2680;

public final class LayoutSchematicWriter {
    public static final String METADATA = "NorlaVio";
    public static final String GENERATOR = "Generator";
    public static final int MAX_SECTIONS = 8192;
    public static final int MAX_ENTITIES = 4096;

    /**
     * Thrown for any exceeded limit, carrying the limit name, the offending value and the allowed
     * maximum.
     */
    public static final class LimitException extends IllegalArgumentException {
        public final String reason;
        public final long value;
        public final long limit;

        LimitException(String reason, long value, long limit) {
            super(reason);
            this.reason = reason;
            this.value = value;
            this.limit = limit;
        }
    }

    public static void checkLimits(class_2338 min, class_2338 max, long sections) {
        // Each extent comes from inclusive corners and is computed in long; a max below min gives
        // an axis under 1, which is rejected.
        long w = (long) max.method_10263() - min.method_10263() + 1L;
        long h = (long) max.method_10264() - min.method_10264() + 1L;
        long l = (long) max.method_10260() - min.method_10260() + 1L;
        for (long axis : new long[]{w, h, l}) {
            if (axis < 1L || axis > 65535L) {
                throw new LimitException("axis", axis, 65535L);
            }
        }
        // With every axis at most 65535, the product and its quadruple both fit in a long. The
        // test volume*4 ≤ 268435456 allows at most 67108864 cells, so 512 by 512 by 256 passes
        // exactly, and the int arrays in the constructor cannot overflow.
        long volume = w * h * l;
        if (volume * 4L > 268435456L) {
            throw new LimitException("volume", volume, 67108864L);
        }
        if (sections > MAX_SECTIONS) throw new LimitException("sections", sections, MAX_SECTIONS);
    }

    private final class_2338 min;
    private final int width;
    private final int height;
    private final int length;
    /**
     * Palette id per cell. finish sets it to null, which is how a second finish call is detected,
     * so occupied and block must be called before finish.
     */
    private int[] cells;
    /**
     * Per-cell owner codes in LayoutOwners.cell form, where 0 means no owner.
     */
    private final char[] owners;
    private final Map<class_2680, Integer> palette = new LinkedHashMap<>();
    private final Map<class_2338, class_2487> blockEntities = new LinkedHashMap<>();
    private final class_2499 entities = new class_2499();

    public LayoutSchematicWriter(class_2338 min, class_2338 max, long sections) {
        checkLimits(min, max, sections);
        this.min = min.method_10062();
        width = max.method_10263() - min.method_10263() + 1;
        height = max.method_10264() - min.method_10264() + 1;
        length = max.method_10260() - min.method_10260() + 1;
        cells = new int[width * height * length];
        owners = new char[cells.length];
        palette.put(class_2246.field_10369.method_9564(), 0);
    }

    private int index(class_2338 pos) {
        int x = pos.method_10263() - min.method_10263();
        int y = pos.method_10264() - min.method_10264();
        int z = pos.method_10260() - min.method_10260();
        if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) {
            throw new IllegalArgumentException("bounds");
        }
        // x varies fastest, then z, then y: with width 4 and length 3, the cell at offset x 1, y
        // 1, z 2 is 1 + 2*4 + 1*12 = 21.
        return x + z * width + y * width * length;
    }

    public boolean occupied(class_2338 pos) {
        return cells[index(pos)] != 0;
    }

    public static void checkOffset(class_2338 min, class_2338 origin) {
        // Offsets are computed in long, so the int subtraction that finish performs after this
        // check stays within range.
        for (long axis : new long[]{
                (long) min.method_10263() - origin.method_10263(),
                (long) min.method_10264() - origin.method_10264(),
                (long) min.method_10260() - origin.method_10260()
        }) {
            if (Math.abs(axis) > 30000000L) {
                throw new LimitException("offset", Math.abs(axis), 30000000L);
            }
        }
    }

    public boolean block(class_2338 pos, class_2680 state, class_2487 data, int owner) {
        int i = index(pos);
        // States of the same block as palette id 0 are accepted without writing anything, so they
        // never clear a cell or its owner.
        if (state.method_27852(class_2246.field_10369)) return true;
        // An empty state never overwrites a cell that is already filled.
        if (cells[i] != 0 && SchematicData.empty(state)) return false;
        // A new state gets the palette's current size as its id: with only the seeded entry
        // present, the first new state becomes 1.
        cells[i] = palette.computeIfAbsent(state, ignored -> palette.size());
        owners[i] = LayoutOwners.cell(owner);
        // The block entity map follows the last write at each position: a write without data, or
        // one where method_33133 holds, drops any earlier entry.
        if (data == null || data.method_33133()) blockEntities.remove(pos);
        else blockEntities.put(pos.method_10062(), data.method_10553());
        return true;
    }

    public void entity(class_243 pos, class_2487 snapshot) {
        // The cap is checked before adding, so with 4096 entries stored, the next call throws with
        // value 4097.
        if (entities.size() >= MAX_ENTITIES) {
            throw new LimitException("entities", entities.size() + 1L, MAX_ENTITIES);
        }
        class_2487 data = snapshot.method_10553();
        String id = data.method_10558("id");
        if (id.isEmpty()) throw new IllegalArgumentException("entity_type");
        // id and Pos are removed from the data because the entry carries them separately, as Id
        // and as a minimum-relative Pos.
        data.method_10551("id");
        data.method_10551("Pos");
        for (String[] axis : new String[][]{{"TileX", "x"}, {"TileY", "y"}, {"TileZ", "z"}}) {
            // Any existing TileX, TileY and TileZ values are rebased the same way, by subtracting
            // the matching minimum coordinate.
            if (data.method_10573(axis[0], 99)) {
                data.method_10569(
                        axis[0],
                        data.method_10550(axis[0]) - (axis[1].equals("x") ? min.method_10263() : axis[1].equals("y") ? min.method_10264() : min.method_10260())
                );
            }
        }
        class_2487 entry = new class_2487();
        class_2499 position = new class_2499();
        position.add(class_2489.method_23241(pos.field_1352 - min.method_10263()));
        position.add(class_2489.method_23241(pos.field_1351 - min.method_10264()));
        position.add(class_2489.method_23241(pos.field_1350 - min.method_10260()));
        entry.method_10566("Pos", position);
        entry.method_10582("Id", id);
        entry.method_10566("Data", data);
        entities.add(entry);
    }

    public int entityCount() {
        return entities.size();
    }

    /**
     * The view shares the owners array instead of taking a snapshot, so later block calls show up
     * in it.
     */
    public LayoutOwners owners() {
        return new LayoutOwners(min, width, height, length, owners);
    }

    public class_2487 finish(class_2338 origin, class_2487 generator) {
        if (cells == null) throw new IllegalStateException("Layout already finished");
        // The offset is the box minimum minus the origin on each axis; for example, minimum (10,
        // 64, -5) with origin (0, 60, 0) gives (10, 4, -5).
        checkOffset(min, origin);
        int[] offset = {
                min.method_10263() - origin.method_10263(),
                min.method_10264() - origin.method_10264(),
                min.method_10260() - origin.method_10260()
        };

        class_2487 schematic = new class_2487();
        schematic.method_10569("Version", 3);
        schematic.method_10569("DataVersion", class_155.method_16673().method_37912().method_38494());
        schematic.method_10575("Width", (short) width);
        schematic.method_10575("Height", (short) height);
        schematic.method_10575("Length", (short) length);
        schematic.method_10539("Offset", offset);

        class_2487 blocks = new class_2487();
        class_2487 states = new class_2487();
        palette.forEach((state, id) -> states.method_10569(class_2259.method_9685(state), id));
        blocks.method_10566("Palette", states);
        // Worked example of the loop below: id 300 writes 172 (44 with the high bit set) and then
        // 2, while ids below 128 take one byte.
        ByteArrayOutputStream data = new ByteArrayOutputStream(cells.length);
        // Palette ids are written as unsigned varints.
        for (int id : cells) {
            while ((id & ~0x7f) != 0) {
                data.write(id & 0x7f | 0x80);
                id >>>= 7;
            }
            data.write(id);
        }
        cells = null;
        blocks.method_10570("Data", data.toByteArray());

        class_2499 saved = new class_2499();
        blockEntities.forEach((pos, tag) -> {
            class_2487 entry = new class_2487();
            class_2487 tagData = tag.method_10553();
            String entityId = tagData.method_10558("id");
            // The block entity id and coordinates are stripped from the data because the entry
            // stores Id and a minimum-relative Pos instead.
            tagData.method_10551("id");
            for (String key : List.of("x", "y", "z")) tagData.method_10551(key);
            entry.method_10539("Pos", new int[]{
                    pos.method_10263() - min.method_10263(),
                    pos.method_10264() - min.method_10264(),
                    pos.method_10260() - min.method_10260()
            });
            entry.method_10582("Id", entityId);
            entry.method_10566("Data", tagData);
            saved.add(entry);
        });
        blocks.method_10566("BlockEntities", saved);
        schematic.method_10566("Blocks", blocks);
        schematic.method_10566("Entities", entities.method_10612());
        class_2487 metadata = new class_2487();
        class_2487 ours = new class_2487();
        ours.method_10566(GENERATOR, generator.method_10553());
        metadata.method_10566(METADATA, ours);
        // The generator tag goes under METADATA/GENERATOR, and its Name string, if present, is
        // also lifted to the top level of the metadata.
        if (generator.method_10573("Name", 8)) metadata.method_10582("Name", generator.method_10558("Name"));
        schematic.method_10566("Metadata", metadata);

        class_2487 root = new class_2487();
        root.method_10566("Schematic", schematic);
        return root;
    }

    public static byte[] compress(class_2487 root) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        class_2507.method_10634(root, out);
        // Size is checked after serialization, so output above 67108864 bytes throws a
        // LimitException instead of being returned.
        if (out.size() > 67108864) {
            throw new LimitException("file", out.size(), 67108864L);
        }
        return out.toByteArray();
    }

    public static boolean generated(class_2487 schematic) {
        // Recognizes trees that finish produced: version 3 with a GENERATOR entry inside the
        // METADATA compound of Metadata.
        return schematic.method_10550("Version") == 3
                && schematic.method_10562("Metadata").method_10562(METADATA).method_10573(GENERATOR, 10);
    }
}
