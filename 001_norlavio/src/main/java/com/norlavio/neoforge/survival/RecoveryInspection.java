/*
 * Reads a journal snapshot's Operation tag and compares its recorded block changes, optional
 * entity spawn and item withdrawals with the live level. The result is a View with two verdicts:
 * whether the world still matches the before state, and whether it matches the after state. Each
 * piece of evidence narrows both verdicts with &=, so one mismatch clears a verdict. A
 * RuntimeException from any check clears both verdicts and records a reason. The snapshot and plan
 * are read and never written.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.material.PlacementCosts;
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

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Compares a retained operation record with the current world without changing either. */
public final class RecoveryInspection {
    /** The result of an inspection. */
    public record View(String fingerprint, boolean beforeMatches, boolean afterMatches,
                       int blocks, int entities, int withdrawals, int held, String reason,
                       List<String> details) {
        public View {
            // Makes details unmodifiable, so a View cannot change after it is returned.
            details = List.copyOf(details);
        }
    }

    private RecoveryInspection() {
    }

    /** Evaluates whether the world matches the recorded before state and the recorded after state. */
    public static View inspect(class_3218 level, class_3222 owner, SurvivalPlan plan,
                               class_2487 snapshot) {
        ArrayList<String> details = new ArrayList<>();
        class_2487 operation = snapshot.method_68568("Operation");
        class_2499 changes = Nbt.list(operation, "Changes", 10);
        class_2499 takes = Nbt.list(operation, "Withdrawals", 10);
        int held = Nbt.list(snapshot, "Held", 10).size();
        String fingerprint = JournalIdentity.hash(snapshot);
        // A missing Index gives -1, which keeps the after verdict false.
        int index = operation.method_10545("Index") ? operation.method_68083("Index", 0) : -1;
        // Oversized records return before any world reads. The fingerprint and counts are still
        // reported, and both verdicts are false.
        if (changes.size() > 256 || takes.size() > 4096) {
            return new View(fingerprint, false, false, changes.size(), 0, takes.size(), held,
                    "inspection_budget", List.of("The recorded operation exceeds the interactive inspection budget."));
        }
        // Any held stack record rules out both verdicts from the start. The after verdict also
        // needs an index within the plan.
        boolean before = held == 0;
        boolean after = held == 0 && index >= 0 && index < plan.size();
        int entities = 0;
        String reason = "inspected";
        try {
            for (class_2520 raw : changes) {
                class_2487 n = (class_2487) raw;
                class_2338 pos = SurvivalCodec.pos(Nbt.ints(n, "Pos"));
                PaidWorld.neighborsLoaded(level, pos);
                class_2680 old = VanillaStructureReader.readState(n.method_68568("Before"));
                class_2680 next = VanillaStructureReader.readState(n.method_68568("After"));
                // Checked inside the loop, so a null owner fails only once there is evidence to
                // check.
                if (owner == null) throw new PaidWorld.Wait("owner_permission");
                PaidWorld.permission(level, owner, new CreativeRecord.Change(pos, old, next,
                        n.method_10545("BeforeData") ? n.method_68568("BeforeData") : null,
                        n.method_10545("AfterData") ? n.method_68568("AfterData") : null));
                // Before and after data are compared separately. When a change records identical
                // old and new states, both results can be true.
                boolean oldMatches = SavedBlockData.exact(level, pos, old,
                        n.method_10545("BeforeData") ? n.method_68568("BeforeData") : null);
                boolean newMatches = SavedBlockData.exact(level, pos, next,
                        n.method_10545("AfterData") ? n.method_68568("AfterData") : null);
                before &= oldMatches;
                after &= newMatches;
                // Block lines stop once details holds 24 entries.
                if (details.size() < 24) details.add("Block " + pos.method_23854()
                        + ": before=" + oldMatches + ", after=" + newMatches);
            }
            if (Nbt.has(operation, "Spawn", 10)) {
                class_2487 data = operation.method_68568("Spawn");
                List<class_2487> nodes = EntityGraphs.nodes(data);
                entities = nodes.size();
                // Entity count comes from the graph nodes. Absence requires every node UUID to be
                // missing from the level, while the group-present result depends only on whether
                // existing throws PasteException.
                class_1297 restored = SavedEntityData.restore(level, data);
                EntityWorld.loaded(level, restored);
                if (owner == null) throw new PaidWorld.Wait("owner_permission");
                EntityWorld.permission(owner, restored, false);
                boolean absent = true;
                for (class_2487 node : nodes) absent &= level.method_66347(Nbt.uuid(node, "UUID")) == null;
                boolean matches;
                try {
                    EntityWorld.existing(level, new CreativeRecord.Spawn(
                            Nbt.uuid(data, "UUID"), data));
                    matches = true;
                } catch (PasteException ex) {
                    matches = false;
                }
                before &= absent;
                after &= matches;
                details.add("Entity group: absent=" + absent + ", expected group present=" + matches);
            }
            // Withdrawal evidence is rejected as "unverifiable" when its count is not between 1
            // and the recorded stack size, or when the same source and slot pair appears twice.
            HashSet<String> observedSlots = new HashSet<>();
            for (class_2520 raw : takes) {
                class_2487 n = (class_2487) raw;
                Supplies.Ref ref = Supplies.Ref.read(n.method_68568("Source"));
                int slot = n.method_68083("Slot", 0), count = n.method_68083("Count", 0);
                class_1799 original = ItemSnapshots.read(n.method_68568("Before"),
                        level.method_30349());
                if (count < 1 || count > original.method_7947() || !observedSlots.add(ref + "/" + slot))
                    throw new IllegalArgumentException("Invalid withdrawal evidence");
                // The predicate passed to Supplies marks positions whose planned state is not
                // method_26215 and does not yet match the level.
                var source = Supplies.open(level, owner, plan, ref, pos -> {
                    class_2680 desired = plan.stateAt(pos);
                    return desired != null && !desired.method_26215()
                            && !PaidWorld.matches(level.method_8320(pos), desired);
                });
                if (source == null || slot < 0 || slot >= source.handler().getSlots())
                    throw new PaidWorld.Wait("source_unavailable");
                // Copies keep the handler's stack and the recorded stack unchanged. For example, a
                // recorded 10 with a count of 3 expects 7, so a current stack of 10 gives
                // before=true and withdrawn=false.
                class_1799 current = source.handler().getStackInSlot(slot).method_7972();
                class_1799 expected = original.method_7972();
                expected.method_7934(count);
                boolean originalMatches = class_1799.method_7973(current, original);
                boolean withdrawnMatches = class_1799.method_7973(current, expected);
                before &= originalMatches;
                after &= withdrawnMatches;
                // The cap of 48 includes block and entity lines, so withdrawal lines stop once
                // details holds 48 entries.
                if (details.size() < 48) details.add((ref.player() ? "Inventory" : ref.pos().method_23854())
                        + " slot " + slot + ": before=" + originalMatches + ", withdrawn=" + withdrawnMatches);
            }
            // An operation with no block changes and no Spawn key can never match its after state.
            // Its before state holds only when there were also no withdrawals.
            if (changes.isEmpty() && !operation.method_10545("Spawn")) {
                after = false;
                before &= takes.isEmpty();
            }
            // A cost whose remainder is not class_1802.field_8162 returns items that this evidence
            // does not record, so the after verdict cannot be confirmed.
            if (index >= 0 && index < plan.size() && plan.costs(index).stream()
                    .anyMatch(c -> c.remainder() != class_1802.field_8162)) {
                after = false;
                details.add("This operation has item returns; they cannot be inferred from withdrawal evidence.");
            }
        } catch (RuntimeException ex) {
            before = false;
            after = false;
            // A Wait keeps its own reason; any other runtime failure, including invalid withdrawal
            // evidence, is reported as "unverifiable".
            reason = ex instanceof PaidWorld.Wait wait ? wait.reason : "unverifiable";
            details.add("Evidence comparison could not finish: " + reason);
        }
        details.add("Held stack records: " + held + ". No items or world blocks were changed by inspection.");
        return new View(fingerprint, before, after, changes.size(), entities, takes.size(),
                held, reason, details);
    }
}
