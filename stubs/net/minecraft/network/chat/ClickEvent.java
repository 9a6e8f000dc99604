// Stand-in for Minecraft's ClickEvent, what clicking a piece of text does (the game cannot be had here).
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
	record OpenUrl(URI uri) implements ClickEvent {
	}
}
