// Stand-in for Minecraft's CreativeModeTabs (the game cannot be had here).
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
	public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = ResourceKey.create(
			ResourceKey.<CreativeModeTab>createRegistryKey(Identifier.withDefaultNamespace("creative_mode_tab")),
			Identifier.withDefaultNamespace("redstone_blocks"));

	private CreativeModeTabs() {
	}
}
