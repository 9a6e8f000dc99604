/*
 * Builds a Sponge version 3 schematic tag for the box between two corner positions. The
 * constructor validates the box size and its offset from the origin; callers then append exactly
 * volume() states in the order local() defines, each mapped to a palette id and written as a
 * varint. Once every cell is present, finish assembles the palette, data and metadata and checks
 * the size, and compress serialises the result to bytes under the same byte cap.
 */
package com.norlavio.neoforge.schematic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2680;

///
/// Writes block captures as Sponge schematic version 3. The output is limited to
/// [#MAX_CELLS] blocks, [#MAX_BYTES] bytes and 4096 palette entries.
public final class SpongeSchematicWriter {
  public static final int MAX_CELLS = 262144;
  public static final int MAX_BYTES = 4 * 1024 * 1024;

  private final int width;
  private final int height;
  private final int length;
  private final int volume;
  private final int version;
  private final class_2338 offset;
  /**
   * Insertion order fixes the ids: each new key gets the current palette size, so ids run 0, 1, 2
   * and so on in first-seen order.
   */
  private final Map<String, Integer> palette = new LinkedHashMap<>();
  private final ByteArrayOutputStream data = new ByteArrayOutputStream();
  private int count;

  public SpongeSchematicWriter(class_2338 min, class_2338 max, class_2338 origin, int version) {
    width = Math.addExact(Math.subtractExact(max.method_10263(), min.method_10263()), 1);
    height = Math.addExact(Math.subtractExact(max.method_10264(), min.method_10264()), 1);
    length = Math.addExact(Math.subtractExact(max.method_10260(), min.method_10260()), 1);
    // Each side must be 1..65535 and the product at most MAX_CELLS; the long cast keeps the
    // product from overflowing before the comparison.
    if (width < 1 || height < 1 || length < 1 || width > 65535 || height > 65535
        || length > 65535 || (long) width * height * length > MAX_CELLS)
      throw new IllegalArgumentException("limit");
    volume = width * height * length;
    this.version = version;
    offset = new class_2338(Math.subtractExact(min.method_10263(), origin.method_10263()),
        Math.subtractExact(min.method_10264(), origin.method_10264()),
        Math.subtractExact(min.method_10260(), origin.method_10260()));
    // Each component of min minus origin must lie within 30000000 in absolute value.
    for (int n : new int[] { offset.method_10263(), offset.method_10264(), offset.method_10260() })
      if (Math.abs((long) n) > 30000000)
        throw new IllegalArgumentException("bounds");
  }

  public int volume() {
    return volume;
  }

  public class_2338 local(int index) {
    if (index < 0 || index >= volume)
      throw new IllegalArgumentException("index");
    // The index runs fastest along width, then length, then height. With width 4 and length 3,
    // index 17 gives (17 % 4, 17 / 12, (17 / 4) % 3) = (1, 1, 1).
    return new class_2338(index % width, index / (width * length), (index / width) % length);
  }

  public void append(class_2680 state) {
    if (count >= volume)
      throw new IllegalStateException("Capture already complete");
    String key = class_2259.method_9685(state);
    // A new key is refused once 4096 entries exist, but keys already in the palette are still
    // accepted.
    if (key.length() > 4096 || !palette.containsKey(key) && palette.size() >= 4096)
      throw new IllegalArgumentException("palette_limit");
    int id = palette.computeIfAbsent(key, k -> palette.size());
    // Palette ids are written as unsigned varints.
    while ((id & ~0x7F) != 0) {
      data.write((id & 0x7F) | 0x80);
      id >>>= 7;
    }
    data.write(id);
    count++;
  }

  public class_2487 finish() {
    // Appending fewer states than the volume leaves the data shorter than the box, so finish
    // refuses to assemble it.
    if (count != volume)
      throw new IllegalStateException("Incomplete capture");
    class_2487 schematic = new class_2487();
    schematic.method_10569("Version", 3);
    schematic.method_10569("DataVersion", version);
    schematic.method_10575("Width", (short) width);
    schematic.method_10575("Height", (short) height);
    schematic.method_10575("Length", (short) length);
    schematic.method_10539("Offset", new int[] { offset.method_10263(), offset.method_10264(), offset.method_10260() });

    class_2487 blocks = new class_2487();
    class_2487 states = new class_2487();
    palette.forEach(states::method_10569);
    blocks.method_10566("Palette", states);
    blocks.method_10570("Data", data.toByteArray());
    schematic.method_10566("Blocks", blocks);

    class_2487 metadata = new class_2487();
    metadata.method_10582("Name", "Simple Schematics block capture");
    schematic.method_10566("Metadata", metadata);

    class_2487 root = new class_2487();
    root.method_10566("Schematic", schematic);
    // The method_47988 measure of the assembled tag is checked here, and compress checks the
    // serialised bytes separately.
    if (root.method_47988() > MAX_BYTES)
      throw new IllegalArgumentException("limit");
    return root;
  }

  public static byte[] compress(class_2487 root) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The tag is written fully to memory before the size check, so an oversized result is built
    // and then discarded with an IOException.
    class_2507.method_10634(root, out);
    if (out.size() > MAX_BYTES)
      throw new IOException("limit");
    return out.toByteArray();
  }
}
