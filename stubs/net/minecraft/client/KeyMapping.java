// Stand-in for Minecraft's KeyMapping (the game cannot be had here).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A named action bound to a key. Every mapping made is listed by name; the keyboard and mouse
 * handlers press the mapping that the pressed key is bound to.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, KeyMapping> MAP = new LinkedHashMap<>();

    private final String name;
    /**
     * Never rebound in this stub, unlike the game's KeyMapping, which has setKey.
     */
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
        MAP.put(this.key, this);
    }

    /** Counts a click on the mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) {
            ++mapping.clickCount;
        }
    }

    /** Sets the held state of the mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean down) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) {
            mapping.setDown(down);
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.release();
        }
    }

    /** Indexes every mapping by the key it is bound to; of mappings sharing a key, the last made is kept. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.put(mapping.key, mapping);
        }
    }

    /** The mapping of this name, or null. */
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    /** Every mapping made, in the order made. */
    public static List<KeyMapping> all() {
        return new ArrayList<>(ALL.values());
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        --clickCount;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() {
        return name;
    }

    /** The key the mapping is bound to now. */
    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    @Override
    public String toString() {
        return name + " -> " + key.getName();
    }

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
