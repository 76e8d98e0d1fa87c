// Stand-in for Blaze3D: key codes and input lookups
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_LALT = 342;
    public static final int KEY_RALT = 346;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key getKey(String name) {
        for (Type t : Type.values()) {
            for (Key k : t.keys.values()) if (k.getName().equals(name)) return k;
        }
        // An unknown name gives UNKNOWN here, while Minecraft throws IllegalArgumentException, and
        // only keys already created can be found.
        return UNKNOWN;
    }

    /** True while a key mapping bound to this key code is held (stand-in: no real keyboard). */
    public static boolean isKeyDown(long window, int keyCode) {
        // Reads key mapping state here and ignores the window; Minecraft polls GLFW instead.
        return KeyMapping.isKeyCodeDown(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        final Map<Integer, Key> keys = new HashMap<>();
        private final String defaultPrefix;

        Type(String prefix) { this.defaultPrefix = prefix; }

        public Key getOrCreate(int value) {
            // Mouse names use the raw button number here; Minecraft adds one, naming button 0
            // key.mouse.1.
            return keys.computeIfAbsent(value, v -> new Key(defaultPrefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() { return name; }

        public Component getDisplayName() { return Component.literal(name); }

        @Override
        public String toString() { return name; }
    }
}
