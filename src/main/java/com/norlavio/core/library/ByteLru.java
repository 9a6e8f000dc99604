/*
 * Least-recently-used cache whose limit is total caller-supplied bytes rather than an entry count.
 * Values pushed out by eviction, by replacement with a different object, or by clear are passed to
 * onEvict.
 */
package com.norlavio.core.library;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** A cache bounded by the bytes its values hold; the least recently used values go first, handed to {@code onEvict}. */
public final class ByteLru<K, V> {
    private record Entry<V>(V value, long bytes) {}

    private final long capacity;
    private final Consumer<V> onEvict;
    /**
     * Access order makes get move an entry to the end, so iteration starts from the least recently
     * used entry.
     */
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long bytes;

    public ByteLru(long capacityBytes, Consumer<V> onEvict) {
        this.capacity = capacityBytes;
        this.onEvict = onEvict;
    }

    /** The value, now the most recently used; null when absent. */
    public V get(K key) {
        Entry<V> entry = entries.get(key);
        return entry == null ? null : entry.value();
    }

    /**
     * Unlike get, contains does not count as a use.
     */
    public boolean contains(K key) {
        return entries.containsKey(key);
    }

    public void put(K key, V value, long size) {
        // Putting the same value object again updates its size without passing it to onEvict.
        Entry<V> old = entries.put(key, new Entry<>(value, size));
        bytes += size;
        if (old != null) {
            bytes -= old.bytes();
            if (old.value() != value) onEvict.accept(old.value());
        }
        Iterator<Map.Entry<K, Entry<V>>> eldest = entries.entrySet().iterator();
        // Evicts from the oldest end until the total fits. The new entry is newest, so a value
        // larger than capacity evicts everything, itself last.
        while (bytes > capacity && eldest.hasNext()) {
            Entry<V> entry = eldest.next().getValue();
            eldest.remove();
            bytes -= entry.bytes();
            onEvict.accept(entry.value());
        }
    }

    public int size() {
        return entries.size();
    }

    public long bytes() {
        return bytes;
    }

    public void clear() {
        // Values are gathered before clearing, so onEvict runs only after the map is empty and
        // bytes is zero.
        var all = entries.values().stream().map(Entry::value).toList();
        entries.clear();
        bytes = 0L;
        all.forEach(onEvict);
    }
}
