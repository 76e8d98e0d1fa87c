// Stand-in for Blaze3D: render state calls (no-ops)
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};

    /**
     * Shader, texture, blend, depth, cull and clear calls change nothing here; only the shader
     * colour is kept.
     */
    public static void setShader(Supplier<ShaderInstance> shader) {}

    public static void setShaderTexture(int unit, ResourceLocation texture) {}

    public static void setShaderTexture(int unit, int textureId) {}

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() { return SHADER_COLOR; }

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}

    public static void blendFunc(int src, int dst) {}

    public static void blendFuncSeparate(GlStateManager.SourceFactor a, GlStateManager.DestFactor b,
                                         GlStateManager.SourceFactor c, GlStateManager.DestFactor d) {}

    public static void blendEquation(int mode) {}

    public static void depthMask(boolean mask) {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void clear(int mask, boolean onOsx) {}

    public static void runAsFancy(Runnable r) { r.run(); }

    public static void lineWidth(float w) {}

    /**
     * Always true here; Minecraft checks that the caller is on the render thread.
     */
    public static boolean isOnRenderThread() { return true; }
}
