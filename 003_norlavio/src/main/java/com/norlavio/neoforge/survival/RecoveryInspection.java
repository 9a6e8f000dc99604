/*
 * Produces a read-only View of a recorded operation snapshot, saying whether the world, entity
 * group and item sources still look as they did before the operation, after it, or neither.
 * inspect decodes the Operation compound's Changes, optional Spawn and Withdrawals lists. It
 * compares each against the live level and the supply handlers, folding the results into before
 * and after flags plus short detail lines. It reuses PaidWorld.loaded and permission, so a Wait or
 * any other runtime failure ends the comparison with both flags false and the failure's reason.
 */
package com.norlavio.neoforge.survival;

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

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Decodes recovery evidence and observes the current world/source/owner state without repairing or withdrawing. */
public final class RecoveryInspection {
    /**
     * fingerprint hashes the whole snapshot. blocks, entities and withdrawals are counts from the
     * evidence, held is the size of the Held list, and reason is inspected, inspection_budget or
     * the failure reason.
     */
    public record View(String fingerprint, boolean beforeMatches, boolean afterMatches, int blocks,
            int entities, int withdrawals, int held, String reason, List<String> details) {
        public View {
            details = List.copyOf(details);
        }
    }

    private RecoveryInspection() {
    }

    public static View inspect(class_3218 level, class_3222 owner, SurvivalPlan plan, class_2487 snapshot) {
        var lines = new ArrayList<String>();
        var operation = snapshot.method_10562("Operation");
        var changes = operation.method_10554("Changes", 10);
        var withdrawals = operation.method_10554("Withdrawals", 10);
        int held = snapshot.method_10554("Held", 10).size();
        String fingerprint = JournalIdentity.hash(snapshot);
        // Above 256 changes or 4096 withdrawals nothing is compared: both flags are false and
        // entities is reported as 0.
        if (changes.size() > 256 || withdrawals.size() > 4096) {
            return new View(fingerprint, false, false, changes.size(), 0, withdrawals.size(), held,
                    "inspection_budget", List.of("The recorded operation exceeds the interactive inspection budget."));
        }
        // A missing Index, or one outside the plan, keeps after false, while before can still
        // hold.
        int planned = operation.method_10545("Index") ? operation.method_10550("Index") : -1;
        // Any held record forces both flags false from the start.
        boolean before = held == 0;
        boolean after = held == 0 && planned >= 0 && planned < plan.size();
        int entityCount = 0;
        String reason = "inspected";
        try {
            for (var value : changes) {
                var change = (class_2487) value;
                var pos = SurvivalCodec.pos(change.method_10561("Pos"));
                PaidWorld.neighborsLoaded(level, pos);
                var oldState = VanillaStructureReader.readState(change.method_10562("Before"));
                var newState = VanillaStructureReader.readState(change.method_10562("After"));
                // Permission is checked against the owner for every block. Without an owner the
                // comparison stops with owner_permission.
                if (owner == null) throw new PaidWorld.Wait("owner_permission");
                PaidWorld.permission(level, owner, new CreativeRecord.Change(pos, oldState, newState,
                        change.method_10545("BeforeData") ? change.method_10562("BeforeData") : null,
                        change.method_10545("AfterData") ? change.method_10562("AfterData") : null));
                // Each cell is tested against both recorded states, so a cell that matches neither
                // clears both flags.
                boolean oldMatches = SavedBlockData.exact(level, pos, oldState,
                        change.method_10545("BeforeData") ? change.method_10562("BeforeData") : null);
                boolean newMatches = SavedBlockData.exact(level, pos, newState,
                        change.method_10545("AfterData") ? change.method_10562("AfterData") : null);
                before &= oldMatches;
                after &= newMatches;
                // Block lines stop at 24 entries. The entity line is always added, and withdrawal
                // lines stop once the list reaches 48.
                if (lines.size() < 24) lines.add("Block " + pos.method_23854()
                        + ": before=" + oldMatches + ", after=" + newMatches);
            }
            if (operation.method_10573("Spawn", 10)) {
                var root = operation.method_10562("Spawn");
                var group = EntityGraphs.nodes(root);
                entityCount = group.size();
                // The spawn root is restored detached only for the load and permission tests.
                // before needs every node UUID to be absent from the level; after needs
                // EntityWorld.existing to accept the group without throwing PasteException.
                var detached = SavedEntityData.restore(level, root);
                EntityWorld.loaded(level, detached);
                if (owner == null) throw new PaidWorld.Wait("owner_permission");
                EntityWorld.permission(owner, detached, false);
                boolean beforeMissing = true;
                for (var node : group) beforeMissing &= level.method_14190(node.method_25926("UUID")) == null;
                boolean afterPresent;
                try {
                    EntityWorld.existing(level, new CreativeRecord.Spawn(root.method_25926("UUID"), root));
                    afterPresent = true;
                } catch (PasteException ignored) {
                    afterPresent = false;
                }
                before &= beforeMissing;
                after &= afterPresent;
                lines.add("Entity group: absent=" + beforeMissing + ", expected group present=" + afterPresent);
            }
            // Rejects a second withdrawal from the same source and slot as invalid evidence.
            var targets = new HashSet<String>();
            for (var value : withdrawals) {
                var withdrawal = (class_2487) value;
                var source = Supplies.Ref.read(withdrawal.method_10562("Source"));
                int slot = withdrawal.method_10550("Slot");
                int count = withdrawal.method_10550("Count");
                var recordedOriginal = ItemSnapshots.read(withdrawal.method_10562("Before"), level.method_30349());
                // count must lie between 1 and the recorded original's count; for example, an
                // original of 16 with a count of 20 throws, and the result reports unverifiable.
                if (count < 1 || count > recordedOriginal.method_7947() || !targets.add(source + "/" + slot)) {
                    throw new IllegalArgumentException("Invalid withdrawal evidence");
                }
                // The predicate marks positions whose planned state exists, fails method_26215 and
                // does not yet match the level.
                var view = Supplies.open(level, owner, plan, source, pos -> {
                    var state = plan.stateAt(pos);
                    return state != null && !state.method_26215() && !PaidWorld.matches(level.method_8320(pos), state);
                });
                if (view == null || slot < 0 || slot >= view.handler().getSlots()) {
                    throw new PaidWorld.Wait("source_unavailable");
                }
                // All stacks are copies. The slot must equal the original for before, and the
                // original after method_7934(count) for after.
                var current = view.handler().getStackInSlot(slot).method_7972();
                var original = recordedOriginal.method_7972();
                var expectedWithdrawn = original.method_7972();
                expectedWithdrawn.method_7934(count);
                boolean beforeItem = class_1799.method_7973(current, original);
                boolean afterItem = class_1799.method_7973(current, expectedWithdrawn);
                before &= beforeItem;
                after &= afterItem;
                if (lines.size() < 48) lines.add((source.player() ? "Inventory" : source.pos().method_23854())
                        + " slot " + slot + ": before=" + beforeItem + ", withdrawn=" + afterItem);
            }
            // With no block changes and no spawn, after is never reported, and before holds only
            // when there were also no withdrawals.
            if (changes.isEmpty() && !operation.method_10545("Spawn")) {
                after = false;
                before &= withdrawals.isEmpty();
            }

            // Item returns cannot be verified from withdrawal evidence, so such operations are never reported as done.
            if (planned >= 0 && planned < plan.size() && plan.costs(planned).stream()
                    .anyMatch(cost -> cost.remainder() != class_1802.field_8162)) {
                after = false;
                lines.add("This operation has item returns; they cannot be inferred from withdrawal evidence.");
            }
        } catch (RuntimeException exception) {
            // Any runtime failure, including invalid evidence, clears both flags. A Wait keeps its
            // reason; anything else becomes unverifiable.
            before = false;
            after = false;
            reason = exception instanceof PaidWorld.Wait wait ? wait.reason : "unverifiable";
            lines.add("Evidence comparison could not finish: " + reason);
        }
        // Added on every path that reaches the end, including failures.
        lines.add("Held stack records: " + held + ". No items or world blocks were changed by inspection.");
        return new View(fingerprint, before, after, changes.size(), entityCount, withdrawals.size(), held,
                reason, lines);
    }
}
