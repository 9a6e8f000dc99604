// Stand-in for Minecraft's Lighting (the game cannot be had here): the light directions that shade levels, items
// and entities; with nothing drawn, it holds no state.
package com.mojang.blaze3d.platform;

public class Lighting {
}
