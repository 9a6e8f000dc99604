/*
 * Moves items out of supply slots for a paid job and back again, checking that each ItemAccess
 * behaves as its calls report. validate checks every Take against its slot snapshot and a
 * simulated extraction. extract runs validate, then makes the real extractions in order and
 * records what was removed in a Transfer. giveBack tries to re-insert the held stacks.
 * Transfer.uncertain marks a provider call whose outcome could not be verified, and giveBack does
 * nothing while it is set.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.platform.ItemAccess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.class_1799;

public final class ItemAccounting {
   private ItemAccounting() {
   }

   /**
    * Throws PaidWorld.Wait("sources_changed") when the handler is missing, lacks the slot, or no
    * longer holds exactly the snapshot. It throws Wait("materials") when the simulation falls
    * short and ProviderFailure when the provider misbehaves.
    */
   public static void validate(List<Supplies.Take> takes, Function<Supplies.Ref, ItemAccess> reopen) {
      for (Supplies.Take take : takes) {
         Supplies.Slot source = take.source();
         ItemAccess handler = reopen.apply(source.source());
         if (handler == null || source.slot() >= handler.getSlots() || !class_1799.method_7973(source.before(), handler.getStackInSlot(source.slot()))) {
            throw new PaidWorld.Wait("sources_changed");
         }

         class_1799 simulated;
         try {
            simulated = handler.extractItem(source.slot(), take.count(), true);
         } catch (RuntimeException ex) {
            throw new ProviderFailure(ex);
         }

         // A simulation must not change the slot.
         if (!class_1799.method_7973(source.before(), handler.getStackInSlot(source.slot()))) {
            throw new ProviderFailure();
         }

         // For example, a take of 10 from a slot that simulates only 6 fails with "materials".
         if (simulated.method_7947() != take.count() || !class_1799.method_31577(simulated, source.before())) {
            throw new PaidWorld.Wait("materials");
         }
      }

   }

   /**
    * Nothing is extracted unless validate passes. A validate failure maps to provider_contract and
    * uncertain for ProviderFailure, to the Wait's own reason, or otherwise to "sources_changed".
    */
   public static ItemAccounting.Transfer extract(List<Supplies.Take> takes, Function<Supplies.Ref, ItemAccess> reopen) {
      ItemAccounting.Transfer result = new ItemAccounting.Transfer();

      try {
         validate(takes, reopen);
      } catch (RuntimeException ex) {
         result.uncertain = ex instanceof ProviderFailure;
         result.reason = result.uncertain ? "provider_contract" : (ex instanceof PaidWorld.Wait ? ((PaidWorld.Wait)ex).reason : "sources_changed");
         return result;
      }

      for (Supplies.Take take : takes) {
         Supplies.Slot source = take.source();

         try {
            ItemAccess handler = reopen.apply(source.source());
            // Re-checked for each take because an earlier take may have drawn from the same
            // handler.
            if (handler == null || !class_1799.method_7973(source.before(), handler.getStackInSlot(source.slot()))) {
               result.reason = "sources_changed";
               return result;
            }

            // Raised before the real call and cleared only after the slot is verified. Each return
            // in between leaves it true, so giveBack refuses to touch the transfer.
            result.uncertain = true;
            class_1799 actual = handler.extractItem(source.slot(), take.count(), false).method_7972();
            if (!actual.method_7960()) {
               // Recorded before any checks, so whatever left the slot can still be returned.
               result.held.add(new ItemAccounting.Holding(source.source(), source.slot(), actual));
            }

            if (actual.method_7947() > take.count() || !actual.method_7960() && !class_1799.method_31577(actual, source.before())) {
               result.reason = "provider_contract";
               return result;
            }

            // The slot must now be the snapshot minus what was removed. For example, 16 before and
            // 10 removed means exactly 6 must remain.
            class_1799 expected = source.before();
            expected.method_7934(actual.method_7947());
            if (!class_1799.method_7973(expected, handler.getStackInSlot(source.slot()))) {
               result.reason = "provider_contract";
               return result;
            }

            result.uncertain = false;
            // A short extraction is verified and certain, so its items stay in held for giveBack.
            if (actual.method_7947() != take.count()) {
               result.reason = "materials";
               return result;
            }
         } catch (RuntimeException ex) {
            result.reason = "provider_contract";
            return result;
         }
      }

      result.complete = true;
      return result;
   }

   /**
    * Each held stack is offered first to its own source, then to the other sources in the given
    * order; the LinkedHashSet drops the repeat of the source. Refs that throw on reopen are
    * skipped.
    */
   public static void giveBack(ItemAccounting.Transfer transfer, List<Supplies.Ref> sources, Function<Supplies.Ref, ItemAccess> reopen, BiPredicate<Supplies.Ref, Integer> eligible) {
      if (!transfer.uncertain) {
         for(int index = 0; index < transfer.held.size(); ++index) {
            ItemAccounting.Holding holding = transfer.held.get(index);
            class_1799 remaining = holding.stack();
            if (!remaining.method_7960()) {
               // Original source first, then the other sources.
               LinkedHashSet<Supplies.Ref> ordered = new LinkedHashSet<>();
               ordered.add(holding.source());
               ordered.addAll(sources);

               for (Supplies.Ref ref : ordered) {
                  ItemAccess handler;
                  try {
                     handler = reopen.apply(ref);
                  } catch (RuntimeException unavailable) {
                     continue;
                  }

                  if (handler != null) {
                     // n == -1 tries the original slot first.
                     for(int n = -1; n < handler.getSlots() && !remaining.method_7960(); ++n) {
                        int slot = n < 0 ? holding.slot() : n;
                        // The original slot is only tried on the n == -1 pass and skipped when the
                        // scan reaches it. For example, slot 3 in a 9-slot handler gives the order
                        // 3, 0, 1, 2, 4, …, 8.
                        if (slot >= 0 && slot < handler.getSlots() && eligible.test(ref, slot) && (n < 0 || slot != holding.slot())) {
                           class_1799 before = handler.getStackInSlot(slot).method_7972();
                           if (before.method_7960() || class_1799.method_31577(before, remaining)) {
                              try {
                                 transfer.uncertain = true;
                                 class_1799 rest = handler.insertItem(slot, remaining.method_7972(), false).method_7972();
                                 if (rest.method_7947() > remaining.method_7947() || !rest.method_7960() && !class_1799.method_31577(rest, remaining)) {
                                    throw new IllegalStateException("Invalid insertion remainder");
                                 }

                                 int inserted = remaining.method_7947() - rest.method_7947();
                                 // If the slot was empty it should now hold the inserted amount,
                                 // otherwise before plus that amount. For example, 60 before, 10
                                 // offered and 6 returned means 4 inserted, so 64 is expected.
                                 class_1799 expected = before.method_7960() ? remaining.method_46651(inserted) : before.method_46651(before.method_7947() + inserted);
                                 if (!class_1799.method_7973(expected, handler.getStackInSlot(slot))) {
                                    throw new IllegalStateException("Insertion result mismatch");
                                 }

                                 remaining = rest;
                                 // held is updated after every insertion, so a later failure still
                                 // leaves it showing what is outstanding.
                                 transfer.held.set(index, new ItemAccounting.Holding(holding.source(), holding.slot(), remaining));
                                 transfer.uncertain = false;
                              } catch (RuntimeException unknown) {
                                 // Returning here leaves uncertain true, and it also skips the
                                 // removeIf below, so held keeps every entry.
                                 transfer.reason = "provider_contract";
                                 return;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         // Entries that are fully returned are dropped; anything left was not returned.
         transfer.held.removeIf((h) -> {
            return h.stack().method_7960();
         });
      }
   }

   public static final class ProviderFailure extends RuntimeException {
      public ProviderFailure() {
         super("provider_contract");
      }

      public ProviderFailure(Throwable cause) {
         super("provider_contract", cause);
      }
   }

   /**
    * complete is set only when every take was extracted in full. reason stays empty in that case.
    */
   public static final class Transfer {
      public final List<ItemAccounting.Holding> held = new ArrayList<>();
      public boolean uncertain;
      public boolean complete;
      public String reason = "";
   }

   /**
    * stack passes through method_7972 both when it is stored and when it is read.
    */
   public record Holding(Supplies.Ref source, int slot, class_1799 stack) {
      public Holding {
         stack = stack.method_7972();
      }

      public class_1799 stack() {
         return this.stack.method_7972();
      }
   }
}
