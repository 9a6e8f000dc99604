// Stand-in for Minecraft's BannerPatternLayers (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;

/**
 * The pattern layers of a banner, saved as a list of {pattern, color}. The banner pattern registry of a
 * world cannot be had here: a pattern is kept as its id or inline definition, checked for form only.
 */
public record BannerPatternLayers(List<Layer> layers) {
	public static final Codec<BannerPatternLayers> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encode(BannerPatternLayers value, DynamicOps<T> ops, T prefix) {
			// The prefix is ignored here, unlike a Minecraft list codec, which adds the layers to
			// it.
			ListTag list = new ListTag();
			for (Layer layer : value.layers) {
				CompoundTag entry = new CompoundTag();
				entry.put("pattern", layer.pattern.copy());
				entry.putString("color", layer.color.getSerializedName());
				list.add(entry);
			}
			return DataResult.success(NbtOps.INSTANCE.convertTo(ops, list));
		}

		@Override
		public <T> DataResult<Pair<BannerPatternLayers, T>> decode(DynamicOps<T> ops, T input) {
			if (!(ops.convertTo(NbtOps.INSTANCE, input) instanceof ListTag list)) {
				return DataResult.error(() -> "Banner patterns are not a list: " + input);
			}
			List<Layer> layers = new ArrayList<>();
			for (Tag value : list) {
				if (!(value instanceof CompoundTag entry)) return DataResult.error(() -> "Banner layer is not a compound: " + value);
				Tag pattern = entry.get("pattern");
				boolean named = pattern instanceof StringTag text && Identifier.tryParse(text.value()) != null;
				if (!named && !(pattern instanceof CompoundTag)) return DataResult.error(() -> "Bad banner pattern: " + pattern);
				DyeColor color = DyeColor.byName(entry.getStringOr("color", ""), null);
				if (color == null) return DataResult.error(() -> "Bad banner colour: " + entry.get("color"));
				layers.add(new Layer(pattern.copy(), color));
			}
			return DataResult.success(Pair.of(new BannerPatternLayers(List.copyOf(layers)), ops.empty()));
		}
	};

	public record Layer(Tag pattern, DyeColor color) {
	}
}
