/*
 * Reaches Create's schematic requirement API through reflection, resolved once into API when the
 * class loads. When the API is unavailable, both entry points return without doing anything or
 * return null. preserveRequiredItems copies stored item stacks from the source block data into the
 * selected data, but only up to the consumed amounts the full data requires beyond what the
 * selected data alone requires. resolve turns one cell's block state and data into a cost group of
 * consumed ingredients, or into a problem group that carries a reason.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SchematicData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

public final class CreateRequirements {
  private static final Api API = Api.find();

  private CreateRequirements() {}

  public static void preserveRequiredItems(
      class_2680 state,
      class_2586 raw,
      class_2487 source,
      class_2487 selected,
      class_7225.class_7874 registries) {
    if (API == null) {
      return;
    }
    try {
      // Rebuilds the block entity from the selected data alone, which gives the second side of the
      // comparison below.
      var usefulRaw = SavedBlockData.detached(state, raw.method_11016(), selected, registries);
      var reserved = new HashMap<ItemKey, Integer>();
      // Items required by the full block data count up, those still required by the selected data count down.
      for (int sign : new int[] {1, -1}) {
        var requirement = API.of.invoke(null, state, sign == 1 ? raw : usefulRaw);
        // An invalid requirement on either pass ends the method with nothing copied.
        if ((boolean) API.invalid.invoke(requirement)) {
          return;
        }
        for (var item : (List<?>) API.items.invoke(requirement)) {
          var stack = (class_1799) API.stack.get(item);
          // Only strict-tag stacks with the CONSUME usage are counted.
          if (stack.method_7960() || !API.strict.isInstance(item) || !API.usage.get(item).toString().equals("CONSUME")) {
            continue;
          }
          // Example: the full data requires 4 of an item and the selected data 1, so 3 stay
          // reserved. A stored stack of 2 is then copied, leaving 1, and a later stack of 2 is
          // skipped because 1 < 2.
          reserved.merge(ItemKey.of(stack, registries), sign * stack.method_7947(), Integer::sum);
        }
      }
      for (var field : source.method_10541()) {
        // Skips fields already present in the selected data, non-compound values, and compounds
        // without both "id" and "Count".
        if (selected.method_10545(field) || !(source.method_10580(field) instanceof class_2487 stored)
            || !stored.method_10545("id") || !stored.method_10545("Count")) {
          continue;
        }
        var stack = class_1799.method_7915(stored);
        if (stack.method_7960()) {
          continue;
        }
        var key = ItemKey.of(stack, registries);
        int remaining = reserved.getOrDefault(key, 0);
        if (remaining < stack.method_7947()) {
          continue;
        }
        // A qualifying stack that carries non-empty tag data stops the whole method with
        // "data_adapter".
        if (stack.method_7985() && !stack.method_7969().method_33133()) {
          throw new IllegalArgumentException("data_adapter");
        }
        selected.method_10566(field, stored.method_10553());
        reserved.put(key, remaining - stack.method_7947());
      }
    } catch (ReflectiveOperationException exception) {
      // Reflection failures surface as the same "data_adapter" error as above.
      throw new IllegalArgumentException("data_adapter", exception);
    }
  }

  static PlacementCosts.Group resolve(SchematicData data, SchematicData.Cell cell, class_7225.class_7874 registries) {
    if (API == null) {
      return null;
    }
    try {
      var state = cell.state();
      // A fresh block entity exists only for states that have one, and it is replaced below by one
      // built from the cell's data.
      class_2586 fresh = state.method_31709() ? SavedBlockData.fresh(state, cell.position()) : null;
      // The cell is handled here only if its block or block entity is a special requirement type
      // or is registered in Create's registries. Otherwise the result is null.
      boolean blockContract =
          API.block.isInstance(state.method_26204()) || API.get.invoke(API.blocks, state.method_26204()) != null;
      boolean dataContract = fresh != null
          && (API.entity.isInstance(fresh)
              || API.get.invoke(API.entities, fresh.method_11017()) != null);
      if (!blockContract && !dataContract) {
        return null;
      }
      if (fresh != null) {
        // Selects the cell's data under an identity transform (origin, rotation 0, no mirroring).
        var selected = SavedBlockData.select(
            cell, data.dataVersion(), new PlacementTransform(new GridPos(0, 0, 0), 0, false, false), false, registries);
        fresh = SavedBlockData.detached(state, cell.position(), selected, registries);
      }
      var requirement = API.of.invoke(null, state, fresh);
      if ((boolean) API.invalid.invoke(requirement)) {
        return problem(cell, "unknown_cost");
      }
      var costs = new ArrayList<PlacementCosts.Ingredient>();
      for (var item : (List<?>) API.items.invoke(requirement)) {
        var stack = ((class_1799) API.stack.get(item)).method_7972();
        if (stack.method_7960()) {
          continue;
        }
        // Any item not marked CONSUME turns the whole cell into an "unknown_cost" problem.
        if (!API.usage.get(item).toString().equals("CONSUME")) {
          return problem(cell, "unknown_cost");
        }
        // Strict requirements key on the full stack including its data, and the rest key on the
        // item alone.
        var key =
            API.strict.isInstance(item) ? ItemKey.of(stack, registries) : ItemKey.plain(stack.method_7909());
        // Records the item's remainder, or air when the item has none.
        var remainder = stack.method_7909().method_7858();
        costs.add(
            new PlacementCosts.Ingredient(
                key, stack.method_7947(), remainder == null ? class_1802.field_8162 : remainder));
      }
      // One group covers only this cell and has an empty reason.
      return new PlacementCosts.Group(cell.position(), List.of(cell.position()), costs, "");
    } catch (ReflectiveOperationException | RuntimeException exception) {
      return problem(cell, "data_adapter");
    }
  }

  private static PlacementCosts.Group problem(SchematicData.Cell cell, String reason) {
    // Problem groups carry no costs, only the reason.
    return new PlacementCosts.Group(cell.position(), List.of(cell.position()), List.of(), reason);
  }

  // Reflective handles into Create's schematic requirement API; null when Create is absent or incompatible.
  private record Api(
      Class<?> block,
      Class<?> entity,
      Class<?> strict,
      Object blocks,
      Object entities,
      Method get,
      Method of,
      Method invalid,
      Method items,
      Field stack,
      Field usage) {
    /**
     * A missing class returns null silently. Other reflection or linkage errors are logged once
     * and also return null.
     */
    static Api find() {
      try {
        String base = "com.simibubi.create.api.schematic.requirement.";
        var registries = Class.forName(base + "SchematicRequirementRegistries");
        var simple = Class.forName("com.simibubi.create.api.registry.SimpleRegistry");
        var requirement = Class.forName("com.simibubi.create.content.schematics.requirement.ItemRequirement");
        var stack = Class.forName("com.simibubi.create.content.schematics.requirement.ItemRequirement$StackRequirement");
        return new Api(
            Class.forName(base + "SpecialBlockItemRequirement"),
            Class.forName(base + "SpecialBlockEntityItemRequirement"),
            Class.forName(
                "com.simibubi.create.content.schematics.requirement.ItemRequirement$StrictNbtStackRequirement"),
            registries.getField("BLOCKS").get(null),
            registries.getField("BLOCK_ENTITIES").get(null),
            simple.getMethod("get", Object.class),
            requirement.getMethod("of", class_2680.class, class_2586.class),
            requirement.getMethod("isInvalid"),
            requirement.getMethod("getRequiredItems"),
            stack.getField("stack"),
            stack.getField("usage"));
      } catch (ClassNotFoundException exception) {
        return null;
      } catch (ReflectiveOperationException | LinkageError exception) {
        NorlaVio.LOGGER.warn(
            "Create schematic cost contract is unavailable; exceptional costs remain unresolved",
            exception);
        return null;
      }
    }
  }
}
