// Stand-in for Minecraft 1.21.1: render buffers
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    /**
     * Crumbling and outline share the main source here.
     */
    public MultiBufferSource.BufferSource crumblingBufferSource() { return bufferSource; }

    public MultiBufferSource.BufferSource outlineBufferSource() { return bufferSource; }
}
