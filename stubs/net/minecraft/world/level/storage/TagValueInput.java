// Stand-in for Minecraft's TagValueInput, a ValueInput that reads a CompoundTag (the game cannot be had here).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
	private final ProblemReporter problems;
	private final net.minecraft.core.HolderLookup.Provider registries;
	private final DynamicOps<Tag> ops;
	private final CompoundTag input;

	private TagValueInput(ProblemReporter problems, net.minecraft.core.HolderLookup.Provider registries, CompoundTag input) {
		this.problems = problems;
		this.registries = registries;
		this.ops = registries.createSerializationContext(NbtOps.INSTANCE);
		this.input = input;
	}

	public static ValueInput create(ProblemReporter problems, net.minecraft.core.HolderLookup.Provider registries, CompoundTag input) {
		return new TagValueInput(problems, registries, input);
	}

	@Override
	public <T> Optional<T> read(String key, Codec<T> codec) {
		Tag tag = input.get(key);
		if (tag == null) {
			return Optional.empty();
		}
		return codec.parse(ops, tag).resultOrPartial(error -> problems.report("Failed to read " + key + ": " + error));
	}

	@Override
	public <T> Optional<T> read(MapCodec<T> codec) {
		return ops.getMap(input).flatMap(fields -> codec.decode(ops, fields))
				.resultOrPartial(error -> problems.report("Failed to read fields: " + error));
	}

	@Override
	public String getStringOr(String key, String fallback) {
		return input.getStringOr(key, fallback);
	}

	@Override
	public int getIntOr(String key, int fallback) {
		return input.getIntOr(key, fallback);
	}

	@Override
	public boolean getBooleanOr(String key, boolean fallback) {
		return input.getBooleanOr(key, fallback);
	}

	@Override
	public ValueInput childOrEmpty(String key) {
		// The child reports through the parent's reporter unchanged here, while Minecraft gives it
		// a child reporter that adds this key to problem paths.
		return new TagValueInput(problems, registries, input.getCompoundOrEmpty(key));
	}
}
