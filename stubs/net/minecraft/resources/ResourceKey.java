// Stand-in for Minecraft's ResourceKey, an id within a named registry (the game cannot be had here).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
	private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

	private final Identifier registryName;
	private final Identifier identifier;

	private ResourceKey(Identifier registryName, Identifier identifier) {
		this.registryName = registryName;
		this.identifier = identifier;
	}

	public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, Identifier identifier) {
		return create(registry.identifier, identifier);
	}

	public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(Identifier registryName) {
		return create(Identifier.withDefaultNamespace("root"), registryName);
	}

	@SuppressWarnings("unchecked")
	private static <T> ResourceKey<T> create(Identifier registryName, Identifier identifier) {
		return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + identifier, key -> new ResourceKey<>(registryName, identifier));
	}

	public Identifier identifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registryName + " / " + identifier + "]";
	}
}
