package com.norlavio.neoforge.client;

import com.norlavio.core.locks.BlueprintIds;
import com.norlavio.core.locks.BlueprintLocks;
import com.norlavio.neoforge.network.BlueprintLockNetwork;

import java.lang.ref.WeakReference;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** Lock snapshots sent by the server, used only for the connection that sent them. */
final class BlueprintLockClient {
    private static BlueprintLocks locks = BlueprintLocks.NONE;
    private static int revision;
    /**
     * Held weakly so a closed connection is not kept alive by this field.
     */
    private static WeakReference<Object> connection = new WeakReference<>(null);
    private static int changes;

    static void receive(BlueprintLockNetwork.SnapshotEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener current = mc.getConnection();
        if (current == null) return;
        var snapshot = event.snapshot;
        // A same-connection snapshot that is not newer is ignored; a new connection accepts any
        // revision.
        if (current == connection.get() && snapshot.revision() <= revision) return;
        connection = new WeakReference<>(current);
        revision = snapshot.revision();
        locks = snapshot.locks();
        // Screens can compare this counter to notice new snapshots.
        changes++;
        if (ClientBridge.screen(mc) instanceof LibraryScreen library) library.locksChanged();
    }

    static void clear() {
        // The counter only moves when something was actually held.
        if (connection.get() != null || locks != BlueprintLocks.NONE) {
            locks = BlueprintLocks.NONE;
            revision = 0;
            connection = new WeakReference<>(null);
            changes++;
        }
    }

    private static BlueprintLocks current() {
        Minecraft mc = Minecraft.getInstance();
        // Locks apply only to the connection that sent them; otherwise NONE is used.
        return mc.getConnection() != null && mc.getConnection() == connection.get()
                ? locks : BlueprintLocks.NONE;
    }
    static int changes() { return changes; }
    static boolean visible(Path relativePath) {
        return current().visible(BlueprintIds.of(relativePath.toString()));
    }
    private BlueprintLockClient() {}
}
