// Stand-in for Minecraft's Connection (the game cannot be had here): one end of the in-process link between the
// client and the integrated server; whoever makes it says what a disconnect does.
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Connection {
	private final Consumer<Component> onDisconnect;

	public Connection(Consumer<Component> onDisconnect) {
		this.onDisconnect = onDisconnect;
	}

	/**
	 * The game also closes the channel here.
	 */
	public void disconnect(Component reason) {
		onDisconnect.accept(reason);
	}
}
