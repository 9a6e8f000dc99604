// Stand-in for Minecraft's StateDefinition (the game cannot be had here).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Every state of a block: one per combination of its property values. A state's index is a mixed-radix
 * number over the properties (sorted by name), so changing one value moves the index by a fixed stride.
 */
public final class StateDefinition {
	private final Map<String, Property<?>> properties = new LinkedHashMap<>();
	private final List<Property<?>> ordered;
	private final int[] strides;
	private final List<BlockState> states;

	private StateDefinition(Block owner, List<Property<?>> sorted) {
		ordered = List.copyOf(sorted);
		ordered.forEach(property -> properties.put(property.getName(), property));
		strides = new int[sorted.size()];
		int count = 1;
		for (int i = sorted.size() - 1; i >= 0; i--) {
			strides[i] = count;
			count *= sorted.get(i).getPossibleValues().size();
		}
		List<BlockState> all = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			Comparable<?>[] values = new Comparable<?>[sorted.size()];
			for (int p = 0; p < sorted.size(); p++) {
				List<?> possible = sorted.get(p).getPossibleValues();
				values[p] = (Comparable<?>) possible.get(index / strides[p] % possible.size());
			}
			all.add(new BlockState(owner, this, index, values));
		}
		states = List.copyOf(all);
	}

	public Property<?> getProperty(String name) {
		return properties.get(name);
	}

	public Collection<Property<?>> getProperties() {
		return properties.values();
	}

	public List<BlockState> getPossibleStates() {
		return states;
	}

	int position(Property<?> property) {
		return ordered.indexOf(property);
	}

	BlockState withValue(BlockState state, int position, Comparable<?> value) {
		List<?> possible = ordered.get(position).getPossibleValues();
		int now = possible.indexOf(state.valueAt(position));
		int wanted = possible.indexOf(value);
		if (wanted < 0) throw new IllegalArgumentException("Cannot set property to " + value + " on " + state);
		return states.get(state.index() + (wanted - now) * strides[position]);
	}

	public static final class Builder {
		private final Block owner;
		private final List<Property<?>> properties = new ArrayList<>();

		public Builder(Block owner) {
			this.owner = owner;
		}

		/**
		 * Unlike the game's builder, which also rejects a property name outside lowercase letters,
		 * digits and underscores and a property with fewer than two values, this stub checks only
		 * for a duplicate name.
		 */
		public Builder add(Property<?>... added) {
			for (Property<?> property : added) {
				if (properties.stream().anyMatch(known -> known.getName().equals(property.getName()))) {
					throw new IllegalArgumentException("Duplicate property " + property.getName() + " on " + owner);
				}
				properties.add(property);
			}
			return this;
		}

		public StateDefinition create() {
			List<Property<?>> sorted = new ArrayList<>(properties);
			sorted.sort(Comparator.comparing(Property::getName));
			return new StateDefinition(owner, sorted);
		}
	}
}
