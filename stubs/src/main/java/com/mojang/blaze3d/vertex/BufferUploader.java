// Stand-in for Blaze3D: uploads nothing
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {}

    public static void reset() {}
}
