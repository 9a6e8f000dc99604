// Stand-in for Minecraft's DataFixers. The game's data fixer tables cannot be had here, so this fixer is a
// PASS-THROUGH: update returns its input unchanged, whatever the versions.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.schemas.Schema;
import com.mojang.serialization.Dynamic;

public final class DataFixers {
	private static final DataFixer FIXER = new DataFixer() {
		@Override
		public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
			return input;
		}

		@Override
		public Schema getSchema(int key) {
			return new Schema(key);
		}
	};

	private DataFixers() {
	}

	public static DataFixer getDataFixer() {
		return FIXER;
	}
}
