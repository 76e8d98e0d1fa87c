// Stand-in for Minecraft 1.21.1: buffer source (every buffer drops its vertices)
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate() { return new BufferSource(); }

    class BufferSource implements MultiBufferSource {
        /**
         * One sink serves every type; the real source batches vertices and draws them.
         */
        private final VertexConsumer sink = VertexConsumer.noop();

        public BufferSource() {}

        @Override
        public VertexConsumer getBuffer(RenderType type) { return sink; }

        public void endBatch() {}

        public void endBatch(RenderType type) {}

        public void endLastBatch() {}
    }
}
