// Stand-in for Minecraft 1.21.1: texture coordinates pair
package net.minecraft.client.model.geom.builders;

public record UVPair(float u, float v) {
}
