/*
 * Holds a player's choices for material inspection and placement: where items may come from, which
 * slots and positions to leave alone, block substitutions, saved-data handling and pacing. Every
 * instance holds validated immutable copies, and changes are made by building a new instance.
 */
package com.norlavio.neoforge.material;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

public record MaterialOptions(SourceMode mode, Set<Integer> protectedSlots, Set<BlockPos> excluded,
		Map<BlockPos, Direction> sides, Map<Identifier, Identifier> substitutions,
		Map<Identifier, DataChoice> dataChoices, int rate, boolean sounds, boolean particles) {
	public enum SourceMode { CONTAINERS, INVENTORY, BOTH }
	public enum DataChoice {
		PRESERVE, DEFAULTS, MANUAL, SKIP;
		/**
		 * Choices offered in the picker; SKIP is left out.
		 */
		public static final List<DataChoice> PICKER = List.of(PRESERVE, DEFAULTS, MANUAL);
	}

	public MaterialOptions(SourceMode mode, Set<Integer> protectedSlots, Set<BlockPos> excluded,
			Map<BlockPos, Direction> sides, Map<Identifier, Identifier> substitutions) {
		// Defaults: no data choices, rate 20, sounds and particles on.
		this(mode, protectedSlots, excluded, sides, substitutions, Map.of(), 20, true, true);
	}
	public static final MaterialOptions DEFAULT = new MaterialOptions(
			SourceMode.BOTH, Set.of(), Set.of(), Map.of(), Map.of());

	public MaterialOptions {
		Objects.requireNonNull(mode);
		protectedSlots = Set.copyOf(protectedSlots);
		// Positions are stored immutable so a mutable BlockPos cannot change its hash after
		// entering the set.
		excluded = excluded.stream().map(BlockPos::immutable).collect(Collectors.toUnmodifiableSet());
		var immutableSides = new HashMap<BlockPos, Direction>();
		// A null side throws NullPointerException.
		sides.forEach((pos, side) -> immutableSides.put(pos.immutable(), Objects.requireNonNull(side)));
		sides = Map.copyOf(immutableSides);
		substitutions = Map.copyOf(substitutions);
		dataChoices = Map.copyOf(dataChoices);
		// Slots must be 0 to 35, the 36 inventory slots MaterialInspection reads; positions are
		// capped at 256, maps at 1024, and rate must be 1 to 200.
		if (protectedSlots.stream().anyMatch(s -> s < 0 || s >= 36) || excluded.size() > 256
				|| sides.size() > 256 || substitutions.size() > 1024 || dataChoices.size() > 1024
				|| rate < 1 || rate > 200)
			throw new IllegalArgumentException("Invalid material options");
	}
	/**
	 * Each of these copies replaces one group of fields and goes back through the compact
	 * constructor, so the result is validated again.
	 */
	public MaterialOptions sources(SourceMode mode, Set<Integer> slots, Set<BlockPos> excluded,
			Map<BlockPos, Direction> sides) {
		return new MaterialOptions(mode, slots, excluded, sides, substitutions, dataChoices, rate, sounds, particles);
	}
	public MaterialOptions decisions(Map<Identifier, Identifier> substitutions,
			Map<Identifier, DataChoice> choices) {
		return new MaterialOptions(mode, protectedSlots, excluded, sides, substitutions, choices, rate, sounds, particles);
	}
	public MaterialOptions pace(int rate, boolean sounds, boolean particles) {
		return new MaterialOptions(mode, protectedSlots, excluded, sides, substitutions, dataChoices, rate, sounds, particles);
	}
}
