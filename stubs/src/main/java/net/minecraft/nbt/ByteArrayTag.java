// Stand-in for Minecraft 1.21.1: NBT byte array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }
    public ByteArrayTag(java.util.List<Byte> list) {
        data = new byte[list.size()];
        for (int i = 0; i < data.length; i++) data[i] = list.get(i);
    }

    public byte[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ByteArrayTag t && Arrays.equals(t.data, data)); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints the elements without a suffix, as in "[B;1,2]", unlike Minecraft's SNBT, which
     * appends B to each one, as in "[B;1B,2B]".
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]);
        return sb.append(']').toString();
    }
}
