package com.norlavio.neoforge;

/**
 * Optional mod integrations. On this version they are all switched off: no
 * compatibility class is loaded and no mod reports as present.
 */
public final class Integrations {
	public static final boolean ENABLED = false;

	private Integrations() {
	}

	/**
	 * Always throws, so every optional integration is treated as absent.
	 */
	public static Class<?> load(String fqcn) throws ClassNotFoundException {
		throw new ClassNotFoundException(fqcn + " (optional integrations are off on this version)");
	}

	/**
	 * Always false for every id.
	 */
	public static boolean loaded(String modId) {
		return false;
	}
}
