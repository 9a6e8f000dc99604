// Stand-in for Minecraft's TagKey (the game cannot be had here).
package net.minecraft.tags;

import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** A named set of registry values; here a tag knows its members itself, as the game's data packs cannot be had. */
public final class TagKey<T> {
	private final Identifier location;
	private final Predicate<T> members;

	TagKey(Identifier location, Predicate<T> members) {
		this.location = location;
		this.members = members;
	}

	public boolean contains(T value) {
		return members.test(value);
	}

	@Override
	public String toString() {
		return "TagKey[" + location + "]";
	}
}
