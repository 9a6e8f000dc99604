/*
 * Builds a Sponge version 3 schematic in memory for a fixed box, then serializes it. The
 * constructor checks the size limits and allocates one palette id and one owner char per cell.
 * block and entity fill the arrays, maps and list, and finish turns them into an NBT tree once,
 * which compress then gzips. Palette id 0 is always structure void, so cells that are never set
 * export as void.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Writer for generated Sponge v3 schematics. */
public final class LayoutSchematicWriter {

  public static final String METADATA = "NorlaVio";
  public static final String GENERATOR = "Generator";
  public static final int MAX_SECTIONS = 8192;
  public static final int MAX_ENTITIES = 4096;

  /** Limit violation; {@code reason} names the limit, {@code value} is the offending amount. */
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

  public static void checkLimits(BlockPos min, BlockPos max, long maxSections) {
    long w = (long) max.getX() - min.getX() + 1;
    long h = (long) max.getY() - min.getY() + 1;
    long l = (long) max.getZ() - min.getZ() + 1;
    // The sizes come from long subtraction, so a box spanning the whole int range cannot wrap.
    // Each axis must be 1 to 65535, and with the volume test this keeps the constructor's int cell
    // count from overflowing.
    for (long axis : new long[]{w, h, l}) {
      if (axis < 1 || axis > Short.MAX_VALUE * 2L + 1)
        throw new LimitException("axis", axis, Short.MAX_VALUE * 2L + 1);
    }
    long work = w * h * l;
    // The limit is 67,108,864 cells, which is the 268,435,456 bound divided by 4. A box of 256 by
    // 256 by 1024 passes, and 256 by 256 by 1025 throws.
    if (work * 4 > 268435456L)
      throw new LimitException("volume", work, 67108864L);
    if (maxSections > MAX_SECTIONS) throw new LimitException("sections", maxSections, MAX_SECTIONS);
  }

  private final BlockPos min;
  private final int width;
  private final int height;
  private final int length;
  /**
   * Holds the palette id of each cell in index order; finish sets it to null to mark the writer as
   * used.
   */
  private int[] cells;
  private final char[] owners;
  /**
   * Each new state takes the current size as its id, so ids run consecutively from 0 in insertion
   * order. The Palette that finish writes therefore matches the ids stored in cells.
   */
  private final Map<BlockState, Integer> palette = new LinkedHashMap<>();
  private final Map<BlockPos, CompoundTag> blockEntities = new LinkedHashMap<>();
  private final ListTag entities = new ListTag();

  public LayoutSchematicWriter(BlockPos min, BlockPos max, long maxSections) {
    checkLimits(min, max, maxSections);
    this.min = min.immutable();
    width = max.getX() - min.getX() + 1;
    height = max.getY() - min.getY() + 1;
    length = max.getZ() - min.getZ() + 1;
    cells = new int[width * height * length];
    owners = new char[cells.length];
    // Registered first so it takes id 0, the default value of every new cell.
    palette.put(Blocks.STRUCTURE_VOID.defaultBlockState(), 0);
  }

  private int index(BlockPos pos) {
    int x = pos.getX() - min.getX(), y = pos.getY() - min.getY(), z = pos.getZ() - min.getZ();
    if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length)
      throw new IllegalArgumentException("bounds");
    // X varies fastest, then Z, then Y. With width 4 and length 3, relative position (1, 2, 1)
    // maps to 1 + 1*4 + 2*12 = 29.
    return x + z * width + y * width * length;
  }

  public boolean occupied(BlockPos pos) {
    return cells[index(pos)] != 0;
  }

  /** Rejects offsets of more than 30,000,000 blocks on any axis. */
  public static void checkOffset(BlockPos min, BlockPos offsetOrigin) {
    for (long axis : new long[]{
      (long) min.getX() - offsetOrigin.getX(),
      (long) min.getY() - offsetOrigin.getY(),
      (long) min.getZ() - offsetOrigin.getZ(),
    }) {
      if (Math.abs(axis) > 30_000_000L)
        throw new LimitException("offset", Math.abs(axis), 30_000_000L);
    }
  }

  /** Structure void is skipped; an empty state never overwrites an occupied cell. */
  public boolean block(BlockPos pos, BlockState state, CompoundTag data, int owner) {
    int i = index(pos);
    if (state.is(Blocks.STRUCTURE_VOID)) return true;
    if (cells[i] != 0 && SchematicData.empty(state)) return false;
    // computeIfAbsent reads palette.size() before inserting, so the first new state gets 1 and the
    // next gets 2.
    cells[i] = palette.computeIfAbsent(state, key -> palette.size());
    owners[i] = LayoutOwners.cell(owner);
    // A replacing block with no data drops any block entity an earlier block left at this
    // position.
    if (data == null || data.isEmpty()) blockEntities.remove(pos);
    else blockEntities.put(pos.immutable(), data.copy());
    return true;
  }

  /** Stores an entity snapshot at a position relative to the layout minimum. */
  public void entity(Vec3 pos, CompoundTag snapshot) {
    // The check runs before adding, so at most MAX_ENTITIES entries are stored; the reported value
    // is the count this call would have reached.
    if (entities.size() >= MAX_ENTITIES)
      throw new LimitException("entities", entities.size() + 1L, MAX_ENTITIES);
    CompoundTag data = snapshot.copy();
    String id = data.getStringOr("id", "");
    if (id.isEmpty()) throw new IllegalArgumentException("entity_type");
    // The type moves to Id and the position to the relative Pos built below.
    data.remove("id");
    data.remove("Pos");
    Port26.shiftAnchor(data, -min.getX(), -min.getY(), -min.getZ());
    CompoundTag tag = new CompoundTag();
    ListTag p = new ListTag();
    // For example, an entity at x 105.5 in a box whose minimum x is 100 is stored at 5.5.
    p.add(DoubleTag.valueOf(pos.x - min.getX()));
    p.add(DoubleTag.valueOf(pos.y - min.getY()));
    p.add(DoubleTag.valueOf(pos.z - min.getZ()));
    tag.put("Pos", p);
    tag.putString("Id", id);
    tag.put("Data", data);
    entities.add(tag);
  }

  public int entityCount() {
    return entities.size();
  }

  public LayoutOwners owners() {
    return new LayoutOwners(min, width, height, length, owners);
  }

  public CompoundTag finish(BlockPos offsetOrigin, CompoundTag generator) {
    // cells is cleared only after encoding, so an offset rejected by checkOffset leaves the writer
    // unfinished and finish can be called again.
    if (cells == null) throw new IllegalStateException("Layout already finished");
    checkOffset(min, offsetOrigin);
    int[] offset = {
      min.getX() - offsetOrigin.getX(),
      min.getY() - offsetOrigin.getY(),
      min.getZ() - offsetOrigin.getZ()
    };
    CompoundTag schematic = new CompoundTag();
    schematic.putInt("Version", 3);
    schematic.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
    // The cast keeps the low 16 bits, so a width of 40000 is stored as the short -25536.
    schematic.putShort("Width", (short) width);
    schematic.putShort("Height", (short) height);
    schematic.putShort("Length", (short) length);
    schematic.putIntArray("Offset", offset);

    CompoundTag blocks = new CompoundTag();
    CompoundTag states = new CompoundTag();
    palette.forEach((state, id) -> states.putInt(BlockStateParser.serialize(state), id));
    blocks.put("Palette", states);
    ByteArrayOutputStream data = new ByteArrayOutputStream(cells.length);
    for (int id : cells) // varint palette ids; X varies fastest, then Z, then Y
      while (true) {
        // Each byte carries seven bits, low group first, with the high bit set on every byte but
        // the last. Id 300 writes 0xAC then 0x02, and ids up to 127 take one byte.
        if ((id & ~0x7F) == 0) {
          data.write(id);
          break;
        }
        data.write((id & 0x7F) | 0x80);
        id >>>= 7;
      }
    cells = null; // marks the layout as finished
    blocks.putByteArray("Data", data.toByteArray());
    ListTag saved = new ListTag();
    blockEntities.forEach(
        (pos, nbt) -> {
          CompoundTag entry = new CompoundTag();
          CompoundTag tag = nbt.copy();
          String id = tag.getStringOr("id", "");
          tag.remove("id");
          for (String key : List.of("x", "y", "z")) tag.remove(key);
          entry.putIntArray(
              "Pos", new int[]{pos.getX() - min.getX(), pos.getY() - min.getY(), pos.getZ() - min.getZ()});
          entry.putString("Id", id);
          entry.put("Data", tag);
          saved.add(entry);
        });
    blocks.put("BlockEntities", saved);
    schematic.put("Blocks", blocks);
    schematic.put("Entities", entities.copy());

    CompoundTag metadata = new CompoundTag();
    CompoundTag ours = new CompoundTag();
    ours.put(GENERATOR, generator.copy());
    metadata.put(METADATA, ours);
    // Name is lifted into the top-level Metadata only when the generator holds it as a string tag.
    if (Nbt.has(generator, "Name", Tag.TAG_STRING))
      metadata.putString("Name", generator.getStringOr("Name", ""));
    schematic.put("Metadata", metadata);

    CompoundTag root = new CompoundTag();
    root.put("Schematic", schematic);
    return root;
  }

  public static byte[] compress(CompoundTag root) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // writeCompressed produces gzip NBT, and the file limit is checked against the compressed size
    // after the whole tree is written.
    NbtIo.writeCompressed(root, out);
    if (out.size() > ImportLimits.FILE_BYTES)
      throw new LimitException("file", out.size(), ImportLimits.FILE_BYTES);
    return out.toByteArray();
  }

  /**
   * This reads Version directly from its argument, so it expects the inner Schematic compound, not
   * the wrapper that finish returns.
   */
  public static boolean generated(CompoundTag schematic) {
    return schematic.getIntOr("Version", 0) == 3
        && Nbt.has(schematic.getCompoundOrEmpty("Metadata").getCompoundOrEmpty(METADATA), GENERATOR, Tag.TAG_COMPOUND);
  }
}
