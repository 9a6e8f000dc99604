// Stand-in for Minecraft's References, the names of the data types the data fixer knows (the game cannot be had here).
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {
	public static final DSL.TypeReference CHUNK = () -> "chunk";
	public static final DSL.TypeReference STRUCTURE = () -> "structure";
	public static final DSL.TypeReference BLOCK_STATE = () -> "block_state";

	private References() {
	}
}
