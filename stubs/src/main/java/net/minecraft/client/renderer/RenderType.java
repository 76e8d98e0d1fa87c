// Stand-in for Minecraft 1.21.1: render types (named, nothing drawn)
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    private static final class Simple extends RenderType {
        Simple(String name, VertexFormat format, VertexFormat.Mode mode) { super(name, format, mode); }
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, CompositeState state) {
            super(name, format, mode);
            this.state = state;
        }

        public CompositeState state() { return state; }
    }

    private static RenderType of(String name, ResourceLocation tex) {
        // Each call builds a new instance in the NEW_ENTITY format with quads; the real types are
        // shared constants or cached per texture and use formats that fit each type.
        return new Simple(name + (tex == null ? "" : "[" + tex + "]"), DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    /**
     * Buffer size, crumbling and sort flags are dropped here; real types keep and use them.
     */
    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             CompositeState state) {
        return new CompositeRenderType(name, format, mode, state);
    }

    public static RenderType solid() { return of("solid", null); }

    public static RenderType cutout() { return of("cutout", null); }

    public static RenderType cutoutMipped() { return of("cutout_mipped", null); }

    public static RenderType translucent() { return of("translucent", null); }

    public static RenderType lines() { return of("lines", null); }

    public static RenderType lightning() { return of("lightning", null); }

    public static RenderType debugQuads() { return of("debug_quads", null); }

    public static RenderType leash() { return of("leash", null); }

    public static RenderType entitySolid(ResourceLocation tex) { return of("entity_solid", tex); }

    public static RenderType entityCutout(ResourceLocation tex) { return of("entity_cutout", tex); }

    public static RenderType entityCutoutNoCull(ResourceLocation tex) { return of("entity_cutout_no_cull", tex); }

    /**
     * The outline flag is ignored here, unlike the real overload.
     */
    public static RenderType entityCutoutNoCull(ResourceLocation tex, boolean outline) { return of("entity_cutout_no_cull", tex); }

    public static RenderType entityTranslucent(ResourceLocation tex) { return of("entity_translucent", tex); }

    public static RenderType entityTranslucent(ResourceLocation tex, boolean outline) { return of("entity_translucent", tex); }

    public static RenderType entityTranslucentCull(ResourceLocation tex) { return of("entity_translucent_cull", tex); }

    public static RenderType entityTranslucentEmissive(ResourceLocation tex) { return of("entity_translucent_emissive", tex); }

    public static RenderType entityTranslucentEmissive(ResourceLocation tex, boolean outline) { return of("entity_translucent_emissive", tex); }

    public static RenderType entitySmoothCutout(ResourceLocation tex) { return of("entity_smooth_cutout", tex); }

    public static RenderType entityNoOutline(ResourceLocation tex) { return of("entity_no_outline", tex); }

    public static RenderType entityShadow(ResourceLocation tex) { return of("entity_shadow", tex); }

    public static RenderType itemEntityTranslucentCull(ResourceLocation tex) { return of("item_entity_translucent_cull", tex); }

    public static RenderType eyes(ResourceLocation tex) { return of("eyes", tex); }

    /**
     * u and v are ignored here; the real type uses them to shift the texture.
     */
    public static RenderType energySwirl(ResourceLocation tex, float u, float v) { return of("energy_swirl", tex); }

    public static RenderType armorCutoutNoCull(ResourceLocation tex) { return of("armor_cutout_no_cull", tex); }

    public static RenderType text(ResourceLocation tex) { return of("text", tex); }

    public static RenderType textSeeThrough(ResourceLocation tex) { return of("text_see_through", tex); }

    public static RenderType beaconBeam(ResourceLocation tex, boolean translucent) { return of("beacon_beam", tex); }

    public static RenderType dragonExplosionAlpha(ResourceLocation tex) { return of("dragon_explosion_alpha", tex); }

    public static RenderType gui() { return of("gui", null); }

    public static RenderType guiOverlay() { return of("gui_overlay", null); }

    public static final class CompositeState {
        private final java.util.List<RenderStateShard> states;

        private CompositeState(java.util.List<RenderStateShard> states) { this.states = states; }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public java.util.List<RenderStateShard> states() { return states; }

        public static final class CompositeStateBuilder {
            private final java.util.List<RenderStateShard> states = new java.util.ArrayList<>();

            /**
             * Each setter appends, so setting one kind twice keeps both; the real builder replaces
             * the earlier shard.
             */
            private CompositeStateBuilder add(RenderStateShard s) {
                states.add(s);
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard s) { return add(s); }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { return add(s); }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { return add(s); }

            public CompositeStateBuilder setCullState(CullStateShard s) { return add(s); }

            public CompositeStateBuilder setTextureState(TextureStateShard s) { return add(s); }

            public CompositeStateBuilder setLightmapState(LightmapStateShard s) { return add(s); }

            public CompositeStateBuilder setOverlayState(OverlayStateShard s) { return add(s); }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { return add(s); }

            public CompositeStateBuilder setLayeringState(LayeringStateShard s) { return add(s); }

            /**
             * The outline argument is ignored; the real state records the outline mode.
             */
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(states); }
        }
    }
}
