/*
 * Client-side visuals for two effects. The first fades in a pale grey fog wall while the sky-event
 * setting is on, WorldEventVisuals.current() returns 4 and the player is in the overworld. The
 * second draws every entity registered through setEcho as a translucent, class-tinted player-model
 * afterimage in place of its normal render. The static fade value is shared by the two fog
 * handlers: onFogColor moves it toward its target and onRenderFog only reads it. Logging out
 * clears the echo map and resets fade.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.ClientConfig;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class MemoryFogVisuals {

    private MemoryFogVisuals() {
    }

    private static final ResourceLocation WHITE =
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/vfx/white.png");

    /**
     * The far plane distance reached at full fade; Math.min keeps it from lengthening a view that
     * is already shorter.
     */
    private static final float FOG_FAR = 18.0F;

    /** entity id -> character id, for entities rendered as echoes. */
    private static final Map<Integer, String> ECHOES = new ConcurrentHashMap<>();

    /**
     * Baked on the first echo render and reused for every echo, so its flags and pose are reset
     * before each use.
     */
    private static PlayerModel<LivingEntity> model;
    /**
     * Fog strength from 0 to 1, changed only by onFogColor and logout.
     */
    private static float fade = 0.0F;

    /**
     * A second call for the same entity id replaces the character; entries last until logout.
     */
    public static void setEcho(int entityId, String characterId) {
        ECHOES.put(entityId, characterId);
    }

    private static boolean fogWanted() {
        ClientLevel level = Minecraft.getInstance().level;
        return ClientConfig.on(ClientConfig.EVENT_SKY)
            && WorldEventVisuals.current() == 4
            && level != null && level.dimension() == Level.OVERWORLD;
    }

    // ---- the fog wall ---------------------------------------------------

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float target = fogWanted() ? 1.0F : 0.0F;
        // Moves fade 2% of the remaining gap per call. From 0 the first step gives 0.02, which is
        // already visible; fading out from 1 takes about 228 calls (0.98^n) to fall under 0.01.
        fade += (target - fade) * 0.02F;
        if (fade < 0.01F) {
            return;
        }
        // k tops out at 0.8, so 20% of the vanilla colour always remains. At full fade a red of
        // 0.2 becomes 0.2 + 0.42 * 0.8 = 0.536.
        float k = 0.80F * fade;
        event.setRed(event.getRed() + (0.62F - event.getRed()) * k);
        event.setGreen(event.getGreen() + (0.64F - event.getGreen()) * k);
        event.setBlue(event.getBlue() + (0.68F - event.getBlue()) * k);
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (fade < 0.01F) {
            return;
        }
        // At fade 0.5 with a far plane of 64, lerp gives 41.
        float far = Mth.lerp(fade, event.getFarPlaneDistance(), Math.min(event.getFarPlaneDistance(), FOG_FAR));
        event.setFarPlaneDistance(far);
        // The near plane is kept at most a tenth of the new far plane.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), far * 0.1F));
        // Cancelling the event is what makes the changed plane distances take effect.
        event.setCanceled(true);
    }

    // ---- echo afterimages -----------------------------------------------

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        String id = ECHOES.get(e.getId());
        if (id == null) {
            return;
        }
        // Cancelling skips the entity's own renderer, so the echo and its label replace the normal
        // model and nameplate.
        event.setCanceled(true);

        com.lanletix.sealedsouls.character.Character ch = CharacterRegistry.getCharacter(id);
        // Falls back to light grey when the character id is unknown.
        int rgb = ch != null ? ch.getCharacterClass().getColor() : 0xCCCCCC;
        float pt = event.getPartialTick();

        if (model == null) {
            model = new PlayerModel<>(
                Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        }
        model.young = false;
        model.riding = false;
        model.crouching = false;
        model.attackTime = e.getAttackAnim(pt);
        float bodyYaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        float headYaw = Mth.rotLerp(pt, e.yHeadRotO, e.yHeadRot);
        // Walk speed is capped at 1, and head yaw is passed relative to body yaw.
        model.setupAnim(e, e.walkAnimation.position(pt), Math.min(1.0F, e.walkAnimation.speed(pt)),
            e.tickCount + pt, headYaw - bodyYaw, Mth.lerp(pt, e.xRotO, e.getXRot()));

        PoseStack ps = event.getPoseStack();
        MultiBufferSource buf = event.getMultiBufferSource();

        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        ps.scale(-0.9375F, -0.9375F, 0.9375F);
        // Flip, player scale and a downward shift that put the model's feet at the entity origin.
        ps.translate(0.0F, -1.501F, 0.0F);

        // white on translucent, tinted by the owner's class colour, with a flickering alpha.
        float flicker = 0.75F + 0.25F * Mth.sin((e.tickCount + pt) * 0.15F);
        // flicker runs from 0.5 to 1.0, so alpha swings between 75 and 150.
        int a = (int) (150.0F * flicker);
        model.renderToBuffer(ps, buf.getBuffer(RenderType.entityTranslucent(WHITE)),
            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, (a << 24) | rgb);

        // emissive pass at 40% of the class colour.
        int glow = ((int) (((rgb >> 16) & 0xFF) * 0.4F) << 16)
            | ((int) (((rgb >> 8) & 0xFF) * 0.4F) << 8)
            | (int) ((rgb & 0xFF) * 0.4F);
        // Each channel is cut to 40%: 0xCCCCCC gives 204 * 0.4 = 81, which is 0x515151.
        model.renderToBuffer(ps, buf.getBuffer(RenderType.eyes(WHITE)),
            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFF000000 | glow);
        ps.popPose();

        Component name = e.getCustomName();
        if (name != null) {
            Minecraft mc = Minecraft.getInstance();
            ps.pushPose();
            // Places the label half a block above the bounding box, turns it to face the camera
            // and flips Y for text.
            ps.translate(0.0, e.getBbHeight() + 0.5, 0.0);
            ps.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
            ps.scale(0.025F, -0.025F, 0.025F);
            Font font = mc.font;
            // The x offset centres the text, and 0x40000000 draws a faint background behind it.
            font.drawInBatch(name, -font.width(name) / 2.0F, 0.0F, 0xFF000000 | rgb, false,
                ps.last().pose(), buf, Font.DisplayMode.NORMAL, 0x40000000, LightTexture.FULL_BRIGHT);
            ps.popPose();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stale entity ids would otherwise match new entities after the next login.
        ECHOES.clear();
        fade = 0.0F;
    }
}
