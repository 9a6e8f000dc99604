/*
 * Finds which positions must be handled together with a given block, so far only for Create belt
 * block entities recognised by class name, and checks that a caller owns all of them. links reads
 * the belt's saved Length and Controller. It then either pairs the position with its controller or
 * walks Length steps from the controller along a belt vector obtained by reflection. Any
 * inconsistency throws PasteException conflict. requireOwned tests each linked position against
 * the caller's predicate.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.schematic.SavedBlockData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

final class CreateUndoGroups {
   static List<class_2338> links(class_3218 level, class_2338 pos) {
      class_2586 entity = level.method_8321(pos);
      // Comparing by class name needs no compile-time reference to the belt class; every other
      // block entity has no links.
      if (entity != null && entity.getClass().getName().equals("com.simibubi.create.content.kinetics.belt.BeltBlockEntity")) {
         class_2487 data = SavedBlockData.capture(level, pos);
         int length = data.method_10550("Length");
         // A Length of 0 yields no links; values outside 1..256 are a conflict.
         if (length == 0) {
            return List.of();
         } else if (length >= 0 && length <= 256) {
            int[] xyz = data.method_10561("Controller");
            if (xyz.length != 3) {
               throw new PasteException("conflict");
            } else {
               class_2338 controller = new class_2338(xyz[0], xyz[1], xyz[2]);
               CreativePaster.requireLoaded(level, controller);
               class_2586 owner = level.method_8321(controller);
               // When the controller has no block entity but SnapshotPlacement.held reports it,
               // only the position and the controller are linked.
               if (owner == null && SnapshotPlacement.held(level, controller)) {
                  return List.of(pos, controller);
               } else if (owner != null && owner.method_11017() == entity.method_11017()) {
                  // Walk the belt from its controller along the direction reported by Create
                  try {
                     Class<?> helper = Class.forName("com.simibubi.create.content.kinetics.belt.BeltHelper");
                     class_243 vector = (class_243)helper.getMethod("getBeltVector", class_2680.class).invoke(null, owner.method_11010());
                     ArrayList<class_2338> result = new ArrayList<>();

                     // Offsets are the vector scaled by i and truncated toward zero; for example,
                     // length 3 along (1,0,0) yields the controller, then +1 and +2 in x.
                     for (int i = 0; i < length; i++) {
                        result.add(controller.method_10069((int)(vector.field_1352 * i), (int)(vector.field_1351 * i), (int)(vector.field_1350 * i)));
                     }

                     // The walked belt must pass through pos, otherwise the saved data contradicts
                     // the world and the group is a conflict.
                     if (!result.contains(pos)) {
                        throw new PasteException("conflict");
                     } else {
                        return result;
                     }
                  } catch (ReflectiveOperationException e) {
                     throw new PasteException("conflict");
                  }
               } else {
                  throw new PasteException("conflict");
               }
            }
         } else {
            throw new PasteException("conflict");
         }
      } else {
         return List.of();
      }
   }

   /**
    * An empty link list passes; any linked position failing owned, including pos itself, throws
    * conflict.
    */
   static void requireOwned(class_3218 level, class_2338 pos, Predicate<class_2338> owned) {
      for (class_2338 linked : links(level, pos)) {
         if (!owned.test(linked)) {
            throw new PasteException("conflict");
         }
      }
   }
}
