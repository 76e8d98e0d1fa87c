package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.boss.CinematicCameraEntity;
import com.lanletix.sealedsouls.entity.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Isolde's intro cinematic. For the intro's ticks the view moves to a client-side
 * {@link CinematicCameraEntity} that circles the boss, closing in and lowering as it goes while
 * always looking at her; then the view returns to the player. Key input is held while it runs
 * (see {@link KeyBindings}), and a camera other than the player leaves the player standing still.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class IsoldeCinematic {

    /** How far the camera travels around Isolde over the whole intro. */
    private static final float SWEEP = Mth.PI * 0.8F;
    private static final double START_RADIUS = 9.0D;
    private static final double END_RADIUS = 5.5D;
    /** Camera eye height above Isolde's feet, at the start and at the end. */
    private static final double START_HEIGHT = 4.5D;
    private static final double END_HEIGHT = 2.0D;
    /** Share of Isolde's height the camera looks at (her chest). */
    private static final double FOCUS = 0.6D;

    private static int entityId = -1;
    /** Ticks the intro has run; it is active while this has not passed {@link #totalTicks}. */
    private static int elapsed;
    private static int totalTicks;
    /** Angle of the camera around Isolde at the start, facing her from the player's side. */
    private static float startAngle;
    private static CinematicCameraEntity camera;

    private IsoldeCinematic() {}

    /** Starts (or restarts) the intro anchored to the entity with that id, for {@code durationTicks}. */
    public static void start(int entityId, int durationTicks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || durationTicks <= 0) return;
        IsoldeCinematic.entityId = entityId;
        elapsed = 0;
        totalTicks = durationTicks;
        Entity boss = mc.level.getEntity(entityId);
        if (boss != null) place(mc, boss);
    }

    /** Whether the intro is running. */
    public static boolean isActive() {
        return elapsed < totalTicks;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Left the world mid-intro: nothing to restore.
            camera = null;
            elapsed = totalTicks = 0;
            return;
        }
        elapsed++;
        Entity boss = mc.level.getEntity(entityId);
        if (elapsed >= totalTicks || (camera != null && (boss == null || !boss.isAlive()))) {
            stop(mc);
            return;
        }
        // The boss may not be on this client yet: wait for it with the input held.
        if (boss != null) place(mc, boss);
    }

    /** Moves the camera to this tick's spot on the orbit, creating and switching to it first if needed. */
    private static void place(Minecraft mc, Entity boss) {
        boolean fresh = camera == null || camera.level() != mc.level;
        if (fresh) {
            camera = ModEntities.CINEMATIC_CAMERA.get().create(mc.level);
            if (camera == null) return;
            startAngle = (float) Mth.atan2(mc.player.getZ() - boss.getZ(), mc.player.getX() - boss.getX());
        }

        float p = ease((float) elapsed / totalTicks);
        float angle = startAngle + SWEEP * p;
        double radius = Mth.lerp(p, START_RADIUS, END_RADIUS);
        Vec3 eye = new Vec3(boss.getX() + Mth.cos(angle) * radius,
                boss.getY() + Mth.lerp(p, START_HEIGHT, END_HEIGHT),
                boss.getZ() + Mth.sin(angle) * radius);
        Vec3 focus = boss.position().add(0, boss.getBbHeight() * FOCUS, 0);

        Vec3 d = focus.subtract(eye);
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0F;
        float pitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG);
        double y = eye.y - (camera.getEyeY() - camera.getY());

        if (fresh) {
            camera.moveTo(eye.x, y, eye.z, yaw, pitch);
            mc.setCameraEntity(camera);
        } else {
            // Keep last tick's spot as the old one so the view interpolates between ticks;
            // the yaw stays continuous so it never spins the long way round.
            camera.setOldPosAndRot();
            camera.setPos(eye.x, y, eye.z);
            camera.setYRot(camera.getYRot() + Mth.wrapDegrees(yaw - camera.getYRot()));
            camera.setXRot(pitch);
        }
    }

    /** Ends the intro and gives the view back to the player. */
    private static void stop(Minecraft mc) {
        if (camera != null && mc.getCameraEntity() == camera) mc.setCameraEntity(mc.player);
        camera = null;
        elapsed = totalTicks = 0;
        entityId = -1;
    }

    /** Smoothstep of a clamped 0..1 progress. */
    private static float ease(float x) {
        x = Mth.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }
}
