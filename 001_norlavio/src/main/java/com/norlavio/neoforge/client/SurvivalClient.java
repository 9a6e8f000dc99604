/*
 * Holds the client-side view of survival build jobs as static state: the job on display, a bounded
 * history of the latest progress for each job id, an outstanding start request and the error text
 * shown to the player. start sends a Start packet under a fresh UUID. progress receives every
 * server event, matches replies to that UUID and decides whether the incoming job replaces the one
 * on display. select lets the player step through the history, and the text helpers build the
 * translated strings and the clipboard details the screens display.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialSnapshot;
import com.norlavio.neoforge.network.SurvivalNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;

final class SurvivalClient {
    static SurvivalNetwork.Progress current;
    /**
     * Insertion order is kept, and updating an existing key keeps its place, so the first entry is
     * always the job that was added earliest.
     */
    private static final LinkedHashMap<UUID, SurvivalNetwork.Progress> history = new LinkedHashMap<>();
    /**
     * Set when the player browses with select; while set, new unfinished jobs no longer take over
     * the display automatically.
     */
    private static boolean selected;
    /**
     * UUID of a start request that has not yet produced a job; while non-null, ready() is false
     * and another start is blocked.
     */
    private static UUID requested;
    static class_2561 error = class_2561.method_43473();
    /**
     * System.nanoTime of the last transition into a rules_changed cancel.
     */
    static long restartSeen;

    static void clear() {
        current = null;
        requested = null;
        selected = false;
        history.clear();
        error = class_2561.method_43473();
    }

    /**
     * Browsing needs at least two entries to move between.
     */
    static boolean hasHistory() { return history.size() > 1; }

    static void select(int step) {
        if (history.isEmpty()) return;
        ArrayList<SurvivalNetwork.Progress> values = new ArrayList<>(history.values());
        // Finds the shown job's position in insertion order and wraps with floorMod; with three
        // entries, stepping -1 from index 0 gives floorMod(-1,3) = 2, the last one.
        int index = current == null ? -1 : new ArrayList<>(history.keySet()).indexOf(current.id());
        current = values.get(Math.floorMod(index + step, values.size()));
        selected = true;
        error = class_2561.method_43473();
    }
    static boolean active() {
        return current != null && !Set.of("COMPLETE", "CANCELLED").contains(current.status());
    }

    static boolean ready() {
        class_310 minecraft = class_310.method_1551();
        MaterialSnapshot snapshot = MaterialClient.snapshot;
        // A start is allowed only with no active or pending job, a player present and not a
        // spectator, materials ready and a snapshot with no obstructions, unresolved or missing
        // entries.
        return !active() && requested == null && minecraft.field_1724 != null && !minecraft.field_1724.method_68878()
            && !minecraft.field_1724.method_7325() && !MaterialClient.applying
            && MaterialClient.status.equals("ready") && snapshot != null && !snapshot.unavailable()
            && snapshot.obstructions() == 0 && snapshot.unresolved() == 0
            && snapshot.rows().stream().allMatch(row -> row.missing() == 0);
    }

    static void start() {
        if (!ready()) return;
        selected = false;
        requested = UUID.randomUUID();
        error = class_2561.method_43473();
        SurvivalNetwork.Start packet = new SurvivalNetwork.Start(
            requested, MaterialClient.source(), PreviewClient.filename, MaterialClient.draft());
        // The refusal text is built before sending and is shown only if the send fails, which also
        // clears the pending request.
        class_2561 issue = ClientPackets.refusal(packet);
        if (!ClientPackets.sendToServer(packet)) {
            requested = null;
            error = issue;
        }
    }

    static void list() {
        ClientPackets.sendToServer(new SurvivalNetwork.Control(new UUID(0, 0), SurvivalNetwork.Action.LIST));
    }

    static void control(SurvivalNetwork.Action action) {
        if (current != null) ClientPackets.sendToServer(new SurvivalNetwork.Control(current.id(), action));
    }

    static void progress(SurvivalNetwork.ProgressEvent event) {
        SurvivalNetwork.Progress value = event.progress;
        // REQUEST events answer a start request and never enter the history; only the one matching
        // our request is used, and every reason except "checking" ends the request and asks the
        // server for the job list again.
        if (value.status().equals("REQUEST")) {
            if (value.id().equals(requested)) {
                error = text("reason." + value.reason());
                if (!value.reason().equals("checking")) {
                    requested = null;
                    list();
                }
            }
            return;
        }
        SurvivalNetwork.Progress previous = history.get(value.id());
        // The time is recorded only when a job first reaches CANCELLED for rules_changed, so
        // repeated events do not reset it.
        if (value.status().equals("CANCELLED")
            && value.reason().startsWith("rules_changed")
            && (previous == null || !previous.status().equals("CANCELLED"))) {
            restartSeen = System.nanoTime();
        }
        history.put(value.id(), value);
        // Keep the history bounded, never evicting the job currently shown.
        while (history.size() > 64) {
            // With more than 64 entries at least one is not the shown job, so the search always
            // finds one to evict.
            Map.Entry<UUID, SurvivalNetwork.Progress> old = history.entrySet().stream()
                .filter(entry -> current == null || !entry.getKey().equals(current.id()))
                .findFirst()
                .orElseThrow();
            history.remove(old.getKey());
        }
        // The reply to our own request always becomes the shown job; otherwise an event replaces
        // the display only if nothing is shown, it updates the shown job, or the player has not
        // browsed, the shown job is finished and the new one is not.
        if (value.id().equals(requested)) {
            requested = null;
            current = value;
            error = class_2561.method_43473();
        } else if (current == null || current.id().equals(value.id())
            || !selected && !active() && !Set.of("COMPLETE", "CANCELLED").contains(value.status())) {
            current = value;
        }
    }

    static class_2561 text(String path, Object... arguments) {
        return class_2561.method_43469("norlavio.survival." + path, arguments);
    }

    static class_2561 progressText() {
        // RECOVERY gets its own title; every other status shows done/total plus the translated
        // status name.
        return current == null ? text("none")
            : current.status().equals("RECOVERY") ? text("recovery_title")
            : text("progress", current.done(), current.total(),
            text("status." + current.status().toLowerCase(Locale.ROOT)));
    }

    /**
     * Builds a multi-line text for the clipboard: job name, id, reason, and the world folder to
     * look in.
     */
    static String recoveryDetails() {
        SurvivalNetwork.Progress value = current;
        if (value == null) return "";
        boolean index = value.id().equals(new UUID(0, 0));
        return value.name() + "\n"
            + (index ? "World index" : "Job: " + value.id()) + "\n"
            + text("reason." + value.reason()).getString() + "\n"
            + "World folder: " + (index
                ? "data/norlavio_jobs.dat"
                : "data/norlavio/survival/" + value.id() + "/") + "\n"
            + text("recovery_retained").getString();
    }

}
