// Stand-in for Minecraft's TextureAtlasSprite (the game cannot be had here).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** One image packed into an atlas, by name. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final Identifier name;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier name) {
        this.atlasLocation = atlasLocation;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " in " + atlasLocation;
    }
}
