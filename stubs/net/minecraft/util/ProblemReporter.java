// Stand-in for Minecraft's ProblemReporter, where data loading reports what it had to skip (the game cannot be had here).
package net.minecraft.util;

public interface ProblemReporter {
	ProblemReporter DISCARDING = problem -> {
	};

	void report(String problem);
}
