// Stand-in for DataFixerUpper's DataFixUtils (DataFixerUpper cannot be had here).
package com.mojang.datafixers;

public final class DataFixUtils {
	private DataFixUtils() {
	}

	/** The schema key of a data version: version * 10 plus the sub-version. */
	public static int makeKey(int version) {
		return makeKey(version, 0);
	}

	public static int makeKey(int version, int subVersion) {
		return version * 10 + subVersion;
	}
}
