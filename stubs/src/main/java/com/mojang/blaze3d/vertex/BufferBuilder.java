// Stand-in for Blaze3D: buffer builder (drops vertices)
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    public MeshData build() { return vertices == 0 ? null : new MeshData(); }

    /**
     * Never throws here, even with no vertices, unlike Minecraft's buildOrThrow.
     */
    public MeshData buildOrThrow() { return new MeshData(); }
}
