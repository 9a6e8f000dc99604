/*
 * Checks a placed schematic against the live world in resumable slices and reports mismatches as
 * network issues. The constructor validates a verify request. Each tick call first tallies how
 * many saved entities share an id and position. It then moves one cursor through every block cell
 * and on through every entity, comparing the transformed expectation with what the level holds.
 * Work stops at the end of the data, at 64 issues or after 32768 steps, and result reports the
 * cursor so a later request can continue from it.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.schematic.BlockTransforms;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class VerificationScan {
    /**
     * Accepted filter values; all keeps every issue kind, and any other value keeps only issues
     * whose kind equals it.
     */
    public static final Set<String> FILTERS = Set.of("all", "missing", "block", "state", "data", "unloaded", "unsupported",
            "entity_missing", "entity_data", "entity_unsupported");
    private final ServerPlayer player; private final SchematicData data; private final MaterialNetwork.Verify request;
    /**
     * cursor indexes cells first and entities after them, so its range is zero to total(). steps
     * counts cell and entity visits made by this scan object only, and entityLocations counts
     * entities tallied so far.
     */
    private final List<MaterialNetwork.Issue> issues = new ArrayList<>(); private int cursor, steps, entityLocations;
    /**
     * Number of saved entities per id-and-position key, read in entity() to send duplicates to
     * entity_unsupported.
     */
    private final Map<String, Integer> locations = new HashMap<>();

    public VerificationScan(ServerPlayer player, SchematicData data, MaterialNetwork.Verify request) {
        this.data = data;
        // data is assigned before this check because total() reads it; a layer of -1 means no
        // layer filter.
        if (request.cursor() < 0 || request.cursor() > total() || request.layer() < -1 || !FILTERS.contains(request.filter())) throw new IllegalArgumentException("verification");
        this.player = player; this.request = request; this.cursor = request.cursor();
    }

    public void tick(long deadline) {
        // At most 512 iterations per call, ending sooner once the scan is done or System.nanoTime
        // passes the deadline.
        for (int i = 0; i < 512 && !done() && System.nanoTime() < deadline; i++) {
            // Count entities sharing an id and position before any are verified
            if (data.entityCount() <= 4096 && entityLocations < data.entityCount()) {
                // Tallying spends no step and does not move the cursor, so every entity is counted
                // before the first cell is checked; above 4096 entities the tally is skipped.
                CompoundTag wrapper = data.entities().get(entityLocations++); locations.merge(location(wrapper), 1, Integer::sum); continue;
            }
            // Once cells run out, cursor minus the cell count is the entity index; with 10 cells,
            // cursor 12 checks entity 2.
            if (cursor >= data.cells().size()) { entity(cursor++ - data.cells().size()); steps++; continue; }
            SchematicData.Cell cell = data.cells().get(cursor++); steps++;
            // Empty cells are never checked. With a layer set, only cells at min y plus the layer
            // pass, so layer 2 with min y 64 keeps y 66.
            if (SchematicData.empty(cell.state()) || request.layer() >= 0 && cell.position().getY() != data.bounds().min().y() + request.layer()) continue;
            PlacementTransform transform = request.draft().transform(); var local = cell.position(); GridPos v = transform.apply(new GridPos(local.getX(), local.getY(), local.getZ()));
            BlockPos pos = new BlockPos(v.x(), v.y(), v.z()); String kind = ""; String expected = ""; String actual = "";
            try {
                BlockState desired = BlockTransforms.apply(cell.state(), transform, false); expected = desired.toString();
                // Shifting by 4 turns block coordinates into chunk coordinates, so x -17 falls in
                // chunk -2. A chunk that is not loaded yields unloaded without reading the block.
                if (player.level().getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) kind = "unloaded";
                else { BlockState found = player.level().getBlockState(pos); actual = found.toString();
                    // Checks go from coarse to fine: wrong block, with air counted as missing,
                    // then a differing state, and only when both match the saved block data.
                    if (!found.is(desired.getBlock())) kind = found.isAir() ? "missing" : "block"; else if (found != desired) kind = "state";
                    else { CompoundTag selected = SavedBlockData.select(cell, data.dataVersion(), transform, false, player.level().registryAccess());
                        if (!SavedBlockData.configurationMatches(player.level(), pos, desired, selected, transform)) kind = "data"; } }
            } catch (IllegalArgumentException ex) { kind = "unsupported"; }
            // Expected and actual state strings are clipped to 512 characters before they enter an
            // issue.
            if (!kind.isEmpty() && (request.filter().equals("all") || request.filter().equals(kind))) issues.add(new MaterialNetwork.Issue(pos, kind, clip(expected), clip(actual)));
        }
    }

    private static String location(CompoundTag wrapper) {
        Vec3 p = SavedEntityData.position(Nbt.list(wrapper, "pos", Tag.TAG_DOUBLE));
        // Zero coordinates are rewritten as 0.0, so -0.0 and 0.0 give the same key; an absent id
        // becomes an empty string.
        return wrapper.getCompoundOrEmpty("nbt").getStringOr("id", "") + ":" + (p.x == 0.0 ? 0.0 : p.x) + ":" + (p.y == 0.0 ? 0.0 : p.y) + ":" + (p.z == 0.0 ? 0.0 : p.z);
    }

    private int total() { return data.cells().size() + data.entityCount(); }

    private void entity(int index) {
        CompoundTag wrapper = data.entities().get(index); Vec3 local = SavedEntityData.position(Nbt.list(wrapper, "pos", Tag.TAG_DOUBLE));
        // The layer test floors the local y, so an entity at y 66.9 is in layer 2 when min y is
        // 64.
        if (request.layer() >= 0 && (int) Math.floor(local.y) != data.bounds().min().y() + request.layer()) return;
        BlockPos pos = BlockPos.containing(SavedEntityData.point(local, request.draft().transform()));
        // Only entities with a unique location key are inspected; an empty kind from inspect means
        // a match and adds no issue.
        String kind = data.entityCount() <= 4096 && locations.getOrDefault(location(wrapper), 0) <= 1
                ? EntityVerification.inspect(player.level(), wrapper, data.dataVersion(), request.draft().transform()) : "entity_unsupported";
        if (!kind.isEmpty() && (request.filter().equals("all") || request.filter().equals(kind)))
            issues.add(new MaterialNetwork.Issue(pos, kind, clip(wrapper.getCompoundOrEmpty("nbt").getStringOr("id", "")), ""));
    }

    private static String clip(String text) { return text.length() > 512 ? text.substring(0, 512) : text; }

    /**
     * Any one of the three limits ends the scan, and the cursor then marks where a follow-up
     * request resumes.
     */
    public boolean done() { return cursor >= total() || issues.size() >= 64 || steps >= 32768; }
    /**
     * The completion flag is true only when the cursor has passed all cells and entities.
     */
    public MaterialNetwork.Verified result() { return new MaterialNetwork.Verified(request.request(), "ready", cursor, cursor >= total(), issues); }
}
