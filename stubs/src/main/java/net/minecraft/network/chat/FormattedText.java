// Stand-in for Minecraft 1.21.1: text that can be laid out (plain string here).
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) { return () -> text; }
    static FormattedText of(String text, Style style) { return () -> text; }
}
