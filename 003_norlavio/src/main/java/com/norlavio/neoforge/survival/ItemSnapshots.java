/*
 * Stores an item stack as a schema-1 tag, with its count in "Amount" and a one-item stack under
 * "Item", and reads such tags back. Tags without "SnapshotSchema" are parsed directly as the older
 * form.
 */
package com.norlavio.neoforge.survival;

import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_7225;

public final class ItemSnapshots {
   private ItemSnapshots() {
   }

   /**
    * Empty stacks are refused. The count lives only in Amount, so Item always encodes exactly one.
    */
   public static class_2487 write(class_1799 stack, class_7225.class_7874 registries) {
      if (stack.method_7960()) {
         throw new IllegalArgumentException("Empty storage snapshot");
      } else {
         class_2487 tag = new class_2487();
         tag.method_10569("SnapshotSchema", 1);
         tag.method_10569("Amount", stack.method_7947());
         tag.method_10566("Item", stack.method_46651(1).method_7953(new class_2487()));
         return tag;
      }
   }

   private static class_1799 legacy(class_2487 tag) {
      class_1799 stack = class_1799.method_7915(tag);
      if (stack.method_7960()) {
         throw new IllegalArgumentException("Invalid item snapshot");
      } else {
         return stack;
      }
   }

   /**
    * A schema tag must have exactly the three keys, schema 1, a positive Amount and an Item of
    * count 1, or it is rejected. For example, Amount 200 with a one-item Item reads as a stack of
    * 200.
    */
   public static class_1799 read(class_2487 tag, class_7225.class_7874 registries) {
      if (!tag.method_10545("SnapshotSchema")) {
         return legacy(tag);
      } else if (tag.method_10573("SnapshotSchema", 3) && tag.method_10550("SnapshotSchema") == 1 && tag.method_10573("Amount", 3) && tag.method_10550("Amount") > 0 && tag.method_10573("Item", 10) && tag.method_10541().equals(Set.of("SnapshotSchema", "Amount", "Item"))) {
         class_1799 stack = legacy(tag.method_10562("Item"));
         if (stack.method_7947() != 1) {
            throw new IllegalArgumentException("Ambiguous item snapshot count");
         } else {
            return stack.method_46651(tag.method_10550("Amount"));
         }
      } else {
         throw new IllegalArgumentException("Unknown or invalid item snapshot");
      }
   }
}
