// Stand-in for Minecraft 1.21.1: fixed-width font (6 px per char, 9 px lines)
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /**
     * Each visible character counts a fixed 6 px here, unlike Minecraft, which adds up each
     * glyph's own advance.
     */
    public int width(String text) {
        return text == null ? 0 : stripFormatting(text).length() * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(toString(text));
    }

    /** Word-wraps the text into lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text == null ? "" : text.getString(), maxWidth)) {
            out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        }
        return out;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text == null ? "" : text.getString(), maxWidth)) out.add(Component.literal(line));
        return out;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return Component.literal(plainSubstrByWidth(text.getString(), maxWidth));
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return lineHeight * split(text, maxWidth).size();
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return lineHeight * wrap(text, maxWidth).size();
    }

    /**
     * Always false here; Minecraft takes this from the current language's text direction.
     */
    public boolean isBidirectional() { return false; }

    /**
     * Nothing is drawn here: the text is only kept when batchText is set. Minecraft writes glyph
     * quads into the buffer.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffer, DisplayMode mode, int background, int light) {
        keep(text);
        return (int) x + width(text);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffer, DisplayMode mode, int background, int light) {
        keep(text == null ? null : text.getString());
        return (int) x + width(text);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffer, DisplayMode mode, int background, int light) {
        keep(toString(text));
        return (int) x + width(text);
    }

    /** Stand-in: while set (Minecraft.renderLevel sets it), the text drawInBatch draws is kept here, plain. */
    public List<String> batchText;

    private void keep(String text) {
        if (batchText == null || text == null) return;
        String plain = stripFormatting(text);
        if (!plain.isBlank()) batchText.add(plain);
    }

    // --- stand-in helpers ---

    /** The plain text of a char sequence. */
    public static String toString(FormattedCharSequence seq) {
        if (seq == null) return "";
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    /** Removes the section-sign formatting codes. */
    public static String stripFormatting(String s) {
        if (s == null || s.indexOf('\u00a7') < 0) return s == null ? "" : s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7' && i + 1 < s.length()) {
                i++;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Wraps by character count (maxWidth / 6, at least 1), breaking at spaces and cutting
     * over-long words. Minecraft's splitter measures glyph widths and keeps each line's style,
     * which this stub drops.
     */
    private List<String> wrap(String text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > maxChars) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, maxChars));
                    word = word.substring(maxChars);
                }
                int extra = line.length() == 0 ? word.length() : line.length() + 1 + word.length();
                if (extra > maxChars && line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
