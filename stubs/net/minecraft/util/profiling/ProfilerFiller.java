// Stand-in for Minecraft's ProfilerFiller; here nothing is profiled (the game cannot be had here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
