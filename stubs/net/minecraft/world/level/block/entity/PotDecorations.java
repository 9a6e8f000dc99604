// Stand-in for Minecraft's PotDecorations (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** The items on the sides of a decorated pot (back, left, right, front); saved as a list of up to four item ids. */
public record PotDecorations(List<Item> sides) {
	public static final Codec<PotDecorations> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encode(PotDecorations decorations, DynamicOps<T> ops, T prefix) {
			ListTag list = new ListTag();
			for (Item side : decorations.sides) list.add(StringTag.valueOf(BuiltInRegistries.ITEM.getKey(side).toString()));
			return DataResult.success(NbtOps.INSTANCE.convertTo(ops, list));
		}

		@Override
		public <T> DataResult<Pair<PotDecorations, T>> decode(DynamicOps<T> ops, T input) {
			if (!(ops.convertTo(NbtOps.INSTANCE, input) instanceof ListTag list) || list.size() > 4) {
				return DataResult.error(() -> "Pot decorations are not a list of up to four items: " + input);
			}
			List<Item> sides = new ArrayList<>();
			for (Tag entry : list) {
				Identifier id = entry instanceof StringTag text ? Identifier.tryParse(text.value()) : null;
				Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
				if (item == null) return DataResult.error(() -> "Unknown pot decoration item: " + entry);
				sides.add(item);
			}
			// The sides are kept as a list exactly as long as the one read, with none filled in,
			// whereas the game's record holds four optional sides and pads missing ones as empty.
			return DataResult.success(Pair.of(new PotDecorations(List.copyOf(sides)), ops.empty()));
		}
	};
}
