// Stand-in for Minecraft's IdentifierException, thrown for an invalid namespace:path id (the game cannot be had here).
package net.minecraft;

public class IdentifierException extends RuntimeException {
	public IdentifierException(String message) {
		super(message);
	}
}
