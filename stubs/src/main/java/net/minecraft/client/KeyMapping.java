// Stand-in for Minecraft 1.21.1: key mapping with press/click counting
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = Collections.synchronizedMap(new LinkedHashMap<>());

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private final KeyModifier keyModifier;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this(name, context, KeyModifier.NONE, key, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type,
                      int keyCode, String category) {
        this(name, context, modifier, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Key key,
                      String category) {
        this.name = name;
        this.defaultKey = key;
        this.key = key;
        this.category = category;
        this.conflictContext = context;
        this.keyModifier = modifier;
        ALL.put(name, this);
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public InputConstants.Key getKey() { return key; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }

    public KeyModifier getKeyModifier() { return keyModifier; }

    /** Held, and its conflict context is active (an in-game key reads as up while a screen is open). */
    public boolean isDown() { return isDown && conflictContext.isActive(); }

    public void setDown(boolean down) { this.isDown = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /**
     * Any key whose value is -1 counts as unbound here, whatever its type; vanilla compares
     * against its single unknown key.
     */
    public boolean isUnbound() { return key.getValue() == -1; }

    public boolean isDefault() { return key.equals(defaultKey); }

    /**
     * Gives a fixed English label built by keyLabel, unlike vanilla, which gives the key's
     * translatable display name.
     */
    public Component getTranslatedKeyMessage() { return Component.literal(keyLabel(key)); }

    /**
     * A scancode binding is checked here whatever keyCode is; vanilla looks at the scancode only
     * when the key code is -1.
     */
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM ? key.getValue() == keyCode && keyCode != -1
                : key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public boolean same(KeyMapping other) { return key.equals(other.key); }

    /**
     * Orders by name only; vanilla sorts by category first, then by translated name.
     */
    @Override
    public int compareTo(KeyMapping o) { return name.compareTo(o.name); }

    // --- stand-in helpers used by the start ---

    /** Holds the key: down, and one more click to consume. */
    public void press() {
        isDown = true;
        clickCount++;
    }

    /** Lets the key go. */
    public void release() { isDown = false; }

    public int getClickCount() { return clickCount; }

    public static KeyMapping byName(String name) { return ALL.get(name); }

    public static List<KeyMapping> all() {
        synchronized (ALL) { return new ArrayList<>(ALL.values()); }
    }

    /** True when a key mapping bound to this key code (keyboard or mouse) is held. */
    public static boolean isKeyCodeDown(int keyCode) {
        for (KeyMapping k : all()) {
            if (k.isDown && k.key.getValue() == keyCode) return true;
        }
        return false;
    }

    public static void releaseAll() {
        for (KeyMapping k : all()) k.isDown = false;
    }

    private static String keyLabel(InputConstants.Key key) {
        int v = key.getValue();
        if (key.getType() == InputConstants.Type.MOUSE) return "Button " + (v + 1);
        if (v >= 32 && v <= 96) return String.valueOf((char) v);
        if (v >= 290 && v <= 314) return "F" + (v - 289);
        return switch (v) {
            case 32 -> "Space";
            case 340 -> "Left Shift";
            case 341 -> "Left Control";
            case 342 -> "Left Alt";
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case -1 -> "Not Bound";
            default -> key.getName();
        };
    }
}
