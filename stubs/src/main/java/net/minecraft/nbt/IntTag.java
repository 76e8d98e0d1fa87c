// Stand-in for Minecraft 1.21.1: NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    /**
     * Always returns a new instance in this stub, unlike Minecraft, which hands out shared cached
     * instances for values from -128 to 1024, so == comparisons between tags can differ.
     */
    public static IntTag valueOf(int v) { return new IntTag(v); }

    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof IntTag t && t.data == data); }
    @Override public int hashCode() { return Integer.hashCode(data); }
    @Override public String toString() { return data + ""; }
}
