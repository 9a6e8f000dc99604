// Stand-in for Minecraft's HolderLookup (the game cannot be had here).
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
	/** Access to the registries for reading and writing data; here every registry is a built-in one. */
	interface Provider {
		/** The ops that read and write data with these registries: the given ops, as every registry is a built-in one. */
		default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
			return ops;
		}

		@SuppressWarnings("unchecked")
		default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
			Registry<?> registry = BuiltInRegistries.byKey(key);
			if (registry == null) throw new IllegalStateException("Missing registry: " + key);
			return (Registry<T>) registry;
		}
	}
}
