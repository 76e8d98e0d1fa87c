/*
 * Draws extra copies of the local player at fixed offsets around them while that player has active
 * illusions. Two concurrent maps keyed by player UUID hold a per-slot flag array and a count. The
 * static setters write both maps. The post-render handler for living entities reads both, skips
 * the player when either entry is missing or the count is zero, rotates each active slot's offset
 * by the player's yaw, and renders the player again at that offset. A static flag marks that a
 * copy is being drawn, because drawing a copy fires the same render event again.
 */
package com.lanletix.sealedsouls.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Client renderer for Nightwhisper illusions.
 * Renders copies of the player at illusion positions.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class GhostIllusionRenderer {

    /**
     * Index i of a flag array corresponds to POSITIONS[i]. Arrays may be longer than five, but
     * only the first five slots are ever drawn.
     */
    private static final ConcurrentHashMap<UUID, boolean[]> ACTIVE_ILLUSIONS = new ConcurrentHashMap<>();
    /**
     * Only checked for null or zero before drawing; the flags alone decide which slots appear.
     */
    private static final ConcurrentHashMap<UUID, Integer> PLAYER_ILLUSION_COUNT = new ConcurrentHashMap<>();

    // Set while an illusion copy is drawn, so its own render event doesn't draw illusions again
    private static boolean renderingIllusion = false;

    // Positions for illusions relative to the player
    private static final Vec3[] POSITIONS = {
        new Vec3(-2, 0, -2),   // Front-left
        new Vec3(2, 0, -2),    // Front-right
        new Vec3(-2, 0, 0),    // Left
        new Vec3(2, 0, 0),     // Right
        new Vec3(0, 0, -2)     // Front
    };

    public GhostIllusionRenderer() {}

    // ==================== STATIC HANDLERS ====================

    public static void setIllusionCount(UUID playerUUID, int count) {
        // The raw count is stored, so a count of 7 stays 7 while only five flags are created, all
        // set active. A count of 0 stores an empty array, and the render handler then returns
        // early.
        PLAYER_ILLUSION_COUNT.put(playerUUID, count);
        boolean[] active = new boolean[Math.min(count, 5)];
        for (int i = 0; i < active.length; i++) {
            active[i] = true;
        }
        ACTIVE_ILLUSIONS.put(playerUUID, active);
    }

    /**
     * Removing both entries stops drawing for that player on the next frame.
     */
    public static void removeIllusionCount(UUID playerUUID) {
        PLAYER_ILLUSION_COUNT.remove(playerUUID);
        ACTIVE_ILLUSIONS.remove(playerUUID);
    }

    /**
     * The given array is stored without copying, so later changes the caller makes to it show up
     * in rendering, while the count is recomputed only here. For example, {true, false, true}
     * stores a count of 2 and draws slots 0 and 2.
     */
    public static void updateIllusions(UUID playerUUID, boolean[] active) {
        ACTIVE_ILLUSIONS.put(playerUUID, active);
        int count = 0;
        for (boolean b : active) {
            if (b) count++;
        }
        PLAYER_ILLUSION_COUNT.put(playerUUID, count);
    }

    // ==================== RENDER EVENT ====================

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<LivingEntity, ?> event) {
        // Prevents recursion, since the dispatcher render inside the loop raises this event for
        // the same player again.
        if (renderingIllusion) return;
        if (!(event.getEntity() instanceof Player player)) return;

        UUID playerUUID = player.getUUID();
        Integer count = PLAYER_ILLUSION_COUNT.get(playerUUID);
        // The two maps are written separately, so either lookup can briefly miss; both are
        // checked.
        if (count == null || count == 0) return;

        boolean[] active = ACTIVE_ILLUSIONS.get(playerUUID);
        if (active == null) return;

        // Only render illusions for local player (simpler visibility)
        Minecraft mc = Minecraft.getInstance();
        // Copies are drawn only around the local player's own entity; other players with entries
        // are skipped.
        if (mc.player == null || !mc.player.getUUID().equals(playerUUID)) return;

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();
        int packedLight = event.getPackedLight();
        float partialTick = event.getPartialTick();

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();

        // Cast to client player
        AbstractClientPlayer clientPlayer = (AbstractClientPlayer) player;

        // Render each active illusion
        for (int i = 0; i < Math.min(active.length, POSITIONS.length); i++) {
            if (!active[i]) continue;

            Vec3 pos = POSITIONS[i];

            // Rotate position based on player yaw
            Vec3 rotatedPos = getRotatedOffset(player, pos);

            // Each copy gets its own push and pop, so one slot's translation does not carry into
            // the next. The offsets are applied on top of the pose stack the event supplies.
            poseStack.pushPose();
            poseStack.translate(rotatedPos.x, rotatedPos.y, rotatedPos.z);

            // Alpha is passed along but not applied yet
            float alpha = 0.6f;

            // Set before the render and cleared in finally so the flag is reset even if rendering
            // throws; otherwise every later frame would skip the illusions.
            renderingIllusion = true;
            try {
                renderGhostPlayer(dispatcher, clientPlayer, poseStack, buffer,
                                  packedLight, partialTick, alpha);
            } finally {
                renderingIllusion = false;
            }

            poseStack.popPose();
        }
    }

    /**
     * Rotates the offset in the horizontal plane by the player's yaw in degrees, keeping Y
     * unchanged. At yaw 90, the front-left offset (-2, 0, -2) gives x = -2·0 − (-2)·1 = 2 and z =
     * -2·1 + (-2)·0 = -2, so it becomes (2, 0, -2). At yaw 0 the offset is returned unchanged.
     */
    private static Vec3 getRotatedOffset(Player player, Vec3 offset) {
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);

        double x = offset.x;
        double z = offset.z;

        double rotatedX = x * Math.cos(rad) - z * Math.sin(rad);
        double rotatedZ = x * Math.sin(rad) + z * Math.cos(rad);

        return new Vec3(rotatedX, offset.y, rotatedZ);
    }

    /**
     * Draws the same player entity through the dispatcher with zero position offset and a zero yaw
     * argument, so its placement comes entirely from the pose stack. Any exception is swallowed,
     * so one failing copy does not stop the loop.
     */
    private static void renderGhostPlayer(EntityRenderDispatcher dispatcher, AbstractClientPlayer player,
                                          PoseStack poseStack, MultiBufferSource buffer,
                                          int packedLight, float partialTick, float alpha) {
        try {
            float r = 1.0f;
            float g = 1.0f;
            float b = 1.0f;

            // Renders the player normally; the render type is not changed for transparency
            dispatcher.render(player, 0, 0, 0, 0, partialTick,
                              poseStack, buffer, packedLight);
        } catch (Exception e) {
            // Silently fail if rendering fails
        }
    }
}
