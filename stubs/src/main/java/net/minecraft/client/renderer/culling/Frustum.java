// Stand-in for Minecraft 1.21.1: view frustum (sees everything)
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public void prepare(double x, double y, double z) {}

    public boolean isVisible(AABB box) { return true; }
}
