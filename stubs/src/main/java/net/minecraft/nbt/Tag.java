// Stand-in for Minecraft 1.21.1: an NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    /** SNBT-like text for strings: the plain value; for others the same as toString(). */
    default String getAsString() { return toString(); }

    /** Stand-in: writes the payload (no id, no name) in the binary NBT layout. */
    void write(DataOutput out) throws IOException;

    default int sizeInBytes() { return 8; }
}
