package com.norlavio.neoforge;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2514;
import net.minecraft.class_2520;
import net.minecraft.class_4844;

/**
 * NBT probing and building helpers that check tag types explicitly instead of
 * relying on coercing getters.
 */
public final class Nbt {

    /**
     * Wildcard type for {@link #has}: accepts any numeric tag.
     */
    public static final int ANY_NUMERIC = 99;

    private Nbt() {
    }

    /**
     * Whether {@code name} holds a tag of {@code type} (0, the end type, for
     * "missing is fine"), or any numeric tag when {@code type} is
     * {@link #ANY_NUMERIC}.
     */
    public static boolean has(class_2487 tag, String name, int type) {
        class_2520 value = tag.method_10580(name);
        // A missing key passes only when type 0 was asked for; any present value fails a type-0
        // request unless its own id is 0.
        if (value == null) return type == 0;
        if (value.method_10711() == type) return true;
        // The numeric wildcard matches any numeric tag, whatever its id.
        return type == ANY_NUMERIC && value instanceof class_2514;
    }

    /**
     * The list at {@code name} if every element is of {@code type}, otherwise
     * an empty list.
     */
    public static class_2499 list(class_2487 tag, String name, int type) {
        // A missing key or a non-list value gives a fresh empty list, so callers can iterate
        // without a null check.
        if (!(tag.method_10580(name) instanceof class_2499 list)) return new class_2499();
        for (int i = 0; i < list.size(); i++) {
            // One element of another type rejects the whole list, not just that element; an empty
            // list passes and is returned as found.
            if (list.method_10534(i).method_10711() != type) return new class_2499();
        }
        return list;
    }

    /** An int array, empty when absent or the wrong shape. */
    public static int[] ints(class_2487 tag, String name) {
        return tag.method_10561(name).orElseGet(() -> new int[0]);
    }

    /** A long array, empty when absent or the wrong shape. */
    public static long[] longs(class_2487 tag, String name) {
        return tag.method_10565(name).orElseGet(() -> new long[0]);
    }

    /** A byte array, empty when absent or the wrong shape. */
    public static byte[] bytes(class_2487 tag, String name) {
        return tag.method_10547(name).orElseGet(() -> new byte[0]);
    }

    /** An int array element, empty when it is not one. */
    public static int[] ints(class_2499 list, int index) {
        return list.method_36111(index).orElseGet(() -> new int[0]);
    }

    /**
     * The element as a string, or its serialised form when it is not a string;
     * empty when the index is out of range.
     */
    public static String string(class_2499 list, int index) {
        // Bounds are checked here so an out-of-range or negative index gives "" instead of
        // reaching the list lookup.
        if (index < 0 || index >= list.size()) return "";
        class_2520 value = list.method_10534(index);
        // Non-string elements fall back to toString, so a numeric element still yields non-empty
        // text.
        return value.method_68658().orElseGet(value::toString);
    }

    /**
     * The type id shared by every element of {@code list}, 0 for an empty list,
     * or {@code -1} for a mixed list.
     */
    public static int elementType(class_2499 list) {
        // An empty list has no element to take a type from, so 0, the end type, stands in.
        if (list.isEmpty()) return 0;
        int type = list.method_10534(0).method_10711();
        for (int i = 1; i < list.size(); i++) {
            // The first element's type is the reference; the first mismatch returns -1 without
            // scanning the rest.
            if (list.method_10534(i).method_10711() != type) return -1;
        }
        return type;
    }

    /** Create a 4-int-array UUID representation. */
    public static class_2495 createUuid(UUID uuid) {
        return new class_2495(class_4844.method_26275(uuid));
    }

    /** Load a 4-int-array UUID representation. */
    public static UUID loadUuid(class_2520 uuid) {
        if (uuid instanceof class_2495 array) {
            // A UUID is 128 bits, four 32-bit ints; any other length is rejected rather than
            // padded or cut.
            if (array.size() != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + array.size() + '.');
            return class_4844.method_26276(array.method_10588());
        } else {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray, but found " + uuid);
        }
    }

    /**
     * True when {@code name} holds a four-int UUID array that {@link #uuid} can read.
     */
    public static boolean hasUuid(class_2487 tag, String name) {
        // Same test as uuid(), so true here means uuid() will not throw for this name.
        return tag.method_10580(name) instanceof class_2495 array && array.size() == 4;
    }

    /**
     * The UUID stored at {@code name}; throws when it is not a four-int array.
     */
    public static UUID uuid(class_2487 tag, String name) {
        if (tag.method_10580(name) instanceof class_2495 array && array.size() == 4) return class_4844.method_26276(array.method_10588());
        throw new IllegalArgumentException("Expected UUID-Array to be of length 4 at " + name);
    }

    public static void putUuid(class_2487 tag, String name, UUID uuid) {
        // Writes the four-int array form that hasUuid and uuid read back.
        tag.method_10539(name, class_4844.method_26275(uuid));
    }
}
