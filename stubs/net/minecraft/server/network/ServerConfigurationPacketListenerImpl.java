// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl (the game cannot be had here).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * A joining client's configuration phase on the server: its tasks run one after another, each
 * started once the one before is completed. The phase is done when every task is, unless the
 * client was disconnected first. The host creates it, lets Fabric add tasks, starts it, and places
 * the player once {@link #isConfigured()}.
 */
public class ServerConfigurationPacketListenerImpl {
    private final Consumer<Packet<?>> sender;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;
    private boolean started;
    private Component disconnectReason;

    /** {@code sender} delivers packets to the client. */
    public ServerConfigurationPacketListenerImpl(GameProfile owner, Consumer<Packet<?>> sender) {
        this.sender = sender;
    }

    public void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    public void startConfiguration() {
        started = true;
        startNextTask();
    }

    public void completeTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: "
                    + (current == null ? null : current.type()) + ", requested: " + type);
        }
        current = null;
        startNextTask();
    }

    private void startNextTask() {
        if (current != null || !isAcceptingMessages()) return;
        current = tasks.poll();
        if (current != null) current.start(sender);
    }

    /** Whether every task completed and the client is still connected. */
    public boolean isConfigured() {
        return started && current == null && tasks.isEmpty() && isAcceptingMessages();
    }

    public boolean isAcceptingMessages() {
        return disconnectReason == null;
    }

    public void disconnect(Component reason) {
        if (disconnectReason != null) return;
        // Only recorded here, where the game also sends the reason to the client and closes the
        // connection.
        disconnectReason = reason;
        tasks.clear();
        current = null;
    }

    /** Why the client was disconnected, or null. */
    public Component getDisconnectReason() {
        return disconnectReason;
    }
}
