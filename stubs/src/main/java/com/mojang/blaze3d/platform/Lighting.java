// Stand-in for Blaze3D: lighting setup (no-ops)
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

/**
 * Every method here is empty, while Minecraft's set the shader light directions.
 */
public class Lighting {
    public static void setupFor3DItems() {}

    public static void setupForFlatItems() {}

    public static void setupForEntityInInventory() {}

    public static void setupLevel() {}

    public static void setupNetherLevel() {}
}
