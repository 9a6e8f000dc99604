package com.norlavio.platform;

import net.minecraft.nbt.NbtAccounter;

/** NBT parsing size limits. */
public final class NbtBudget {
	private NbtBudget() {
	}

	/** Creates a parsing limit of the given number of bytes. */
	public static NbtAccounter create(long bytes) {
		// The accounter keeps a running count, so make a new one for each read.
		return NbtAccounter.create(bytes);
	}

	/** Returns the unlimited parsing limit. */
	public static NbtAccounter unlimitedHeap() {
		// No size cap: the parse is limited only by available heap.
		return NbtAccounter.unlimitedHeap();
	}
}
