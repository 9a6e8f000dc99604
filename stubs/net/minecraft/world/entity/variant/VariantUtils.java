// Stand-in for Minecraft's VariantUtils (the game cannot be had here).
package net.minecraft.world.entity.variant;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.painting.PaintingVariants;
import net.minecraft.world.level.storage.ValueInput;

/** Reads an entity's "variant" id. Painting variants are the only variant registry held here. */
public final class VariantUtils {
    private VariantUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<Holder<T>> readVariant(ValueInput input, ResourceKey<Registry<T>> registryKey) {
        if (!registryKey.equals(Registries.PAINTING_VARIANT)) return Optional.empty();
        Registry<T> registry = (Registry<T>) (Registry<?>) PaintingVariants.REGISTRY;
        Identifier id = Identifier.tryParse(input.getStringOr("variant", ""));
        return id == null ? Optional.empty() : registry.get(id).map(holder -> (Holder<T>) holder);
    }
}
