/*
 * Checks a schematic placement against the server level in small time-boxed batches and gathers
 * mismatches for a verification reply. One cursor walks the cells and then the entities, starting
 * at the request's cursor so a later scan can resume where result() stopped. With at most 4,096
 * entities, tick first counts each entity's id-and-position key so duplicates are known before any
 * entity is inspected. Each issue must pass the request's kind filter to be kept.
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

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

public final class VerificationScan {
    /**
     * Allowed filter values: "all" keeps every issue, and any other value keeps only issues of
     * that exact kind.
     */
    public static final Set<String> FILTERS = Set.of(
            "all",
            "missing",
            "block",
            "state",
            "data",
            "unloaded",
            "unsupported",
            "entity_missing",
            "entity_data",
            "entity_unsupported"
    );

    private final class_3222 player;
    private final SchematicData data;
    private final MaterialNetwork.Verify request;
    private final List<MaterialNetwork.Issue> issues = new ArrayList<>();
    /**
     * Index over the cells followed by the entities, from 0 to total(); indexes past the cells
     * address entities.
     */
    private int cursor;
    private int steps;
    private int entityLocations;
    /**
     * Counts entities per location() key; a count above 1 sends that entity to entity_unsupported.
     */
    private final Map<String, Integer> locations = new HashMap<>();

    public VerificationScan(class_3222 player, SchematicData data, MaterialNetwork.Verify request) {
        this.player = player;
        this.data = data;
        this.request = request;
        // A cursor equal to total() is accepted and gives a scan that is already done; layer -1
        // turns the layer test off.
        if (request.cursor() < 0 || request.cursor() > total() || request.layer() < -1 || !FILTERS.contains(request.filter())) {
            throw new IllegalArgumentException("verification");
        }
        cursor = request.cursor();
    }

    public void tick(long deadline) {
        for (int i = 0; i < 512 && !done() && System.nanoTime() < deadline; i++) {
            // The counting pass uses loop iterations but neither steps nor the cursor, and
            // finishes before any cell is checked.
            if (data.entityCount() <= 4_096 && entityLocations < data.entityCount()) {
                class_2487 wrapper = data.entities().get(entityLocations++);
                locations.merge(location(wrapper), 1, Integer::sum);
                continue;
            }
            // With 100 cells, cursor 103 checks entity 3.
            if (cursor >= data.cells().size()) {
                entity(cursor++ - data.cells().size());
                steps++;
                continue;
            }
            SchematicData.Cell cell = data.cells().get(cursor++);
            steps++;
            // Layer is relative to the bounds' minimum y: layer 2 with minimum y 60 checks only
            // cells at y 62, and skipped cells still count as steps.
            if (SchematicData.empty(cell.state())
                    || request.layer() >= 0 && cell.position().method_10264() != data.bounds().min().y() + request.layer()) {
                continue;
            }
            PlacementTransform transform = request.draft().transform();
            var target = transform.apply(new GridPos(cell.position().method_10263(), cell.position().method_10264(), cell.position().method_10260()));
            class_2338 pos = new class_2338(target.x(), target.y(), target.z());
            String kind = "";
            String expected = "";
            String actual = "";
            // The first failing check sets kind, in this order: unloaded chunk, different block,
            // different state, then saved block data; an empty kind means the cell matches.
            try {
                class_2680 desired = BlockTransforms.apply(cell.state(), transform, false);
                expected = desired.toString();
                // Never load a chunk just to verify it; unloaded positions are only reported.
                if (player.method_51469().method_14178().method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4) == null) {
                    kind = "unloaded";
                } else {
                    class_2680 found = player.method_51469().method_8320(pos);
                    actual = found.toString();
                    // A different block is reported as missing when method_26215 holds for the
                    // found state, otherwise as block.
                    if (!found.method_27852(desired.method_26204())) {
                        kind = found.method_26215() ? "missing" : "block";
                    } else if (found != desired) {
                        kind = "state";
                    } else {
                        class_2487 selected = SavedBlockData.select(cell, data.dataVersion(), transform, false, player.method_51469().method_30349());
                        if (!SavedBlockData.configurationMatches(player.method_51469(), pos, desired, selected, transform)) {
                            kind = "data";
                        }
                    }
                }
            } catch (IllegalArgumentException exception) {
                // States that cannot be built by this version are reported as unsupported.
                kind = "unsupported";
            }
            if (!kind.isEmpty() && (request.filter().equals("all") || request.filter().equals(kind))) {
                issues.add(new MaterialNetwork.Issue(pos, kind, clip(expected), clip(actual)));
            }
        }
    }

    /**
     * Only entities with the same saved id at exactly the same point share a key.
     */
    private static String location(class_2487 wrapper) {
        class_243 point = SavedEntityData.position(Nbt.list(wrapper, "pos", 6));
        // Negative zero is folded into zero so equal positions produce the same key.
        return wrapper.method_68568("nbt").method_68564("id", "")
                + ':' + (point.field_1352 == 0.0 ? 0.0 : point.field_1352)
                + ':' + (point.field_1351 == 0.0 ? 0.0 : point.field_1351)
                + ':' + (point.field_1350 == 0.0 ? 0.0 : point.field_1350);
    }

    private int total() {
        return data.cells().size() + data.entityCount();
    }

    private void entity(int index) {
        class_2487 wrapper = data.entities().get(index);
        class_243 local = SavedEntityData.position(Nbt.list(wrapper, "pos", 6));
        // Entities use the floor of their local y, so an entity at y 62.7 falls on y 62.
        if (request.layer() >= 0 && (int) Math.floor(local.field_1351) != data.bounds().min().y() + request.layer()) {
            return;
        }
        class_2338 pos = class_2338.method_49638(SavedEntityData.point(local, request.draft().transform()));
        // Entities are only inspected when there are at most 4,096 of them and the key is unique;
        // the expected text reported is the entity id.
        String kind = data.entityCount() <= 4_096
                && locations.getOrDefault(location(wrapper), 0) <= 1
                ? EntityVerification.inspect(player.method_51469(), wrapper, data.dataVersion(), request.draft().transform())
                : "entity_unsupported";
        if (!kind.isEmpty() && (request.filter().equals("all") || request.filter().equals(kind))) {
            issues.add(new MaterialNetwork.Issue(pos, kind, clip(wrapper.method_68568("nbt").method_68564("id", "")), ""));
        }
    }

    private static String clip(String text) {
        return text.length() > 512 ? text.substring(0, 512) : text;
    }

    public boolean done() {
        // Each iteration adds at most one issue and one step, and this is checked before every
        // iteration, so the caps of 64 and 32,768 are never exceeded.
        return cursor >= total() || issues.size() >= 64 || steps >= 32_768;
    }

    public MaterialNetwork.Verified result() {
        // Complete only when the cursor reached total(); a scan cut short by a cap returns its
        // cursor so a later request can resume from it.
        return new MaterialNetwork.Verified(request.request(), "ready", cursor, cursor >= total(), issues);
    }
}
