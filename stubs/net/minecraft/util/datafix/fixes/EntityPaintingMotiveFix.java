// Stand-in for Minecraft's EntityPaintingMotiveFix: a painting's old motive name (e.g. "SkullAndRoses") becomes
// a namespaced id ("minecraft:skull_and_roses"); the three renames are the game's, the rest is lower-casing (the game cannot be had here).
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.schemas.Schema;
import com.mojang.serialization.Dynamic;

import java.util.Locale;
import java.util.Map;

public class EntityPaintingMotiveFix {
	private static final Map<String, String> RENAMES = Map.of(
			"donkeykong", "donkey_kong",
			"burningskull", "burning_skull",
			"skullandroses", "skull_and_roses");

	public EntityPaintingMotiveFix(Schema outputSchema, boolean changesType) {
	}

	public <T> Dynamic<T> fixTag(Dynamic<T> tag) {
		var motive = tag.get("Motive").get().result();
		if (motive.isEmpty() || motive.get().asString().isError()) {
			return tag;
		}
		String name = motive.get().asString("").toLowerCase(Locale.ROOT);
		var ops = tag.getOps();
		var fixed = ops.mergeToMap(tag.getValue(), ops.createString("Motive"),
				ops.createString("minecraft:" + RENAMES.getOrDefault(name, name)));
		return new Dynamic<>(ops, fixed.result().orElse(tag.getValue()));
	}
}
