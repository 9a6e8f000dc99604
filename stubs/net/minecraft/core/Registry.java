// Stand-in for Minecraft's Registry (the game cannot be had here).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Values by id, with a numeric id per value in registration order. A registry may have a factory that
 * makes the value for an id it does not hold yet (the block and item registries do), and a bootstrap
 * run before its first use (loading the class whose constants register themselves).
 */
public class Registry<T> {
	private final Function<Identifier, T> factory;
	private Runnable bootstrap;
	private final Map<Identifier, T> byKey = new HashMap<>();
	private final Map<T, Identifier> keys = new IdentityHashMap<>();
	private final Map<T, Integer> ids = new IdentityHashMap<>();
	private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
	private final List<T> byId = new ArrayList<>();

	public Registry(Function<Identifier, T> factory, Runnable bootstrap) {
		this.factory = factory;
		this.bootstrap = bootstrap;
	}

	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		registry.add(id, value);
		return value;
	}

	private synchronized void add(Identifier id, T value) {
		if (byKey.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
		if (keys.containsKey(value)) throw new IllegalStateException("Registered twice: " + value + " as " + id);
		byKey.put(id, value);
		keys.put(value, id);
		ids.put(value, byId.size());
		byId.add(value);
	}

	private void bootstrap() {
		Runnable run;
		synchronized (this) {
			run = bootstrap;
			bootstrap = null;
		}
		if (run != null) run.run();
	}

	private synchronized Holder.Reference<T> holder(T value) {
		return holders.computeIfAbsent(value, Holder.Reference::new);
	}

	public T getValueOrThrow(ResourceKey<T> key) {
		T value = getValue(key.identifier());
		if (value == null) throw new IllegalStateException("Missing key: " + key);
		return value;
	}

	/** The value for an id, made by the factory when there is one and the id is new; else null. */
	public T getValue(Identifier id) {
		if (id == null) return null;
		bootstrap();
		synchronized (this) {
			T value = byKey.get(id);
			if (value != null || factory == null) return value;
		}
		// The game never makes values on lookup; an unknown block or item id reads as its default,
		// air.
		T made = factory.apply(id);
		synchronized (this) {
			if (made != null && !byKey.containsKey(id)) add(id, made);
			return byKey.get(id);
		}
	}

	public boolean containsKey(Identifier id) {
		return getValue(id) != null;
	}

	public Optional<T> getOptional(Identifier id) {
		return Optional.ofNullable(getValue(id));
	}

	public Optional<Holder.Reference<T>> get(Identifier id) {
		return getOptional(id).map(this::holder);
	}

	public synchronized Identifier getKey(T value) {
		return keys.get(value);
	}

	public synchronized int getId(T value) {
		return ids.getOrDefault(value, -1);
	}

	public synchronized T byId(int id) {
		return id >= 0 && id < byId.size() ? byId.get(id) : null;
	}

	public int size() {
		bootstrap();
		synchronized (this) {
			return byId.size();
		}
	}

	/** The values registered or made so far. */
	public Stream<T> stream() {
		bootstrap();
		synchronized (this) {
			return List.copyOf(byId).stream();
		}
	}
}
