// Stand-in for Minecraft's InputConstants (the game cannot be had here).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Keys and mouse buttons. This Minecraft reads input through SDL: keys are SDL scancodes,
 * mouse buttons count from 1 (left) and the modifier bits are SDL's (left and right of each).
 */
public final class InputConstants {
    public static final int MOD_SHIFT = 0x0003;
    public static final int MOD_CONTROL = 0x00C0;
    public static final int MOD_SUPER = 0x0C00;

    public static final int RELEASE = 0;
    public static final int PRESS = 1;

    public static final int MOUSE_BUTTON_LEFT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final int MOUSE_BUTTON_RIGHT = 3;

    public static final int KEY_A = 4;
    public static final int KEY_C = 6;
    public static final int KEY_G = 10;
    public static final int KEY_M = 16;
    public static final int KEY_R = 21;
    public static final int KEY_V = 25;
    public static final int KEY_X = 27;
    public static final int KEY_RETURN = 40;
    public static final int KEY_ESCAPE = 41;
    public static final int KEY_BACKSPACE = 42;
    public static final int KEY_TAB = 43;
    public static final int KEY_SPACE = 44;
    public static final int KEY_LBRACKET = 47;
    public static final int KEY_RBRACKET = 48;
    public static final int KEY_HOME = 74;
    public static final int KEY_PAGEUP = 75;
    public static final int KEY_DELETE = 76;
    public static final int KEY_END = 77;
    public static final int KEY_PAGEDOWN = 78;
    public static final int KEY_RIGHT = 79;
    public static final int KEY_LEFT = 80;
    public static final int KEY_DOWN = 81;
    public static final int KEY_UP = 82;
    public static final int KEY_NUMPADENTER = 88;
    public static final int KEY_LCONTROL = 224;
    public static final int KEY_LSHIFT = 225;
    public static final int KEY_LALT = 226;
    public static final int KEY_LSUPER = 227;
    public static final int KEY_RCONTROL = 228;
    public static final int KEY_RSHIFT = 229;
    public static final int KEY_RALT = 230;
    public static final int KEY_RSUPER = 231;

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    /** The modifier bits that the keys held in the window make. */
    public static int modifiers(Window window) {
        int bits = 0;
        int[][] keys = {{KEY_LSHIFT, 0x0001}, {KEY_RSHIFT, 0x0002}, {KEY_LCONTROL, 0x0040}, {KEY_RCONTROL, 0x0080},
                {KEY_LALT, 0x0100}, {KEY_RALT, 0x0200}, {KEY_LSUPER, 0x0400}, {KEY_RSUPER, 0x0800}};
        for (int[] key : keys) {
            if (window.isKeyDown(key[0])) {
                bits |= key[1];
            }
        }
        return bits;
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                // Names are built from the English label, lower-cased with spaces turned to dots:
                // Left Shift gives key.keyboard.left.shift as in the game, but the left mouse
                // button gives key.mouse.left.button and the minus key key.keyboard.-, where the
                // game uses key.mouse.left and key.keyboard.minus.
                key = new Key(prefix + "." + label(this, value).toLowerCase().replace(' ', '.'), this, value);
                keys.put(value, key);
            }
            return key;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * A literal English label here, where the game's key gives a translated name.
         */
        public Component getDisplayName() {
            return Component.literal(label(type, value));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static String label(Type type, int value) {
        if (value < 0) {
            return "unknown";
        }
        if (type == Type.MOUSE) {
            return switch (value) {
                case MOUSE_BUTTON_LEFT -> "Left Button";
                case MOUSE_BUTTON_MIDDLE -> "Middle Button";
                case MOUSE_BUTTON_RIGHT -> "Right Button";
                default -> "Button " + value;
            };
        }
        if (value >= KEY_A && value < KEY_A + 26) {
            return String.valueOf((char) ('A' + value - KEY_A));
        }
        if (value >= 30 && value <= 39) {
            return String.valueOf((value - 29) % 10);
        }
        return switch (value) {
            case KEY_RETURN -> "Enter";
            case KEY_ESCAPE -> "Escape";
            case KEY_BACKSPACE -> "Backspace";
            case KEY_TAB -> "Tab";
            case KEY_SPACE -> "Space";
            case 45 -> "-";
            case 46 -> "=";
            case 47 -> "[";
            case 48 -> "]";
            case 49 -> "\\";
            case 51 -> ";";
            case 52 -> "'";
            case 53 -> "`";
            case 54 -> ",";
            case 55 -> ".";
            case 56 -> "/";
            case KEY_HOME -> "Home";
            case KEY_PAGEUP -> "Page Up";
            case KEY_DELETE -> "Delete";
            case KEY_END -> "End";
            case KEY_PAGEDOWN -> "Page Down";
            case KEY_RIGHT -> "Right Arrow";
            case KEY_LEFT -> "Left Arrow";
            case KEY_DOWN -> "Down Arrow";
            case KEY_UP -> "Up Arrow";
            case KEY_NUMPADENTER -> "Keypad Enter";
            case KEY_LCONTROL -> "Left Control";
            case KEY_LSHIFT -> "Left Shift";
            case KEY_LALT -> "Left Alt";
            case KEY_LSUPER -> "Left Win";
            case KEY_RCONTROL -> "Right Control";
            case KEY_RSHIFT -> "Right Shift";
            case KEY_RALT -> "Right Alt";
            case KEY_RSUPER -> "Right Win";
            default -> value >= 58 && value <= 69 ? "F" + (value - 57) : "Key " + value;
        };
    }
}
