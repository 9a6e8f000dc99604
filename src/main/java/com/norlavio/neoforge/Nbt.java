package com.norlavio.neoforge;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

/**
 * Typed-tag helpers. The getters type-check first and fall back to an empty
 * value when the key is absent or holds a tag of another type.
 */
public final class Nbt {
	/** {@link #has} type wildcard accepting any numeric tag. */
	public static final int ANY_NUMERIC = 99;

	private Nbt() {
	}

	/**
	 * A missing key matches only TAG_END, so TAG_END tests for absence. ANY_NUMERIC matches any
	 * numeric tag.
	 */
	public static boolean has(CompoundTag tag, String key, int type) {
		Tag value = tag.get(key);
		if (value == null) {
			return type == Tag.TAG_END;
		}
		if (value.getId() == type) {
			return true;
		}
		return type == ANY_NUMERIC && value instanceof NumericTag;
	}

	/**
	 * The list only if every entry is of {@code elementType}; otherwise an empty list.
	 */
	public static ListTag list(CompoundTag tag, String key, int elementType) {
		// One entry of another type rejects the whole list. An empty list passes the loop and is
		// returned.
		if (tag.get(key) instanceof ListTag list) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() != elementType) {
					return new ListTag();
				}
			}
			return list;
		}
		return new ListTag();
	}

	public static int[] ints(CompoundTag tag, String key) {
		// Absent keys and values of another type both yield a new empty array.
		return tag.getIntArray(key).orElseGet(() -> new int[0]);
	}

	public static long[] longs(CompoundTag tag, String key) {
		return tag.getLongArray(key).orElseGet(() -> new long[0]);
	}

	public static byte[] bytes(CompoundTag tag, String key) {
		return tag.getByteArray(key).orElseGet(() -> new byte[0]);
	}

	public static int[] ints(ListTag list, int index) {
		return list.getIntArray(index).orElseGet(() -> new int[0]);
	}

	public static String string(ListTag list, int index) {
		// An out-of-range index gives an empty string instead of throwing.
		if (index < 0 || index >= list.size()) {
			return "";
		}
		Tag value = list.get(index);
		// Entries that are not strings fall back to their toString form.
		return value.asString().orElseGet(value::toString);
	}

	/**
	 * The common element type of a list, {@link Tag#TAG_END} when empty, or -1
	 * when the entries are of mixed types.
	 */
	public static int elementType(ListTag list) {
		if (list.isEmpty()) {
			return Tag.TAG_END;
		}
		// For example, [int, int] returns the int type id, and [int, int, string] returns -1.
		int type = list.get(0).getId();
		for (int i = 1; i < list.size(); i++) {
			if (list.get(i).getId() != type) {
				return -1;
			}
		}
		return type;
	}

	public static IntArrayTag createUuid(UUID value) {
		return new IntArrayTag(UUIDUtil.uuidToIntArray(value));
	}

	/**
	 * The UUID behind an int-array tag of length 4; any other tag throws.
	 */
	public static UUID loadUuid(Tag tag) {
		// The length is checked separately so that the error can name the size found.
		if (tag instanceof IntArrayTag array) {
			if (array.size() != 4) {
				throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + array.size() + ".");
			}
			return UUIDUtil.uuidFromIntArray(array.getAsIntArray());
		}
		throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray, but found " + tag);
	}

	public static boolean hasUuid(CompoundTag tag, String key) {
		// This is the same test that uuid applies, so a true result means uuid will not throw for
		// this key.
		return tag.get(key) instanceof IntArrayTag array && array.size() == 4;
	}

	public static UUID uuid(CompoundTag tag, String key) {
		if (tag.get(key) instanceof IntArrayTag array && array.size() == 4) {
			return UUIDUtil.uuidFromIntArray(array.getAsIntArray());
		}
		throw new IllegalArgumentException("Expected UUID-Array to be of length 4 at " + key);
	}

	public static void putUuid(CompoundTag tag, String key, UUID value) {
		tag.putIntArray(key, UUIDUtil.uuidToIntArray(value));
	}
}
