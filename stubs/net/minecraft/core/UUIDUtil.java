// Stand-in for Minecraft's UUIDUtil (the game cannot be had here).
package net.minecraft.core;

import java.util.UUID;

public final class UUIDUtil {
	private UUIDUtil() {
	}

	public static int[] uuidToIntArray(UUID id) {
		long most = id.getMostSignificantBits();
		long least = id.getLeastSignificantBits();
		return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
	}

	public static UUID uuidFromIntArray(int[] parts) {
		return new UUID((long) parts[0] << 32 | parts[1] & 0xFFFFFFFFL, (long) parts[2] << 32 | parts[3] & 0xFFFFFFFFL);
	}
}
