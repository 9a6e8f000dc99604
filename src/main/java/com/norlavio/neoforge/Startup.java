package com.norlavio.neoforge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared startup entry; records which loader the mod runs on.
 */
public final class Startup {
	public static final String ID = "norlavio";
	private static final Logger LOGGER = LoggerFactory.getLogger("Simple Schematics");

	/**
	 * Volatile so that other threads see the name written by loaded. It stays null until some
	 * loader calls loaded.
	 */
	private static volatile String loader;

	private Startup() {
	}

	/**
	 * Called by each loader's entrypoint once the mod has been set up.
	 */
	public static void loaded(String loaderName) {
		loader = loaderName;
		LOGGER.info("Simple Schematics loaded on {}", loaderName);
	}

	/**
	 * Returns null before loaded has been called.
	 */
	public static String loader() {
		return loader;
	}
}
