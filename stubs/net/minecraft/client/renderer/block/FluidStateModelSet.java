// Stand-in for Minecraft's FluidStateModelSet (the game cannot be had here): the fluid models (still and flowing
// sprites, tint) of the resource pack, none of which is loaded here.
package net.minecraft.client.renderer.block;

public class FluidStateModelSet {
}
