// Stand-in for Minecraft 1.21.1: NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);
    public static ByteTag valueOf(boolean b) { return b ? ONE : ZERO; }
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /**
     * valueOf creates a new tag on every call in this stub, while Minecraft returns a cached
     * instance for each of the 256 byte values.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ByteTag t && t.data == data); }
    @Override public int hashCode() { return Byte.hashCode(data); }
    @Override public String toString() { return data + "b"; }
}
