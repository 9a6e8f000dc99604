// Stand-in for Minecraft's InactiveProfiler, the profiler that records nothing (the game cannot be had here).
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
	public static final InactiveProfiler INSTANCE = new InactiveProfiler();

	private InactiveProfiler() {
	}
}
