// Stand-in for Minecraft's Util: the shared worker pools, the clock and the host platform (the game cannot be had here).
package net.minecraft.util;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
	/**
	 * A fixed thread pool here; the game uses a fork-join pool, also capped at 255 threads.
	 */
	private static final ExecutorService BACKGROUND = pool("Worker-Main-", Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
	private static final ExecutorService IO = new Workers(0, Integer.MAX_VALUE, new SynchronousQueue<>(), factory("IO-Worker-"));

	private Util() {
	}

	private static ExecutorService pool(String name, int threads) {
		return new Workers(threads, threads, new LinkedBlockingQueue<>(), factory(name));
	}

	private static ThreadFactory factory(String name) {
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

	/** A pool that counts each task given to it until it has run, so that the host can wait for its work. */
	public static final class Workers extends ThreadPoolExecutor {
		private final AtomicInteger unfinished = new AtomicInteger();

		private Workers(int threads, int most, BlockingQueue<Runnable> queue, ThreadFactory factory) {
			super(threads, most, 60L, TimeUnit.SECONDS, queue, factory);
		}

		@Override
		public void execute(Runnable task) {
			unfinished.incrementAndGet();
			super.execute(task);
		}

		@Override
		protected void afterExecute(Runnable task, Throwable failure) {
			unfinished.decrementAndGet();
		}

		/** Whether a task given to the pool has not finished yet. */
		public boolean working() {
			return unfinished.get() > 0;
		}
	}

	public enum OS {
		LINUX,
		SOLARIS,
		WINDOWS,
		OSX,
		UNKNOWN
	}
}
