// Stand-in for Minecraft 1.21.1: a styled character sequence (a wrapped text line).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

import java.util.List;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            // A lone surrogate goes to the sink as itself, whereas Minecraft's StringDecomposer
            // passes the replacement character instead.
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence codepoint(int cp, Style style) { return sink -> sink.accept(0, style, cp); }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence a, FormattedCharSequence b) { return composite(List.of(a, b)); }

    /** Stand-in: the plain text of a sequence (used where the stand-in records drawn strings). */
    static String plainText(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((i, s, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}
