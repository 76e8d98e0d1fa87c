// Stand-in for Minecraft 1.21.1: a component that can be styled and extended.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    /**
     * The game's translated text accepts only %s, %n$s and %%; this pattern also takes flags and
     * %d, %x and %f, so a pattern the game would show unformatted gets formatted here.
     */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([-#+ 0,(]*\\d*(?:\\.\\d+)?)?([sdfx%])");
    private final String literal;      // non-null for literal text
    private final String key;          // non-null for translated text
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    protected MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal; this.key = key; this.fallback = fallback; this.args = args;
    }

    static MutableComponent ofLiteral(String text) { return new MutableComponent(String.valueOf(text), null, null, null); }
    static MutableComponent ofTranslatable(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args);
    }

    /** Stand-in: the translation key, or null for literal text. */
    public String getKey() { return key; }
    /** Stand-in: the translation arguments (empty for literal text). */
    public Object[] getArgs() { return args == null ? new Object[0] : args; }

    @Override public String getContentsText() {
        if (literal != null) return literal;
        Language lang = Language.getInstance();
        String pattern = lang.has(key) ? lang.getOrDefault(key) : fallback != null ? fallback : key;
        return format(pattern, args);
    }

    static String format(String pattern, Object[] args) {
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0, last = 0;
        while (m.find()) {
            sb.append(pattern, last, m.start());
            last = m.end();
            String conv = m.group(3);
            if (conv.equals("%")) { sb.append('%'); continue; }
            int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index outside the arguments keeps only that specifier as text, whereas in the
            // game it leaves the whole pattern unformatted.
            if (idx < 0 || idx >= args.length) { sb.append(m.group()); continue; }
            Object a = args[idx];
            // Component arguments are flattened to plain strings here and lose their style, unlike
            // the game, which inserts them as styled text.
            Object v = a instanceof Component c ? c.getString() : a;
            String flags = m.group(2) == null ? "" : m.group(2);
            try {
                if (conv.equals("s") && flags.isEmpty()) sb.append(v);
                else if ((conv.equals("d") || conv.equals("x")) && v instanceof Number n && !(v instanceof Double || v instanceof Float))
                    sb.append(String.format("%" + flags + conv, n.longValue()));
                else if (conv.equals("f") && v instanceof Number n) sb.append(String.format("%" + flags + "f", n.doubleValue()));
                else if (conv.equals("s")) sb.append(String.format("%" + flags + "s", v));
                else sb.append(v);
            } catch (RuntimeException e) {
                sb.append(v);
            }
        }
        sb.append(pattern, last, pattern.length());
        return sb.toString();
    }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public MutableComponent plainCopy() { return new MutableComponent(literal, key, fallback, args == null ? null : args.clone()); }

    public MutableComponent setStyle(Style style) { this.style = style == null ? Style.EMPTY : style; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent m && Objects.equals(literal, m.literal) && Objects.equals(key, m.key)
                && Arrays.equals(getArgs(), m.getArgs()) && style.equals(m.style) && siblings.equals(m.siblings));
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(getArgs()), style, siblings); }
    @Override public String toString() { return getString(); }
}
