// Stand-in for Blaze3D: finished mesh (nothing inside)
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    @Override
    public void close() {}
}
