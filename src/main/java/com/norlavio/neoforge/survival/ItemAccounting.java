/*
 * Takes building materials out of item providers under checks and puts held items back afterwards.
 * validate compares every recorded slot with its live contents and simulates each extraction;
 * extract runs validate, then the real extractions, keeping what it took in a Transfer. The
 * uncertain flag is raised around each real provider call and cleared only once the slot is
 * verified, so it stays set when items may have moved in an unknown way, and giveBack then does
 * nothing. reopen supplies a fresh ItemAccess for a Ref, or null, which counts as a changed
 * source.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.platform.ItemAccess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

/** Checked extraction of paid-build materials from item providers, and return of held items. */
public final class ItemAccounting {
    private ItemAccounting() {}

    /** Thrown when a provider breaks its extraction contract. */
    public static final class ProviderFailure extends RuntimeException {
        public ProviderFailure() { super("provider_contract"); }
        public ProviderFailure(Throwable cause) { super("provider_contract", cause); }
    }

    /**
     * Copies the stack on the way in and out, so a holding cannot be changed through a shared
     * stack.
     */
    public record Holding(Supplies.Ref source, int slot, ItemStack stack) {
        public Holding { stack = stack.copy(); }
        @Override public ItemStack stack() { return stack.copy(); }
    }
    /**
     * Result of extract and state for giveBack: uncertain means a provider call may have moved
     * items that held does not reflect, and complete is set only when every take succeeded.
     */
    public static final class Transfer {
        public final List<Holding> held = new ArrayList<>();
        public boolean uncertain;
        public boolean complete;
        public String reason = "";
    }

    /**
     * Throws PaidWorld.Wait when a slot no longer holds its recorded stack or cannot yield the
     * full count, and ProviderFailure when simulation throws or changes the slot.
     */
    public static void validate(List<Supplies.Take> takes,
            Function<Supplies.Ref, ItemAccess> reopen) {
        for (Supplies.Take take : takes) {
            Supplies.Slot source = take.source();
            ItemAccess live = reopen.apply(source.source());
            if (live == null || source.slot() >= live.getSlots() || !ItemStack.matches(source.before(), live.getStackInSlot(source.slot())))
                throw new PaidWorld.Wait("sources_changed");
            ItemStack simulated;
            try {
                simulated = live.extractItem(source.slot(), take.count(), true);
            } catch (RuntimeException failure) {
                throw new ProviderFailure(failure);
            }
            // A simulated extraction must leave the slot untouched.
            if (!ItemStack.matches(source.before(), live.getStackInSlot(source.slot())))
                throw new ProviderFailure();
            if (simulated.getCount() != take.count() || !ItemStack.isSameItemSameComponents(simulated, source.before()))
                throw new PaidWorld.Wait("materials");
        }
    }

    /**
     * Nothing is extracted unless validation passes. Each take is then extracted in list order,
     * stopping at the first problem with its reason, and items already taken stay in held for
     * giveBack.
     */
    public static Transfer extract(List<Supplies.Take> takes,
            Function<Supplies.Ref, ItemAccess> reopen) {
        var result = new Transfer();
        try {
            validate(takes, reopen);
        } catch (RuntimeException stale) {
            // Only a ProviderFailure marks the transfer uncertain; a Wait leaves it clear so
            // giveBack may still run.
            result.uncertain = stale instanceof ProviderFailure;
            result.reason = result.uncertain ? "provider_contract"
                    : stale instanceof PaidWorld.Wait wait ? wait.reason : "sources_changed";
            return result;
        }
        for (Supplies.Take take : takes) {
            Supplies.Slot source = take.source();
            try {
                ItemAccess live = reopen.apply(source.source());
                if (live == null || !ItemStack.matches(source.before(), live.getStackInSlot(source.slot()))) {
                result.reason = "sources_changed";
                return result;
            }
            // Set before the real call, so a throw or a failing contract check below leaves the
            // transfer uncertain.
            result.uncertain = true;
            ItemStack extracted = live.extractItem(source.slot(), take.count(), false).copy();
            // Recorded before the checks, so whatever left the slot can be given back.
            if (!extracted.isEmpty()) result.held.add(new Holding(source.source(), source.slot(), extracted));
            if (extracted.getCount() > take.count() || !extracted.isEmpty()
                    && !ItemStack.isSameItemSameComponents(extracted, source.before())) {
                result.reason = "provider_contract";
                return result;
            }
            ItemStack expected = source.before();
            // Example: a slot recorded with 10 items from which 4 were extracted must now read 6
            // of the same item.
            expected.shrink(extracted.getCount());
            if (!ItemStack.matches(expected, live.getStackInSlot(source.slot()))) {
                result.reason = "provider_contract";
                return result;
            }
            result.uncertain = false;
            // A short but consistent extraction is not a contract break; the items stay held and
            // the reason is 'materials'.
            if (extracted.getCount() != take.count()) {
                result.reason = "materials";
                return result;
            }
            } catch (RuntimeException failure) {
                result.reason = "provider_contract";
                return result;
            }
        }
        result.complete = true;
        return result;
    }

    /** Returns held items to their source slot first, then to other eligible slots; stops on a provider contract failure. */
    public static void giveBack(Transfer transfer, List<Supplies.Ref> providers,
            Function<Supplies.Ref, ItemAccess> reopen,
            BiPredicate<Supplies.Ref, Integer> canPut) {
        // An uncertain transfer is left alone, since the real contents of the providers are
        // unknown.
        if (transfer.uncertain) return;
        for (int index = 0; index < transfer.held.size(); index++) {
            Holding holding = transfer.held.get(index);
            ItemStack remaining = holding.stack();
            if (remaining.isEmpty()) continue;
            // Source first, then the other providers in order; the set drops the repeated source.
            LinkedHashSet<Supplies.Ref> destinations = new LinkedHashSet<>();
            destinations.add(holding.source());
            destinations.addAll(providers);
            for (Supplies.Ref destination : destinations) {
                ItemAccess live;
                try { live = reopen.apply(destination); } catch (RuntimeException providerDiedDuringCleanup) { continue; }
                if (live == null) continue;
                // target -1 tries the original slot first, and later targets walk all slots and
                // skip that one.
                for (int target = -1; target < live.getSlots() && !remaining.isEmpty(); target++) {
                    int slot = target < 0 ? holding.slot() : target;
                    if (slot < 0 || slot >= live.getSlots() || !canPut.test(destination, slot) || target >= 0 && slot == holding.slot()) continue;
                    ItemStack before = live.getStackInSlot(slot).copy();
                    // Only empty slots or slots holding the same item with the same components are
                    // used.
                    if (!before.isEmpty() && !ItemStack.isSameItemSameComponents(before, remaining)) continue;
                    try {
                        transfer.uncertain = true;
                        ItemStack leftover = live.insertItem(slot, remaining.copy(), false).copy();
                        if (leftover.getCount() > remaining.getCount() || !leftover.isEmpty() && !ItemStack.isSameItemSameComponents(leftover, remaining))
                            throw new IllegalStateException("Invalid insertion remainder");
                        int committed = remaining.getCount() - leftover.getCount();
                        // Example: with 10 remaining and 3 left over, inserting into a slot of 50
                        // gives committed 7 and an expected 57.
                        ItemStack expected = before.isEmpty() ? remaining.copyWithCount(committed) : before.copyWithCount(before.getCount() + committed);
                        if (!ItemStack.matches(expected, live.getStackInSlot(slot))) throw new IllegalStateException("Insertion result mismatch");
                        remaining = leftover;
                        // held is updated after each insertion, so an early return leaves it with
                        // exactly what is still not returned.
                        transfer.held.set(index, new Holding(holding.source(), holding.slot(), remaining));
                        transfer.uncertain = false;
                    } catch (RuntimeException failure) { transfer.reason = "provider_contract"; return; }
                }
            }
        }
        // Fully returned holdings are dropped, and leftovers that found no slot stay held.
        transfer.held.removeIf(holding -> holding.stack().isEmpty());
    }
}
