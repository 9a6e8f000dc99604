// Stand-in for Minecraft's TextureAtlas (the game cannot be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Sprites packed into one texture; with no resource pack loaded, every sprite is a blank placeholder. */
public class TextureAtlas extends DynamicTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) {
        super(location::toString, new NativeImage(16, 16, true));
        this.location = location;
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, sprite -> new TextureAtlasSprite(location, sprite));
    }
}
