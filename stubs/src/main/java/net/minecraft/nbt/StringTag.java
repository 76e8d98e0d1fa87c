// Stand-in for Minecraft 1.21.1: NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag valueOf(String s) { return s.isEmpty() ? EMPTY : new StringTag(s); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public String getAsString() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof StringTag t && t.data.equals(data)); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return quoteAndEscape(data); }

    /**
     * This always uses double quotes and escapes inner ones. Minecraft switches to single quotes
     * when a double quote comes first, giving 'a"b' instead of "a\"b".
     */
    public static String quoteAndEscape(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
