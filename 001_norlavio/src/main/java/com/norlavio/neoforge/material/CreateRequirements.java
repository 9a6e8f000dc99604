/*
 * Reaches the optional Create schematic requirement classes through reflection loaded once into
 * API, which is null when they are absent and turns both methods into no-ops. resolve turns one
 * schematic cell into a placement cost group: if the block or its block entity has a special
 * requirement, it rebuilds the cell's saved data on a detached copy, asks for the required items
 * and records consumed stacks with their crafting remainders. preserveRequiredItems puts item
 * entries back into filtered block data when the raw data needs them as strict consumed items that
 * the filtered copy no longer requires.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Integrations;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SchematicData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/** Reflective access to Create's block and entity requirement registry contract. */
public final class CreateRequirements {
  /**
   * Resolved when the class is initialised; a null value disables both methods.
   */
  private static final Api API = Api.find();

  private CreateRequirements() {}

  public static void preserveRequiredItems(class_2680 state, class_2586 raw,
      class_2487 source, class_2487 selected, class_7225.class_7874 registries) {
    if (API == null) return;
    try {
      // A copy built from the filtered tag, used to learn what the reduced data still requires.
      var safe = SavedBlockData.detached(state, raw.method_11016(), selected, registries);
      var extra = new HashMap<ItemKey, Integer>();
      // Strict consumed items required by the raw data, minus those the detached copy still requires.
      for (int sign : new int[] {1, -1}) {
        var requirement = API.of.invoke(null, state, sign == 1 ? raw : safe);
        if ((boolean) API.invalid.invoke(requirement)) return;
        for (var required : (List<?>) API.items.invoke(requirement)) {
          var stack = (class_1799) API.stack.get(required);
          if (!stack.method_7960() && API.strict.isInstance(required)
              && API.usage.get(required).toString().equals("CONSUME")) {
            extra.merge(ItemKey.of(stack, registries), sign * stack.method_7947(), Integer::sum);
          }
        }
      }
      for (var key : source.method_10541()) {
        // Only source entries dropped from selected that look like item stacks, holding both id
        // and count, are candidates.
        if (!selected.method_10545(key) && source.method_10580(key) instanceof class_2487 tag
            && (tag.method_10545("id") && tag.method_10545("count"))) {
          var stack = (class_1799) Port26.parseItem(registries, tag).orElse(class_1799.field_8037);
          if (stack.method_7960()) continue;
          var item = ItemKey.of(stack, registries);
          var missing = extra.getOrDefault(item, 0);
          // A stack is restored only if the remaining shortfall covers all of it: with 2 missing,
          // a stack of 2 is restored and leaves 0, so a later stack of 1 is skipped.
          if (missing < stack.method_7947()) continue;
          var processors = Integrations.load("net.createmod.catnip.components.ComponentProcessors");
          var sanitized = (class_1799) processors.getMethod(
              "withUnsafeComponentsDiscarded", class_1799.class).invoke(null, stack);
          // A stack that would change when unsafe components are discarded aborts the whole copy
          // with the data_adapter reason, which the catch below does not intercept.
          if (!class_1799.method_31577(stack, sanitized)) throw new IllegalArgumentException("data_adapter");
          selected.method_10566(key, tag.method_10553());
          extra.put(item, missing - stack.method_7947());
        }
      }
    } catch (ReflectiveOperationException exception) {
      // Reflection failures surface as the same data_adapter reason, with the cause attached.
      throw new IllegalArgumentException("data_adapter", exception);
    }
  }

  static PlacementCosts.Group resolve(SchematicData data, SchematicData.Cell cell,
      class_7225.class_7874 registries) {
    if (API == null) return null;
    try {
      var state = cell.state();
      // A fresh block entity is made only when the state has one, and blockEntityKey depends on
      // it.
      var block = state.method_31709() ? SavedBlockData.fresh(state, cell.position()) : null;
      // The cell is handled when the block class implements the special block interface or the
      // block is registered; the block entity is checked the same way by class or type.
      var blockKey = API.block.isInstance(state.method_26204())
          || API.get.invoke(API.blocks, state.method_26204()) != null;
      var blockEntityKey = block != null
          && (API.entity.isInstance(block) || API.get.invoke(API.entities, block.method_11017()) != null);
      if (!blockKey && !blockEntityKey) return null;
      if (block != null) {
        var input = SavedBlockData.select(cell, data.dataVersion(),
            new PlacementTransform(new GridPos(0, 0, 0), 0, false, false), false, registries);
        block = SavedBlockData.detached(state, cell.position(), input, registries);
      }
      var requirement = API.of.invoke(null, state, block);
      if ((boolean) API.invalid.invoke(requirement)) return problem(cell, "unknown_cost");
      var costs = new ArrayList<PlacementCosts.Ingredient>();
      for (var required : (List<?>) API.items.invoke(requirement)) {
        var stack = ((class_1799) API.stack.get(required)).method_7972();
        if (stack.method_7960()) continue;
        // Any required stack that isn't consumed makes the whole cell's cost unknown.
        if (!API.usage.get(required).toString().equals("CONSUME")) return problem(cell, "unknown_cost");
        // Strict requirements are keyed with their components, others by item alone.
        var key = API.strict.isInstance(required)
            ? ItemKey.of(stack, registries) : ItemKey.plain(stack.method_7909());
        class_1792 remainder = Port26.craftingRemainder(stack.method_7909());
        costs.add(new PlacementCosts.Ingredient(key, stack.method_7947(),
            remainder == null ? class_1802.field_8162 : remainder));
      }
      // The group covers only its own cell; the empty reason marks it as resolved.
      return new PlacementCosts.Group(cell.position(), List.of(cell.position()), costs, "");
    } catch (ReflectiveOperationException | RuntimeException exception) {
      return problem(cell, "data_adapter");
    }
  }

  private static PlacementCosts.Group problem(SchematicData.Cell cell, String reason) {
    return new PlacementCosts.Group(cell.position(), List.of(cell.position()), List.of(), reason);
  }

  private record Api(Class<?> block, Class<?> entity, Class<?> strict, Object blocks,
      Object entities, Method get, Method of, Method invalid, Method items,
      Field stack, Field usage) {
    static Api find() {
      try {
        var base = "com.simibubi.create.api.schematic.requirement.";
        var registries = Integrations.load(base + "SchematicRequirementRegistries");
        var simple = Integrations.load("com.simibubi.create.api.registry.SimpleRegistry");
        var requirement = "com.simibubi.create.content.schematics.requirement.ItemRequirement";
        var requirementClass = Integrations.load(requirement);
        var stack = Integrations.load(requirement + "$StackRequirement");
        return new Api(Integrations.load(base + "SpecialBlockItemRequirement"),
            Integrations.load(base + "SpecialBlockEntityItemRequirement"),
            Integrations.load(requirement + "$StrictNbtStackRequirement"),
            registries.getField("BLOCKS").get(null), registries.getField("BLOCK_ENTITIES").get(null),
            simple.getMethod("get", Object.class),
            requirementClass.getMethod("of", class_2680.class, class_2586.class),
            requirementClass.getMethod("isInvalid"),
            requirementClass.getMethod("getRequiredItems"),
            stack.getField("stack"), stack.getField("usage"));
      } catch (ClassNotFoundException expectedUnavailable) {
        // Missing classes mean the optional mod isn't installed, so API is null without a warning.
        return null;
      } catch (ReflectiveOperationException | LinkageError broken) {
        // Classes that are present but don't match the expected members are logged and also leave
        // API null.
        NorlaVio.LOGGER.warn("Create schematic cost contract is unavailable; exceptional costs remain unresolved", broken);
        return null;
      }
    }
  }
}
