// Stand-in for Minecraft's NbtAccounter, the size and depth limit applied while NBT is read (the game cannot be had here).
package net.minecraft.nbt;

public final class NbtAccounter {
	private static final int MAX_DEPTH = 512;

	private final long quota;
	private final int maxDepth;
	private long usage;
	private int depth;

	public NbtAccounter(long quota, int maxDepth) {
		this.quota = quota;
		this.maxDepth = maxDepth;
	}

	public static NbtAccounter create(long quota) {
		return new NbtAccounter(quota, MAX_DEPTH);
	}

	public static NbtAccounter unlimitedHeap() {
		return new NbtAccounter(Long.MAX_VALUE, MAX_DEPTH);
	}

	public void accountBytes(long bytes) {
		if (usage + bytes > quota) {
			throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " + "
					+ bytes + " bytes where max allowed: " + quota);
		}
		usage += bytes;
	}

	public void pushDepth() {
		if (depth >= maxDepth) {
			throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
		}
		depth++;
	}

	/**
	 * Depth is decremented with no floor in this stub, so an unmatched call takes it below zero;
	 * Minecraft's NbtAccounter throws an NbtAccounterException when depth is popped at the top
	 * level.
	 */
	public void popDepth() {
		depth--;
	}
}
