/*
 * Keeps the client-side state of survival build jobs in static fields: the latest progress per job
 * id, which job is shown, and a pending start request. start checks ready and sends a Start packet
 * carrying a fresh id. progress handles each event from the server: it resolves the pending
 * request, records restarts caused by rule changes, trims history to 64 entries and picks the job
 * to show. select steps through that history, and clear resets everything.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialSnapshot;
import com.norlavio.neoforge.network.SurvivalNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class SurvivalClient {
    static SurvivalNetwork.Progress current;
    /**
     * Latest progress per job id in first-seen order; putting an existing id again keeps its
     * position.
     */
    private static final LinkedHashMap<UUID, SurvivalNetwork.Progress> history = new LinkedHashMap<>();
    /**
     * Becomes true once the player steps through history. It then stops progress events for other
     * jobs from switching the shown job while it is finished.
     */
    private static boolean selected;
    /**
     * Id of a sent Start request that no progress event has answered yet; while it is set, ready
     * returns false.
     */
    private static UUID requested;
    static Component error = Component.empty();
    /**
     * System.nanoTime of the first CANCELLED event for a job whose reason starts with
     * rules_changed.
     */
    static long restartSeen;

    static void clear() {
        current = null;
        requested = null;
        selected = false;
        history.clear();
        error = Component.empty();
    }

    static boolean hasHistory() {
        // Stepping needs at least two jobs to move between.
        return history.size() > 1;
    }

    static void select(int direction) {
        if (history.isEmpty()) return;
        var values = new ArrayList<>(history.values());
        // An absent current gives -1, so direction 1 lands on the first entry. floorMod wraps, so
        // with 3 entries at index 0, direction -1 gives 2; values and keys share the same
        // insertion order.
        int at = current == null ? -1 : new ArrayList<>(history.keySet()).indexOf(current.id());
        current = values.get(Math.floorMod(at + direction, values.size()));
        selected = true;
        error = Component.empty();
    }

    static boolean active() {
        return current != null && !Set.of("COMPLETE", "CANCELLED").contains(current.status());
    }

    static boolean ready() {
        var minecraft = Minecraft.getInstance();
        MaterialSnapshot material = MaterialClient.snapshot;
        // A start needs no running job and no pending request, and a player who is neither
        // creative nor spectator. The material snapshot must be available, with no obstructions,
        // no unresolved blocks and nothing missing in any row.
        return !active() && requested == null && minecraft.player != null
                && !minecraft.player.isCreative() && !minecraft.player.isSpectator()
                && !MaterialClient.applying && MaterialClient.status.equals("ready")
                && material != null && !material.unavailable() && material.obstructions() == 0L
                && material.unresolved() == 0L
                && material.rows().stream().allMatch(row -> row.missing() == 0L);
    }

    static void start() {
        if (!ready()) return;
        selected = false;
        requested = UUID.randomUUID();
        error = Component.empty();
        var packet = new SurvivalNetwork.Start(requested, MaterialClient.source(), PreviewClient.filename,
                MaterialClient.draft());
        // The refusal text is taken before sending and shown only if sendToServer reports failure,
        // which also clears the pending request.
        var refusal = ClientPackets.refusal(packet);
        if (!ClientPackets.sendToServer(packet)) {
            requested = null;
            error = refusal;
        }
    }

    static void list() {
        ClientPackets.sendToServer(new SurvivalNetwork.Control(new UUID(0, 0), SurvivalNetwork.Action.LIST));
    }

    static void control(SurvivalNetwork.Action action) {
        if (current != null) ClientPackets.sendToServer(new SurvivalNetwork.Control(current.id(), action));
    }

    static void progress(SurvivalNetwork.ProgressEvent event) {
        var progress = event.progress;
        // REQUEST events answer a Start and never enter history; they only set the error for the
        // matching request. Any reason other than checking ends that request and asks for a fresh
        // list.
        if (progress.status().equals("REQUEST")) {
            if (progress.id().equals(requested)) {
                error = text("reason." + progress.reason());
                if (!progress.reason().equals("checking")) {
                    requested = null;
                    list();
                }
            }
            return;
        }
        var before = history.get(progress.id());
        // The time is taken only when the previous entry was not already CANCELLED, so repeated
        // events for the same cancellation don't move it.
        if (progress.status().equals("CANCELLED") && progress.reason().startsWith("rules_changed")
                && (before == null || !before.status().equals("CANCELLED"))) {
            restartSeen = System.nanoTime();
        }
        history.put(progress.id(), progress);
        // Eviction starts at the oldest end but skips the shown job; with more than 64 entries
        // there is always another entry, so orElseThrow is not reached.
        while (history.size() > 64) {
            var evicted = history.entrySet().stream().filter(entry -> current == null || !entry.getKey().equals(current.id()))
                    .findFirst().orElseThrow();
            history.remove(evicted.getKey());
        }
        // The answer to our own request is always shown. Otherwise the shown job switches when
        // nothing is shown, when the event updates it, or when the player has picked nothing, the
        // shown job is finished and the new one is still running.
        if (progress.id().equals(requested)) {
            requested = null;
            current = progress;
            error = Component.empty();
        } else if (current == null || current.id().equals(progress.id()) || !selected
                && !active() && !Set.of("COMPLETE", "CANCELLED").contains(progress.status())) {
            current = progress;
        }
    }

    static Component text(String key, Object... args) {
        return Component.translatable("norlavio.survival." + key, args);
    }

    static Component progressText() {
        // Recovery entries show a fixed title instead of done and total counts.
        return current == null ? text("none")
                : current.status().equals("RECOVERY") ? text("recovery_title")
                : text("progress", current.done(), current.total(),
                text("status." + current.status().toLowerCase(Locale.ROOT)));
    }

    static String recoveryDetails() {
        var progress = current;
        if (progress == null) return "";
        var global = progress.id().equals(new UUID(0, 0));
        // Builds multi-line text for the clipboard: the name, the job id or index label, the
        // reason, the world folder and a retention note.
        return progress.name() + "\n" + (global ? "World index" : "Job: " + progress.id())
                + "\n" + text("reason." + progress.reason()).getString()
                + "\nWorld folder: " + (global ? "data/norlavio/jobs.dat"
                : "data/norlavio/survival/" + progress.id() + "/") + "\n"
                + text("recovery_retained").getString();
    }
}
