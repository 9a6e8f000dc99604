// Stand-in for Minecraft's Util: the shared worker pools, the clock and the host platform (the game cannot be had here).
package net.minecraft.util;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
	private static final ExecutorService BACKGROUND = pool("Worker-Main-", Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
	private static final ExecutorService IO = Executors.newCachedThreadPool(factory("IO-Worker-"));

	private Util() {
	}

	private static ExecutorService pool(String name, int threads) {
		return Executors.newFixedThreadPool(threads, factory(name));
	}

	private static java.util.concurrent.ThreadFactory factory(String name) {
		AtomicInteger count = new AtomicInteger(1);
		return task -> {
			Thread thread = new Thread(task, name + count.getAndIncrement());
			thread.setDaemon(true);
			return thread;
		};
	}

	public static ExecutorService backgroundExecutor() {
		return BACKGROUND;
	}

	public static ExecutorService ioPool() {
		return IO;
	}

	/** Milliseconds of a monotonic clock. */
	public static long getMillis() {
		return System.nanoTime() / 1_000_000L;
	}

	public static OS getPlatform() {
		String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		if (name.contains("win")) {
			return OS.WINDOWS;
		}
		if (name.contains("mac")) {
			return OS.OSX;
		}
		if (name.contains("solaris") || name.contains("sunos")) {
			return OS.SOLARIS;
		}
		if (name.contains("linux") || name.contains("unix")) {
			return OS.LINUX;
		}
		return OS.UNKNOWN;
	}

	public enum OS {
		LINUX,
		SOLARIS,
		WINDOWS,
		OSX,
		UNKNOWN
	}
}
