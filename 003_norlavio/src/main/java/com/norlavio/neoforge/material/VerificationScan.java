/*
 * Checks a placed schematic against the live world in time-bounded slices and collects at most 64
 * mismatch reports. Each tick call first counts entity locations, then walks block cells, then
 * saved entities, all through one shared cursor. Cell positions and states are mapped through the
 * draft transform before being compared with the server level. done() tells the caller when to
 * stop, and result() returns the issues with the cursor to resume from.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.GridPos;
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

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

public final class VerificationScan {
    /**
     * "all" keeps every issue kind; any other filter keeps only issues whose kind equals it.
     */
    public static final Set<String> FILTERS = Set.of("all", "missing", "block", "state", "data", "unloaded", "unsupported", "entity_missing", "entity_data", "entity_unsupported");
    private final class_3222 player;
    private final SchematicData data;
    private final MaterialNetwork.Verify request;
    private final List<MaterialNetwork.Issue> issues = new ArrayList<>();
    /**
     * One index across cells and then entities: with 100 cells and 5 entities, total is 105 and
     * cursor 102 reads entity 2.
     */
    private int cursor;
    /**
     * Counts cells and entities visited by this scan, skipped ones included, but not the location
     * counting; done() stops at 32768.
     */
    private int steps;
    private int entityLocations;
    private final Map<String, Integer> locations = new HashMap<>();

    public VerificationScan(class_3222 player, SchematicData data, MaterialNetwork.Verify request) {
        // Data is set before the check because total() reads it. A cursor equal to total gives a
        // scan that is already done, and layer -1 means every layer.
        this.data = data;
        if (request.cursor() < 0 || request.cursor() > total() || request.layer() < -1 || !FILTERS.contains(request.filter()))
            throw new IllegalArgumentException("verification");
        this.player = player;
        this.request = request;
        cursor = request.cursor();
    }

    public void tick(long deadline) {
        // At most 512 steps per call; the deadline is checked only between steps, so one slow
        // lookup can run past it.
        for (int budget = 0; budget < 512 && !done() && System.nanoTime() < deadline; budget++) {
            // Count entities per saved location first so stacked duplicates can be reported as unsupported.
            if (data.entityCount() <= 4096 && entityLocations < data.entityCount()) {
                var wrapper = data.entities().get(entityLocations++);
                locations.merge(location(wrapper), 1, Integer::sum);
                continue;
            }
            if (cursor >= data.cells().size()) {
                entity(cursor++ - data.cells().size());
                steps++;
                continue;
            }
            var cell = data.cells().get(cursor++);
            steps++;
            // With layer 3 and a bounds minimum y of 64, only cells at y 67 are checked.
            if (SchematicData.empty(cell.state()) || request.layer() >= 0 && cell.position().method_10264() != data.bounds().min().y() + request.layer()) continue;
            var transform = request.draft().transform();
            var source = cell.position();
            var mapped = transform.apply(new GridPos(source.method_10263(), source.method_10264(), source.method_10260()));
            var world = new class_2338(mapped.x(), mapped.y(), mapped.z());
            // An empty kind means the cell matched; block type, exact state and saved data are
            // checked in that order, and the first mismatch wins.
            String kind = "", expected = "", actual = "";
            try {
                var block = BlockTransforms.apply(cell.state(), transform, false);
                expected = block.toString();
                if (player.method_51469().method_14178().method_21730(world.method_10263() >> 4, world.method_10260() >> 4) == null) kind = "unloaded";
                else {
                    var state = player.method_51469().method_8320(world);
                    actual = state.toString();
                    if (!state.method_27852(block.method_26204())) kind = state.method_26215() ? "missing" : "block";
                    else if (state != block) kind = "state";
                    else {
                        var configuration = SavedBlockData.select(cell, data.dataVersion(), transform, false, player.method_37908().method_30349());
                        if (!SavedBlockData.configurationMatches(player.method_51469(), world, block, configuration, transform)) kind = "data";
                    }
                }
            } catch (IllegalArgumentException unsupported) { kind = "unsupported"; }
            if (!kind.isEmpty() && (request.filter().equals("all") || request.filter().equals(kind))) issues.add(new MaterialNetwork.Issue(world, kind, clip(expected), clip(actual)));
        }
    }

    private static String location(class_2487 wrapper) {
        var position = SavedEntityData.position(wrapper.method_10554("pos", 6));
        // -0.0 == 0.0 also holds for 0.0, so both signed zeros print as 0.0 and share one key.
        return wrapper.method_10562("nbt").method_10558("id") + ":" + (position.field_1352 == -0.0 ? 0.0 : position.field_1352) + ":" + (position.field_1351 == -0.0 ? 0.0 : position.field_1351) + ":" + (position.field_1350 == -0.0 ? 0.0 : position.field_1350);
    }

    private int total() { return data.cells().size() + data.entityCount(); }

    private void entity(int index) {
        var wrapper = data.entities().get(index);
        var source = SavedEntityData.position(wrapper.method_10554("pos", 6));
        // Entities use the floored y, so y 66.9 falls on layer 2 when the minimum is 64.
        if (request.layer() >= 0 && (int) Math.floor(source.field_1351) != data.bounds().min().y() + request.layer()) return;
        var anchor = class_2338.method_49638(SavedEntityData.point(source, request.draft().transform()));
        // Above 4096 entities no locations are counted and every entity is entity_unsupported;
        // otherwise only entities sharing a location key are.
        String kind = data.entityCount() <= 4096 && locations.getOrDefault(location(wrapper), 0) <= 1
                ? EntityVerification.inspect(player.method_51469(), wrapper, data.dataVersion(), request.draft().transform())
                : "entity_unsupported";
        if (!kind.isEmpty() && (request.filter().equals("all") || request.filter().equals(kind))) issues.add(new MaterialNetwork.Issue(anchor, kind, clip(wrapper.method_10562("nbt").method_10558("id")), ""));
    }

    private static String clip(String text) { return text.length() > 512 ? text.substring(0, 512) : text; }
    /**
     * The cursor already points past the last visited item, so a new request starting from it
     * repeats nothing.
     */
    public boolean done() { return cursor >= total() || issues.size() >= 64 || steps >= 32768; }
    public MaterialNetwork.Verified result() { return new MaterialNetwork.Verified(request.request(), "ready", cursor, cursor >= total(), issues); }
}
