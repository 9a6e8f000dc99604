/*
 * Builds a Sponge format 3 schematic from a box of block states that the caller appends one per
 * cell. The constructor fixes the box size and its offset from origin, and local maps each append
 * index to a position inside the box. append writes each state's palette index as a varint in that
 * same order. finish assembles the tags once every cell is present, and compress writes them as
 * compressed NBT under the same byte limit.
 */
package com.norlavio.neoforge.schematic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.state.BlockState;

/** Writes a bounded capture as Sponge Schematic v3. */
public final class SpongeSchematicWriter {
    public static final int MAX_CELLS = 262_144, MAX_BYTES = 4 * 1024 * 1024;
    private final int width, height, length, volume, version;
    private final BlockPos offset; private final Map<String, Integer> palette = new LinkedHashMap<>();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream(); private int count;

    public SpongeSchematicWriter(BlockPos min, BlockPos max, BlockPos origin, int version) {
        width = Math.addExact(Math.subtractExact(max.getX(), min.getX()), 1);
        height = Math.addExact(Math.subtractExact(max.getY(), min.getY()), 1);
        length = Math.addExact(Math.subtractExact(max.getZ(), min.getZ()), 1);
        // Each side is inclusive, so min equal to max gives 1; each axis is capped and the product
        // is checked in long against MAX_CELLS.
        if (width < 1 || height < 1 || length < 1 || width > 65_535 || height > 65_535 || length > 65_535 || (long) width * height * length > MAX_CELLS)
            throw new IllegalArgumentException("limit");
        volume = width * height * length; this.version = version;
        // The offset is stored relative to origin, and each axis must stay within 30,000,000 in
        // magnitude.
        offset = new BlockPos(Math.subtractExact(min.getX(), origin.getX()), Math.subtractExact(min.getY(), origin.getY()), Math.subtractExact(min.getZ(), origin.getZ()));
        for (int n : new int[] {offset.getX(), offset.getY(), offset.getZ()}) if (Math.abs((long) n) > 30_000_000) throw new IllegalArgumentException("bounds");
    }
    public int volume() { return volume; }
    /**
     * x varies fastest, then z, then y: with width 4 and length 3, index 17 gives x = 1, y = 17 /
     * 12 = 1, z = (17 / 4) % 3 = 1.
     */
    public BlockPos local(int index) { if (index < 0 || index >= volume) throw new IllegalArgumentException("index"); return new BlockPos(index % width, index / (width * length), (index / width) % length); }
    /**
     * Callers must append in local() index order; a rejected state writes nothing and does not
     * advance count.
     */
    public void append(BlockState state) {
        if (count >= volume) throw new IllegalStateException("Capture already complete");
        String key = BlockStateParser.serialize(state); if (key.length() > 4096 || (!palette.containsKey(key) && palette.size() >= 4096)) throw new IllegalArgumentException("palette_limit");
        // Ids are handed out from 0 in first-seen order, since palette.size() is read before the
        // new key is inserted.
        int id = palette.computeIfAbsent(key, k -> palette.size());
        // Palette index as an unsigned varint
        while ((id & ~127) != 0) { data.write((id & 127) | 128); id >>>= 7; } data.write(id); count++;
    }
    public CompoundTag finish() {
        if (count != volume) throw new IllegalStateException("Incomplete capture");
        CompoundTag schematic = new CompoundTag(); schematic.putInt("Version", 3); schematic.putInt("DataVersion", version);
        schematic.putShort("Width", (short) width); schematic.putShort("Height", (short) height); schematic.putShort("Length", (short) length);
        schematic.putIntArray("Offset", new int[] {offset.getX(), offset.getY(), offset.getZ()});
        CompoundTag blocks = new CompoundTag(), states = new CompoundTag(); palette.forEach(states::putInt); blocks.put("Palette", states);
        blocks.putByteArray("Data", data.toByteArray()); schematic.put("Blocks", blocks);
        CompoundTag metadata = new CompoundTag(); metadata.putString("Name", "Simple Schematics block capture"); schematic.put("Metadata", metadata);
        // The uncompressed size is also checked against MAX_BYTES.
        CompoundTag root = new CompoundTag(); root.put("Schematic", schematic); if (root.sizeInBytes() > MAX_BYTES) throw new IllegalArgumentException("limit"); return root;
    }
    /**
     * Throws IOException when the compressed output is larger than MAX_BYTES.
     */
    public static byte[] compress(CompoundTag root) throws IOException { var out = new ByteArrayOutputStream(); NbtIo.writeCompressed(root, out); if (out.size() > MAX_BYTES) throw new IOException("limit"); return out.toByteArray(); }
}
