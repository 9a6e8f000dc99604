/*
 * Produces a copy of schematic data with blocks swapped according to material options and
 * per-block data choices. apply maps each cell through a block replacement table. replace rebuilds
 * a block state on the new block by copying same-named property values as strings. DEFAULTS
 * decisions drop saved data and tolerate properties that cannot be carried over.
 */
package com.norlavio.neoforge.material;

import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SectionCells;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class Substitutions {
  private Substitutions() {}

  /**
   * Convenience form taking only a substitution map, turned into options through the default
   * options.
   */
  public static SchematicData apply(SchematicData original, Map<Identifier, Identifier> choices) {
    return apply(original, MaterialOptions.DEFAULT.decisions(choices, Map.of()));
  }

  public static SchematicData apply(SchematicData original, MaterialOptions options) {
    Map<Identifier, Identifier> choices = options.substitutions();
    // Returns the same instance when there is nothing to do, so callers can detect this by
    // identity and skip charging for a copy.
    if (choices.isEmpty() && options.dataChoices().isEmpty()) return original;
    IdentityHashMap<Block, Block> replacements = new IdentityHashMap<>();
    // Every id on both sides must be registered, or the whole apply fails before any cell is read.
    choices.forEach((from, to) -> {
      if (!BuiltInRegistries.BLOCK.containsKey(from) || !BuiltInRegistries.BLOCK.containsKey(to)) {
        throw new IllegalArgumentException("Missing substitution block: " + from + " / " + to);
      }
      replacements.put(BuiltInRegistries.BLOCK.getValue(from), BuiltInRegistries.BLOCK.getValue(to));
    });
    // Memoizes converted states so each distinct original state is rebuilt only once.
    IdentityHashMap<BlockState, BlockState> states = new IdentityHashMap<>();
    SectionCells.Builder cells = new SectionCells.Builder();
    // Seeded with the existing manual entries, keyed by block id, keeping their order.
    LinkedHashMap<Identifier, SchematicData.ManualBlock> manual = new LinkedHashMap<>();
    for (var entry : original.manualBlocks()) manual.put(entry.type(), entry);
    for (SchematicData.Cell cell : original.cells()) {
      Identifier id = BuiltInRegistries.BLOCK.getKey(cell.state().getBlock());
      MaterialOptions.DataChoice decision = options.dataChoices().getOrDefault(id, MaterialOptions.DataChoice.PRESERVE);
      if (decision == MaterialOptions.DataChoice.SKIP) continue;
      // Non-air cells marked manual become counts: the first position seen is kept and the count
      // grows by one, throwing on overflow. Example: an entry with count 3 becomes 4. Air cells
      // fall through to normal handling.
      if (decision == MaterialOptions.DataChoice.MANUAL && !cell.state().isAir()) {
        manual.compute(id, (key, old) -> new SchematicData.ManualBlock(id,
            old == null ? cell.position() : old.pos(), old == null ? 1 : Math.addExact(old.count(), 1)));
        continue;
      }
      boolean defaults = decision == MaterialOptions.DataChoice.DEFAULTS;
      Block replacement = replacements.get(cell.state().getBlock());
      BlockState state = cell.state();
      if (replacement != null && replacement != state.getBlock()) {
        // Saved data cannot follow a block swap, so replacing such a cell is allowed only under
        // DEFAULTS.
        if (cell.hasSavedData() && !defaults)
          throw new IllegalArgumentException("Choose default settings before replacing a block with saved data");
        state = states.computeIfAbsent(state, s -> replace(s, replacement, defaults));
      }
      // Saved data is kept unless DEFAULTS was chosen, even for blocks that were not replaced.
      cells.add(cell.position(), state, !defaults && cell.hasSavedData() ? cell.data() : null, false);
    }
    // Bounds, entities, data version and source are carried over from the original unchanged.
    return new SchematicData(original.bounds(), cells.build(), original.entities(),
        original.dataVersion(), original.source(), List.copyOf(manual.values()));
  }

  /**
   * The public form is strict: every property must carry over.
   */
  public static BlockState replace(BlockState original, Block replacement) {
    return replace(original, replacement, false);
  }

  /**
   * Starts from the replacement's default state and copies each property of the original whose
   * name also exists on the replacement, by value name. Example: facing set to north stays north
   * if the new block also has facing. With defaults, a missing property or unparseable value keeps
   * the default; otherwise either case throws. Air results are always refused.
   */
  private static BlockState replace(BlockState original, Block replacement, boolean defaults) {
    BlockState result = replacement.defaultBlockState();
    if (result.isAir()) throw new IllegalArgumentException("Use explicit omission instead of an air substitution");
    for (Property<?> property : original.getProperties()) {
      Property<?> target = replacement.getStateDefinition().getProperty(property.getName());
      if (target == null) {
        if (defaults) continue;
        throw new IllegalArgumentException("Replacement cannot preserve " + property.getName());
      }
      try { result = copy(result, target, value(original, property)); }
      catch (IllegalArgumentException ex) { if (!defaults) throw ex; }
    }
    return result;
  }

  private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
    return property.getName(state.getValue(property));
  }

  private static <T extends Comparable<T>> BlockState copy(BlockState state, Property<T> property, String value) {
    // An empty result from parsing the name becomes the IllegalArgumentException that replace
    // swallows under defaults.
    return state.setValue(property, property.getValue(value).orElseThrow(() ->
        new IllegalArgumentException("Replacement cannot preserve " + property.getName() + "=" + value)));
  }
}
