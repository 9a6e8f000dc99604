/*
 * Keeps the client-side state of survival build jobs: the job on display (current), up to 64
 * recently reported jobs in arrival order, a pending start request and the last error text. start
 * sends a Start packet only when ready passes. ready needs no unfinished job on display, no
 * pending request, a local player that fails both mode checks, and a material snapshot with
 * nothing missing, obstructed or unresolved. Server reports arrive through progress, which settles
 * the pending request, updates the history and decides whether the report replaces current. select
 * lets the player step through the history, and clear resets all of it.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.SurvivalNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;

final class SurvivalClient {
    static SurvivalNetwork.Progress current;
    private static final LinkedHashMap<UUID, SurvivalNetwork.Progress> history = new LinkedHashMap<>();
    /**
     * Set while the player browses with select, so reports for other jobs no longer take over the
     * view until the next start.
     */
    private static boolean selected;
    /**
     * Id of a Start not yet answered; while it is set, ready returns false, so only one request is
     * pending at a time.
     */
    private static UUID requested;
    static class_2561 error = class_2561.method_43473();
    /**
     * System.nanoTime of the latest new rules_changed cancellation; SurvivalScreen uses it to
     * refresh older material checks.
     */
    static long restartSeen;

    static void clear() {
        current = null;
        requested = null;
        selected = false;
        history.clear();
        error = class_2561.method_43473();
    }

    static boolean hasHistory() { return history.size() > 1; }
    static void select(int direction) {
        if (history.isEmpty()) return;
        var values = new ArrayList<>(history.values());
        // With 3 entries and current at index 1, direction -1 gives floorMod(0, 3) = 0; from index
        // 0 it wraps to floorMod(-1, 3) = 2, the last entry. Without a current job the index is
        // -1.
        int index = current == null ? -1 : new ArrayList<>(history.keySet()).indexOf(current.id());
        current = values.get(Math.floorMod(index + direction, values.size()));
        selected = true; error = class_2561.method_43473();
    }
    /**
     * Every status except COMPLETE and CANCELLED counts as active, RECOVERY included, and a null
     * current does not.
     */
    static boolean active() { return current != null && !Set.of("COMPLETE", "CANCELLED").contains(current.status()); }
    static boolean ready() {
        var minecraft = class_310.method_1551(); var status = MaterialClient.snapshot;
        // The player must be present and fail both method_7337 and method_7325, and the material
        // check must be "ready" with no obstructions, unresolved entries or missing rows.
        return !active() && requested == null && minecraft.field_1724 != null && !minecraft.field_1724.method_7337()
                && !minecraft.field_1724.method_7325() && !MaterialClient.applying && MaterialClient.status.equals("ready")
                && status != null && !status.unavailable() && status.obstructions() == 0 && status.unresolved() == 0
                && status.rows().stream().allMatch(row -> row.missing() == 0);
    }
    static void start() {
        if (!ready()) return;
        // A fresh random id tags the request, so progress can recognise the REQUEST or job reply
        // that answers it.
        selected = false; requested = UUID.randomUUID(); error = class_2561.method_43473();
        ClientPackets.sendToServer(new SurvivalNetwork.Start(requested, MaterialClient.source(),
                PreviewClient.filename, MaterialClient.draft()));
    }
    static void list() {
        ClientPackets.sendToServer(new SurvivalNetwork.Control(new UUID(0L, 0L), SurvivalNetwork.Action.LIST));
    }
    static void control(SurvivalNetwork.Action action) {
        // Does nothing when no job is on display.
        if (current != null) ClientPackets.sendToServer(new SurvivalNetwork.Control(current.id(), action));
    }
    static void progress(SurvivalNetwork.ProgressEvent event) {
        var progress = event.progress;
        // REQUEST replies only update the error and the pending request; they never enter history
        // or become current.
        if (progress.status().equals("REQUEST")) {
            if (progress.id().equals(requested)) { error = text("reason." + progress.reason());
                // A "checking" reply keeps the request pending; any other reply ends it.
                if (!progress.reason().equals("checking")) { requested = null; SurvivalClient.list(); }
            }
            return;
        }
        var previous = history.get(progress.id());
        // The time is taken only when a job first becomes a rules_changed cancellation, so
        // repeated reports of the same cancelled job keep the earlier time.
        if (progress.status().equals("CANCELLED") && progress.reason().startsWith("rules_changed")
                && (previous == null || !previous.status().equals("CANCELLED")))
            restartSeen = System.nanoTime();
        history.put(progress.id(), progress);
        // Evicts the oldest entries in insertion order, skipping the job on display; putting an
        // existing id again keeps its old position.
        while (history.size() > 64) {
            var remove = history.entrySet().stream().filter(entry -> current == null || !entry.getKey().equals(current.id())).findFirst().orElseThrow();
            history.remove(remove.getKey());
        }
        // A reply to our own request always becomes current. Any other report does so if nothing
        // is shown, or if it updates the shown job. It also does when the player has not browsed,
        // the shown job is finished and the report is unfinished.
        if (progress.id().equals(requested)) { requested = null; current = progress; error = class_2561.method_43473(); }
        else if (current == null || current.id().equals(progress.id()) || !selected && !active()
                && !Set.of("COMPLETE", "CANCELLED").contains(progress.status())) current = progress;
    }

    static class_2561 text(String key, Object... args) { return class_2561.method_43469("norlavio.survival." + key, args); }
    static class_2561 progressText() {
        return current == null ? text("none")
                : current.status().equals("RECOVERY") ? text("recovery_title")
                : text("progress", current.done(), current.total(), text("status." + current.status().toLowerCase(Locale.ROOT)));
    }
    static String recoveryDetails() {
        var progress = current; if (progress == null) return "";
        // An id equal to new UUID(0L, 0L) is described as the world index with the index data
        // file; any other id points at that job's folder.
        boolean index = progress.id().equals(new UUID(0L, 0L));
        return progress.name() + "\n" + (index ? "World index" : "Job: " + progress.id())
                + "\n" + text("reason." + progress.reason()).getString()
                + "\nWorld folder: " + (index ? "data/norlavio_jobs.dat"
                : "data/norlavio/survival/" + progress.id() + "/") + "\n" + text("recovery_retained").getString();
    }
}
