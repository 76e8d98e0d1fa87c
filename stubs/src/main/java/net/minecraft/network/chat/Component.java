// Stand-in for Minecraft 1.21.1: chat text (literal or translated through the lang files).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;

public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    /** The text of this component alone (without siblings). */
    String getContentsText();

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsText());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    MutableComponent plainCopy();

    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    /**
     * Returns only this component with its siblings uncut, unlike the game, which returns one
     * component per styled segment.
     */
    default List<Component> toFlatList() { return List.of(this); }

    static MutableComponent literal(String text) { return MutableComponent.ofLiteral(text); }
    static MutableComponent empty() { return MutableComponent.ofLiteral(""); }
    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
    static MutableComponent translatable(String key) { return MutableComponent.ofTranslatable(key, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.ofTranslatable(key, null, args); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.ofTranslatable(key, fallback, new Object[0]); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.ofTranslatable(key, fallback, args); }
    /**
     * A keybind is looked up here as a translation key, whereas the game shows the name of the key
     * bound to it.
     */
    static MutableComponent keybind(String name) { return MutableComponent.ofTranslatable(name, null, new Object[0]); }
}
