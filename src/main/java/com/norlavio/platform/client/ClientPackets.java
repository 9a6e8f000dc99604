/*
 * Decides whether a custom payload may go to the server and sends it or reports why not. refusal
 * checks, in order, for a live connection, whether the server has the mod, and whether the encoded
 * size fits that payload's limit. sendToServer sends only when refusal returns null and otherwise
 * shows the refusal as a toast. This class keeps no state of its own.
 */
package com.norlavio.platform.client;

import com.norlavio.neoforge.client.ClientBridge;
import com.norlavio.platform.VigenereNetworkRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Outbound packets to the server, refused with a toast when they cannot be sent.
 */
public final class ClientPackets {

	private ClientPackets() {
	}

	public static boolean serverHasMod() {
		return VigenereNetworkRegistry.serverHasMod();
	}

	/**
	 * Sends the packet if there is somewhere to send it, and answers whether it went.
	 */
	public static boolean sendToServer(CustomPacketPayload payload) {
		Component refused = refusal(payload);

		if (refused == null) {
			VigenereNetworkRegistry.sendToServer(payload);

			return true;
		}

		// Without a connection the refusal is the lost-connection text and no toast is shown, so
		// the caller only gets false.
		if (Minecraft.getInstance().getConnection() != null) {
			show(refused);
		}

		return false;
	}

	public static Component refusal(CustomPacketPayload payload) {
		ClientPacketListener listener = Minecraft.getInstance().getConnection();

		if (listener == null) {
			return Component.translatable("disconnect.lost");
		}

		if (!serverHasMod()) {
			return Component.translatable("norlavio.network.not_on_server");
		}

		int bytes = VigenereNetworkRegistry.encodedSize(payload, listener.registryAccess());
		int ceiling = VigenereNetworkRegistry.limit(payload);

		// The size is measured against the live connection's registry access, so it needs the
		// listener checked above.
		if (bytes > ceiling) {
			return tooLarge(bytes, ceiling);
		}

		// Null means nothing blocks the send; sendToServer relies on this.
		return null;
	}

	public static Component tooLarge(int bytes, int ceiling) {
		// Bytes round up and the ceiling rounds down to kilobytes, so 1025 bytes against a 1024
		// ceiling reads as (1025+1023)/1024 = 2 over 1024/1024 = 1.
		return Component.translatable("norlavio.network.too_large", (bytes + 1023) / 1024, ceiling / 1024);
	}

	private static void show(Component text) {
		SystemToast.addOrUpdate(ClientBridge.toasts(Minecraft.getInstance()),
			SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
			Component.translatable("norlavio.network.title"),
			text);
	}
}
