// Stand-in for Minecraft's TextureManager (the game cannot be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Textures by id. An id never registered reads as a blank placeholder, as no resource pack is loaded here. */
public class TextureManager {
    private static final int PLACEHOLDER_SIZE = 16;

    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture getTexture(Identifier id) {
        return byPath.computeIfAbsent(id, missing -> new DynamicTexture(missing::toString,
                new NativeImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, true)));
    }

    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
