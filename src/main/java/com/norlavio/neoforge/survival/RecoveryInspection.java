/*
 * Compares a recorded operation snapshot with the current world and supply slots to report whether
 * things still look as before the operation, after it, or neither. Recorded block changes, an
 * optional entity group and item withdrawals are each checked, and every result is ANDed into
 * beforeMatches and afterMatches. A capped list of readable detail lines is collected along the
 * way. Any RuntimeException, including a PaidWorld.Wait, sets both flags false and records its
 * reason code.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.VanillaStructureReader;
import com.norlavio.neoforge.server.CreativeRecord;
import com.norlavio.neoforge.server.EntityWorld;
import com.norlavio.neoforge.server.PasteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Non-mutating comparison of current evidence with a durable operation record. */
public final class RecoveryInspection {
    /**
     * Outcome of an inspection: the snapshot hash, both match flags, record counts, a reason
     * ("inspected" when comparison finished) and detail lines.
     */
    public record View(String fingerprint, boolean beforeMatches, boolean afterMatches,
            int blocks, int entities, int withdrawals, int held, String reason,
            List<String> details) {
        public View { details = List.copyOf(details); }
    }

    private RecoveryInspection() {
    }

    public static View inspect(ServerLevel level, ServerPlayer owner, SurvivalPlan plan,
            CompoundTag snapshot) {
        var details = new ArrayList<String>();
        var operation = snapshot.getCompoundOrEmpty("Operation");
        var changes = Nbt.list(operation, "Changes", Tag.TAG_COMPOUND);
        var takes = Nbt.list(operation, "Withdrawals", Tag.TAG_COMPOUND);
        int held = Nbt.list(snapshot, "Held", Tag.TAG_COMPOUND).size();
        String fingerprint = JournalIdentity.hash(snapshot);
        // Index is -1 when the operation has none, which keeps afterMatches false.
        int index = operation.contains("Index") ? operation.getIntOr("Index", 0) : -1;
        // More than 256 changes or 4096 withdrawals returns at once with both flags false, without
        // reading the world.
        if (changes.size() > 256 || takes.size() > 4_096) {
            return new View(fingerprint, false, false, changes.size(), 0, takes.size(), held,
                    "inspection_budget", List.of("The recorded operation exceeds the interactive inspection budget."));
        }
        // Any held stack record makes both flags false from the start; afterMatches also needs an
        // index inside the plan.
        boolean beforeMatches = held == 0;
        boolean afterMatches = held == 0 && index >= 0 && index < plan.size();
        int entityCount = 0;
        String reason = "inspected";
        try {
            for (Tag tag : changes) {
                CompoundTag n = (CompoundTag) tag;
                var pos = SurvivalCodec.pos(Nbt.ints(n, "Pos"));
                PaidWorld.neighborsLoaded(level, pos);
                var before = VanillaStructureReader.readState(n.getCompoundOrEmpty("Before"));
                var after = VanillaStructureReader.readState(n.getCompoundOrEmpty("After"));
                // A missing owner becomes the "owner_permission" reason through the catch below.
                if (owner == null) throw new PaidWorld.Wait("owner_permission");
                // Recorded edits are re-checked against current permissions; a denial throws
                // "denied" and ends the comparison.
                PaidWorld.permission(level, owner, new CreativeRecord.Change(pos, before, after,
                        n.contains("BeforeData") ? n.getCompoundOrEmpty("BeforeData") : null,
                        n.contains("AfterData") ? n.getCompoundOrEmpty("AfterData") : null));
                boolean exactBefore = SavedBlockData.exact(level, pos, before,
                        n.contains("BeforeData") ? n.getCompoundOrEmpty("BeforeData") : null);
                boolean exactAfter = SavedBlockData.exact(level, pos, after,
                        n.contains("AfterData") ? n.getCompoundOrEmpty("AfterData") : null);
                beforeMatches &= exactBefore;
                afterMatches &= exactAfter;
                // Block lines stop once details holds 24 entries.
                if (details.size() < 24) details.add("Block " + pos.toShortString()
                        + ": before=" + exactBefore + ", after=" + exactAfter);
            }
            if (Nbt.has(operation, "Spawn", Tag.TAG_COMPOUND)) {
                var data = operation.getCompoundOrEmpty("Spawn");
                var nodes = EntityGraphs.nodes(data);
                entityCount = nodes.size();
                var loaded = SavedEntityData.restore(level, data);
                EntityWorld.loaded(level, loaded);
                if (owner == null) throw new PaidWorld.Wait("owner_permission");
                EntityWorld.permission(owner, loaded, false);
                // absent means none of the group's UUIDs exist now; present means
                // EntityWorld.existing accepted the recorded group without a PasteException.
                boolean absent = true;
                for (var node : nodes) {
                    absent &= level.getEntity(Nbt.uuid(node, "UUID")) == null;
                }
                boolean present;
                try {
                    EntityWorld.existing(level, new CreativeRecord.Spawn(Nbt.uuid(data, "UUID"), data));
                    present = true;
                } catch (PasteException ex) {
                    present = false;
                }
                beforeMatches &= absent;
                afterMatches &= present;
                details.add("Entity group: absent=" + absent + ", expected group present=" + present);
            }
            var observedSlots = new HashSet<String>();
            for (Tag tag : takes) {
                CompoundTag n = (CompoundTag) tag;
                var ref = Supplies.Ref.read(n.getCompoundOrEmpty("Source"));
                int slot = n.getIntOr("Slot", 0);
                int count = n.getIntOr("Count", 0);
                var original = ItemSnapshots.read(n.getCompoundOrEmpty("Before"), level.registryAccess());
                // Each withdrawal must take between 1 and the original count, and each source/slot
                // pair may appear once; otherwise the record is rejected as "unverifiable".
                if (count < 1 || count > original.getCount() || !observedSlots.add(ref + "/" + slot)) {
                    throw new IllegalArgumentException("Invalid withdrawal evidence");
                }
                // The predicate passed to Supplies.open is true for positions where the plan wants
                // a non-air state that isn't in place yet.
                var source = Supplies.open(level, owner, plan, ref, pos -> {
                    var intended = plan.stateAt(pos);
                    return intended != null && !intended.isAir()
                            && !PaidWorld.matches(level.getBlockState(pos), intended);
                });
                if (source == null || slot < 0 || slot >= source.handler().getSlots()) {
                    throw new PaidWorld.Wait("source_unavailable");
                }
                var current = source.handler().getStackInSlot(slot).copy();
                var expected = original.copy();
                expected.shrink(count);
                // before compares the slot with the original stack; withdrawn compares it with the
                // original minus count, so 10 items with count 3 expect 7.
                boolean beforeEvidence = ItemStack.matches(current, original);
                boolean withdrawnEvidence = ItemStack.matches(current, expected);
                beforeMatches &= beforeEvidence;
                afterMatches &= withdrawnEvidence;
                // Withdrawal lines stop once details holds 48 entries.
                if (details.size() < 48) details.add((ref.player() ? "Inventory" : ref.pos().toShortString())
                        + " slot " + slot + ": before=" + beforeEvidence + ", withdrawn=" + withdrawnEvidence);
            }
            // An operation with no blocks and no spawn can't show an after state; its before state
            // only holds when it also has no withdrawals.
            if (changes.isEmpty() && !operation.contains("Spawn")) {
                afterMatches = false;
                beforeMatches &= takes.isEmpty();
            }
            // If the step's costs return remainder items, the after state can't be confirmed from
            // withdrawals alone.
            if (index >= 0 && index < plan.size() && plan.costs(index)
                    .stream().anyMatch(cost -> cost.remainder() != Items.AIR)) {
                afterMatches = false;
                details.add("This operation has item returns; they cannot be inferred from withdrawal evidence.");
            }
        } catch (RuntimeException ex) {
            beforeMatches = false;
            afterMatches = false;
            reason = ex instanceof PaidWorld.Wait wait ? wait.reason : "unverifiable";
            details.add("Evidence comparison could not finish: " + reason);
        }
        details.add("Held stack records: " + held + ". No items or world blocks were changed by inspection.");
        return new View(fingerprint, beforeMatches, afterMatches, changes.size(), entityCount,
                takes.size(), held, reason, details);
    }
}
