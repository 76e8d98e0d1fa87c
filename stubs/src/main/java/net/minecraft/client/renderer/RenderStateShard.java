// Stand-in for Minecraft 1.21.1: render state pieces (names only)
package net.minecraft.client.renderer;

/**
 * Shards here hold only a name; real ones also carry setup and clear actions that change render
 * state when a type is drawn.
 */
public abstract class RenderStateShard {
    protected final String name;

    public RenderStateShard(String name) { this.name = name; }

    @Override
    public String toString() { return name; }

    /**
     * Takes a name here; the real shard takes a shader supplier.
     */
    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) { super(name); }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) { super(name); }
    }

    /**
     * The real cull shard takes a boolean, not a name.
     */
    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) { super(name); }
    }

    /**
     * The real shard takes a texture location with blur and mipmap flags.
     */
    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(String name) { super(name); }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(String name) { super(name); }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(String name) { super(name); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) { super(name); }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) { super(name); }
    }

    public static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard("position_color");
    public static final ShaderStateShard POSITION_TEX_SHADER = new ShaderStateShard("position_tex");
    public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard("lightning");
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("entity_translucent");
    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency");
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard("color_depth_write");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    public static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard("depth_write");
    public static final CullStateShard CULL = new CullStateShard("cull");
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard("lightmap");
    public static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard("no_lightmap");
    public static final OverlayStateShard OVERLAY = new OverlayStateShard("overlay");
    public static final OverlayStateShard NO_OVERLAY = new OverlayStateShard("no_overlay");
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("lequal_depth_test");
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("no_depth_test");
    public static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering");
    public static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");
    public static final TextureStateShard NO_TEXTURE = new TextureStateShard("no_texture");
}
