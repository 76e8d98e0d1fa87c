// Stand-in for Minecraft 1.21.1: NBT compound (a real keyed store).
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * CODEC here converts through Gson JSON (fromJson and toJson below), whereas Minecraft's
 * CompoundTag codec hands the tag through as NbtOps data without a JSON step.
 */
public class CompoundTag implements Tag {
    /** JSON form: objects = compounds, numbers = int/long/double, booleans = bytes, arrays = lists. */
    public static final Codec<CompoundTag> CODEC = Codec.ofJson(j -> (CompoundTag) fromJson(j), CompoundTag::toJson);

    private final Map<String, Tag> tags;

    public CompoundTag() { this(new HashMap<>()); }
    protected CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }
    public void putByte(String k, byte v) { tags.put(k, ByteTag.valueOf(v)); }
    public void putShort(String k, short v) { tags.put(k, ShortTag.valueOf(v)); }
    public void putInt(String k, int v) { tags.put(k, IntTag.valueOf(v)); }
    public void putLong(String k, long v) { tags.put(k, LongTag.valueOf(v)); }
    public void putFloat(String k, float v) { tags.put(k, FloatTag.valueOf(v)); }
    public void putDouble(String k, double v) { tags.put(k, DoubleTag.valueOf(v)); }
    public void putString(String k, String v) { tags.put(k, StringTag.valueOf(v)); }
    public void putBoolean(String k, boolean v) { tags.put(k, ByteTag.valueOf(v)); }
    public void putByteArray(String k, byte[] v) { tags.put(k, new ByteArrayTag(v)); }
    public void putByteArray(String k, List<Byte> v) { tags.put(k, new ByteArrayTag(v)); }
    public void putIntArray(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }
    public void putIntArray(String k, List<Integer> v) { tags.put(k, new IntArrayTag(v)); }
    public void putLongArray(String k, long[] v) { tags.put(k, new LongArrayTag(v)); }
    public void putLongArray(String k, List<Long> v) { tags.put(k, new LongArrayTag(v)); }
    public void putUUID(String k, UUID id) { tags.put(k, new IntArrayTag(uuidToInts(id))); }

    public Tag get(String key) { return tags.get(key); }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean contains(String key, int type) {
        int id = getTagType(key);
        return id == type || (type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE);
    }

    private NumericTag num(String k) { return tags.get(k) instanceof NumericTag n ? n : null; }
    public byte getByte(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsByte(); }
    public short getShort(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String k) { NumericTag n = num(k); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String k) { NumericTag n = num(k); return n == null ? 0f : n.getAsFloat(); }
    public double getDouble(String k) { NumericTag n = num(k); return n == null ? 0.0 : n.getAsDouble(); }
    public boolean getBoolean(String k) { return getByte(k) != 0; }
    public String getString(String k) { return tags.get(k) instanceof StringTag s ? s.getAsString() : ""; }
    public byte[] getByteArray(String k) { return tags.get(k) instanceof ByteArrayTag a ? a.getAsArray() : new byte[0]; }
    public int[] getIntArray(String k) { return tags.get(k) instanceof IntArrayTag a ? a.getAsArray() : new int[0]; }
    public long[] getLongArray(String k) { return tags.get(k) instanceof LongArrayTag a ? a.getAsArray() : new long[0]; }
    public CompoundTag getCompound(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(String k, int type) {
        if (tags.get(k) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }
    public boolean hasUUID(String k) { return tags.get(k) instanceof IntArrayTag a && a.size() == 4; }
    public UUID getUUID(String k) {
        if (!(tags.get(k) instanceof IntArrayTag a) || a.size() != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found " + tags.get(k));
        int[] v = a.getAsArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public void remove(String key) { tags.remove(key); }

    public CompoundTag merge(CompoundTag other) {
        for (String k : other.tags.keySet()) {
            Tag t = other.tags.get(k);
            if (t instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else put(k, t.copy());
        }
        return this;
    }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        Map<String, Tag> m = new HashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }
    @Override public boolean equals(Object o) { return this == o || (o instanceof CompoundTag c && tags.equals(c.tags)); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (String k : new TreeSet<>(tags.keySet())) {
            if (sb.length() > 1) sb.append(',');
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quoteAndEscape(k)).append(':').append(tags.get(k));
        }
        return sb.append('}').toString();
    }

    static int[] uuidToInts(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }

    /** Stand-in: JSON to tag (used by CODEC). */
    public static Tag fromJson(JsonElement j) {
        if (j.isJsonObject()) {
            CompoundTag c = new CompoundTag();
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet()) c.put(e.getKey(), fromJson(e.getValue()));
            return c;
        }
        if (j.isJsonArray()) {
            ListTag l = new ListTag();
            for (JsonElement e : j.getAsJsonArray()) l.add(fromJson(e));
            return l;
        }
        if (j.isJsonPrimitive()) {
            JsonPrimitive p = j.getAsJsonPrimitive();
            if (p.isBoolean()) return ByteTag.valueOf(p.getAsBoolean());
            if (p.isNumber()) {
                double d = p.getAsDouble();
                String s = p.getAsString();
                // Numbers with a point or exponent become a DoubleTag and others an IntTag, or a
                // LongTag past 32 bits. So a ByteTag, ShortTag or FloatTag sent through CODEC
                // comes back as another type (3b returns as an IntTag, 2.0f as a DoubleTag), where
                // Minecraft's codec keeps each tag's type.
                if (s.contains(".") || s.contains("e") || s.contains("E")) return DoubleTag.valueOf(d);
                long v = p.getAsLong();
                return v == (int) v ? IntTag.valueOf((int) v) : LongTag.valueOf(v);
            }
            String str = p.getAsString();
            // Text shaped like [I;1,2], [L;...] or [B;...] becomes the matching array tag, so a
            // StringTag holding such text also comes back as an array here.
            Tag arr = parseTypedArray(str);
            return arr != null ? arr : StringTag.valueOf(str);
        }
        return new CompoundTag();
    }

    private static Tag parseTypedArray(String s) {
        if (s.length() < 4 || s.charAt(0) != '[' || s.charAt(2) != ';' || !s.endsWith("]") || "ILB".indexOf(s.charAt(1)) < 0) return null;
        String body = s.substring(3, s.length() - 1);
        String[] parts = body.isEmpty() ? new String[0] : body.split(",");
        try {
            switch (s.charAt(1)) {
                case 'I': { int[] a = new int[parts.length]; for (int i = 0; i < a.length; i++) a[i] = Integer.parseInt(parts[i].trim()); return new IntArrayTag(a); }
                case 'L': { long[] a = new long[parts.length]; for (int i = 0; i < a.length; i++) a[i] = Long.parseLong(parts[i].trim()); return new LongArrayTag(a); }
                default: { byte[] a = new byte[parts.length]; for (int i = 0; i < a.length; i++) a[i] = Byte.parseByte(parts[i].trim()); return new ByteArrayTag(a); }
            }
        } catch (NumberFormatException e) {
            // A bad element such as [I;1,x] gives null, so that text stays a StringTag.
            return null;
        }
    }

    /** Stand-in: tag to JSON (used by CODEC). */
    public static JsonElement toJson(Tag t) {
        if (t instanceof CompoundTag c) {
            JsonObject o = new JsonObject();
            c.tags.forEach((k, v) -> o.add(k, toJson(v)));
            return o;
        }
        if (t instanceof ListTag l) {
            JsonArray a = new JsonArray();
            for (Tag e : l) a.add(toJson(e));
            return a;
        }
        if (t instanceof NumericTag n) return new JsonPrimitive(n.getAsNumber());
        if (t instanceof StringTag s) return new JsonPrimitive(s.getAsString());
        // typed arrays keep their type as SNBT text ("[I;1,2]"), so UUIDs survive a round trip
        if (t instanceof IntArrayTag || t instanceof LongArrayTag || t instanceof ByteArrayTag) return new JsonPrimitive(t.toString());
        return new JsonObject();
    }
}
