// Stand-in for Minecraft's SignText (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.DyeColor;

/**
 * One side of a sign: four lines, the lines shown to filtered players (or none), the dye colour and the glow.
 * Saved as {messages, filtered_messages, color, has_glowing_text}.
 */
public record SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean hasGlowingText) {
	public static final Codec<SignText> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encode(SignText text, DynamicOps<T> ops, T prefix) {
			CompoundTag tag = new CompoundTag();
			tag.put("messages", lines(text.messages));
			if (text.filteredMessages != null) tag.put("filtered_messages", lines(text.filteredMessages));
			tag.put("color", StringTag.valueOf(text.color.getSerializedName()));
			tag.put("has_glowing_text", ByteTag.valueOf(text.hasGlowingText));
			return DataResult.success(NbtOps.INSTANCE.convertTo(ops, tag));
		}

		@Override
		public <T> DataResult<Pair<SignText, T>> decode(DynamicOps<T> ops, T input) {
			if (!(ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag)) {
				return DataResult.error(() -> "Sign text is not a compound: " + input);
			}
			List<Component> messages = lines(tag.get("messages"));
			if (messages == null) return DataResult.error(() -> "Sign text needs four messages: " + tag);
			// A missing filtered_messages stays null here, and encode then leaves it out, whereas
			// the game's SignText fills the filtered lines with the plain messages, so they are
			// never absent.
			List<Component> filtered = null;
			if (tag.contains("filtered_messages")) {
				filtered = lines(tag.get("filtered_messages"));
				if (filtered == null) return DataResult.error(() -> "Sign text needs four filtered messages: " + tag);
			}
			DyeColor color = DyeColor.byName(tag.getStringOr("color", "black"), null);
			if (color == null) return DataResult.error(() -> "Unknown sign colour: " + tag.get("color"));
			return DataResult.success(Pair.of(new SignText(messages, filtered, color,
					tag.getBooleanOr("has_glowing_text", false)), ops.empty()));
		}
	};

	private static Tag lines(List<Component> lines) {
		ListTag list = new ListTag();
		for (Component line : lines) list.add(ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE, line).getOrThrow());
		return list;
	}

	/** The four lines of a list tag, or null when it is not a list of four text components. */
	private static List<Component> lines(Tag tag) {
		if (!(tag instanceof ListTag list) || list.size() != 4) return null;
		List<Component> lines = new ArrayList<>();
		for (Tag line : list) {
			DataResult<Component> parsed = ComponentSerialization.CODEC.parse(NbtOps.INSTANCE, line);
			if (parsed.result().isEmpty()) return null;
			lines.add(parsed.result().get());
		}
		return List.copyOf(lines);
	}
}
