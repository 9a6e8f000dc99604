// Stand-in for Minecraft's TagValueOutput, a ValueOutput that builds a CompoundTag (the game cannot be had here).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
	private final ProblemReporter problems;
	private final DynamicOps<Tag> ops;
	private final CompoundTag output;

	private TagValueOutput(ProblemReporter problems, DynamicOps<Tag> ops, CompoundTag output) {
		this.problems = problems;
		this.ops = ops;
		this.output = output;
	}

	public static TagValueOutput createWithContext(ProblemReporter problems, net.minecraft.core.HolderLookup.Provider registries) {
		return new TagValueOutput(problems, registries.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
	}

	public CompoundTag buildResult() {
		return output;
	}

	@Override
	public <T> void store(String key, Codec<T> codec, T value) {
		codec.encodeStart(ops, value).resultOrPartial(error -> problems.report("Failed to encode " + key + ": " + error))
				.ifPresent(tag -> output.put(key, tag));
	}

	@Override
	public <T> void store(MapCodec<T> codec, T value) {
		codec.encode(value, ops, ops.mapBuilder()).build(ops.empty())
				.resultOrPartial(error -> problems.report("Failed to encode fields: " + error))
				.ifPresent(tag -> output.merge((CompoundTag) tag));
	}

	@Override
	public void putString(String key, String value) {
		output.putString(key, value);
	}

	@Override
	public void putInt(String key, int value) {
		output.putInt(key, value);
	}

	@Override
	public void putLong(String key, long value) {
		output.putLong(key, value);
	}

	@Override
	public void putDouble(String key, double value) {
		output.putDouble(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		output.putBoolean(key, value);
	}

	@Override
	public ValueOutput child(String key) {
		CompoundTag child = new CompoundTag();
		output.put(key, child);
		// The child writes problems to the parent's reporter as is here; Minecraft hands it a
		// child reporter that adds this key to problem paths.
		return new TagValueOutput(problems, ops, child);
	}
}
