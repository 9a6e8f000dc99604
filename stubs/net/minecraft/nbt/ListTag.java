// Stand-in for Minecraft's ListTag, an NBT list that may mix element types (the game cannot be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements CollectionTag {
	/** Key of the compound that wraps a non-compound element when a list of mixed types is written. */
	private static final String WRAPPER_KEY = "";

	private final List<Tag> list;

	public ListTag() {
		this(new ArrayList<>());
	}

	ListTag(List<Tag> list) {
		this.list = list;
	}

	@Override
	public Tag get(int index) {
		return list.get(index);
	}

	@Override
	public Tag set(int index, Tag tag) {
		return list.set(index, tag);
	}

	@Override
	public void add(int index, Tag tag) {
		list.add(index, tag);
	}

	@Override
	public Tag remove(int index) {
		return list.remove(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public void clear() {
		list.clear();
	}

	public Optional<CompoundTag> getCompound(int index) {
		return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
	}

	public CompoundTag getCompoundOrEmpty(int index) {
		return getCompound(index).orElseGet(CompoundTag::new);
	}

	public Optional<int[]> getIntArray(int index) {
		return index >= 0 && index < size() && get(index) instanceof IntArrayTag tag
				? Optional.of(tag.getAsIntArray()) : Optional.empty();
	}

	private Optional<NumericTag> number(int index) {
		return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? Optional.of(tag) : Optional.empty();
	}

	public int getIntOr(int index, int fallback) {
		return number(index).map(NumericTag::intValue).orElse(fallback);
	}

	public float getFloatOr(int index, float fallback) {
		return number(index).map(NumericTag::floatValue).orElse(fallback);
	}

	public double getDoubleOr(int index, double fallback) {
		return number(index).map(NumericTag::doubleValue).orElse(fallback);
	}

	@Override
	public byte getId() {
		return TAG_LIST;
	}

	@Override
	public ListTag copy() {
		List<Tag> copy = new ArrayList<>(list.size());
		for (Tag tag : list) {
			copy.add(tag.copy());
		}
		return new ListTag(copy);
	}

	@Override
	public int sizeInBytes() {
		int size = 36 + 4 * list.size();
		for (Tag tag : list) {
			size += tag.sizeInBytes();
		}
		return size;
	}

	/** The one element type of the list, TAG_END when empty, or TAG_COMPOUND when types are mixed (written wrapped). */
	byte identifyRawElementType() {
		byte type = TAG_END;
		for (Tag tag : list) {
			if (type == TAG_END) {
				type = tag.getId();
			} else if (type != tag.getId()) {
				return TAG_COMPOUND;
			}
		}
		return type;
	}

	private boolean mixed() {
		return !list.isEmpty() && identifyRawElementType() == TAG_COMPOUND && list.stream().anyMatch(tag -> !(tag instanceof CompoundTag));
	}

	private static boolean isWrapper(CompoundTag tag) {
		return tag.size() == 1 && tag.contains(WRAPPER_KEY);
	}

	@Override
	public void write(DataOutput output) throws IOException {
		// Elements are wrapped here only when the list mixes types. The game wraps every compound
		// that isWrapper accepts whenever the element type is TAG_COMPOUND, even in a list of
		// compounds only.
		boolean wrap = mixed();
		output.writeByte(identifyRawElementType());
		output.writeInt(list.size());
		for (Tag tag : list) {
			if (wrap && (!(tag instanceof CompoundTag compound) || isWrapper(compound))) {
				CompoundTag wrapper = new CompoundTag();
				wrapper.put(WRAPPER_KEY, tag);
				wrapper.write(output);
			} else {
				tag.write(output);
			}
		}
	}

	/** Replaces each wrapper compound read from a file by the element it wraps. */
	void unwrap() {
		if (identifyRawElementType() != TAG_COMPOUND) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof CompoundTag compound && isWrapper(compound)) {
				list.set(i, compound.get(WRAPPER_KEY));
			}
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ListTag tag && list.equals(tag.list);
	}

	@Override
	public int hashCode() {
		return list.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				out.append(',');
			}
			out.append(list.get(i));
		}
		return out.append(']').toString();
	}
}
