// Stand-in for Minecraft 1.21.1: NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    /**
     * Always allocates a new tag in this stub, unlike Minecraft, which hands out shared cached
     * instances for small values.
     */
    public static ShortTag valueOf(short v) { return new ShortTag(v); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ShortTag t && t.data == data); }
    @Override public int hashCode() { return Short.hashCode(data); }
    @Override public String toString() { return data + "s"; }
}
