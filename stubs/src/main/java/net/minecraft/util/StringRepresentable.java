// Stand-in for Minecraft 1.21.1: something with a serialized name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
