package com.norlavio.platform;

import net.minecraft.class_2505;

/** NBT parsing size limits. */
public final class NbtBudget {
	private NbtBudget() {
	}

	/** Creates a parsing limit of the given number of bytes. */
	public static class_2505 create(long bytes) {
		return new class_2505(bytes);
	}

	/** Returns the unlimited parsing limit. */
	public static class_2505 unlimitedHeap() {
		return class_2505.field_11556;
	}
}
