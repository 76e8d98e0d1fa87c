package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.network.DamageNumberPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Floating combat numbers driven by {@link DamageNumberPacket}s: a number springs
 * out of the target, arcs up and fades. Criticals pop bigger, shake and carry
 * "!"s; damage to yourself is placed above your hitbox. Your own hits and damage
 * taken always show; others' only with {@link Config#DAMAGE_NUMBERS_SHOW_ALL}.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class DamageNumbers {

    private DamageNumbers() {}

    private static final int MAX_NUMBERS = 64;

    private static final class Num {
        int entityId;
        double x;
        double y;
        double z;
        float amount;
        byte kind;
        int crit;
        boolean self;      // placed above the local player
        float spreadX;
        float spreadZ;
        int age;
        int maxAge;
    }

    private static final List<Num> NUMBERS = new ArrayList<>();

    // -- ingress -----------------------------------------------------------

    public static void add(DamageNumberPacket p) {
        if (!(boolean) Config.DAMAGE_NUMBERS_ENABLED.get()) return;
        Minecraft mc = Minecraft.getInstance();
        Player me = mc.player;
        if (me == null || p.amount() <= 0) return;

        boolean self = p.entityId() == me.getId();
        boolean mine = self || p.attackerId() == me.getId();
        if (!mine && !(boolean) Config.DAMAGE_NUMBERS_SHOW_ALL.get()) return;
        if (!mine && me.distanceToSqr(p.x(), p.y(), p.z())
                > 32.0 * 32.0) return; // others' numbers only within 32 blocks
        // Merge a fresh heal on the same target into its live number
        if (p.kind() == 3) {
            for (Num n : NUMBERS) {
                if (n.kind == 3 && n.entityId == p.entityId()
                        && n.age < HEAL_MERGE_TICKS) {
                    n.amount += p.amount();
                    return;
                }
            }
        }
        Num n = new Num();
        n.entityId = p.entityId();
        n.x = p.x();
        n.y = p.y();
        n.z = p.z();
        n.amount = p.amount();
        n.kind = p.kind();
        n.crit = p.crit();
        n.self = self;
        if (self) {
            // Place a little above your hitbox
            n.y = me.getY() + me.getBbHeight() + SELF_LIFT;
        }
        n.spreadX = (me.getRandom().nextFloat() - 0.5F) * 0.8F;
        n.spreadZ = (me.getRandom().nextFloat() - 0.5F) * 0.8F;
        n.maxAge = n.crit > 0 ? CRIT_LIFE_TICKS : LIFE_TICKS;
        if (NUMBERS.size() >= MAX_NUMBERS) NUMBERS.remove(0);
        NUMBERS.add(n);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { NUMBERS.clear(); return; }
        // Animation timers stand still while the game is paused.
        if (mc.isPaused()) return;
        Iterator<Num> it = NUMBERS.iterator();
        while (it.hasNext()) {
            Num n = it.next();
            if (++n.age >= n.maxAge) it.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (NUMBERS.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        Font font = mc.font;
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();

        for (Num n : NUMBERS) {
            float t = Mth.clamp((n.age + partial) / n.maxAge, 0.0F, 1.0F);
            // Pop out and arc up, easing flat near the top
            float ease = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
            Vec3 pos = new Vec3(
                    n.x + n.spreadX * (0.3F + ease * 0.4F),
                    n.y + ease * 0.9,
                    n.z + n.spreadZ * (0.3F + ease * 0.4F));
            // In first person, skip own numbers that would sit right at the camera.
            if (n.self && firstPerson && pos.distanceToSqr(cam) < 0.81) {
                continue;
            }

            // Pop in big over the first three ticks, then settle
            float popT = Mth.clamp((n.age + partial) / 3.0F, 0.0F, 1.0F);
            float pop = Mth.lerp(popT, n.crit > 0 ? 2.2F : 1.7F,
                    n.crit > 0 ? 1.35F : 1.0F);
            // Grow with distance so far numbers stay readable
            float distMul = Mth.clamp((float) (cam.distanceTo(pos) / 10.0), 1.0F, 2.2F);
            float scale = 0.028F * pop * distMul;
            // Fade out over the last 30%
            float alpha = t < 0.7F ? 1.0F : 1.0F - (t - 0.7F) / 0.3F;
            int a = Math.max(8, (int) (alpha * 255.0F));
            int color = (a << 24) | rgbOf(n.kind);
            String text = format(n);
            float x = -font.width(text) / 2.0F;
            float y = -font.lineHeight / 2.0F;
            // Crits shake while young
            if (n.crit > 0 && n.age < 8) {
                float shake = (8 - n.age) / 8.0F * 1.5F;
                x += Mth.sin((n.age + partial) * 2.9F) * shake;
                y += Mth.sin((n.age + partial) * 3.7F + 1.1F) * shake;
            }

            PoseStack pose = new PoseStack();
            pose.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
            pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
            pose.scale(scale, -scale, scale);
            font.drawInBatch(text, x, y, color, true, pose.last().pose(),
                    buffer, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
        }
        buffer.endBatch();
    }

    // -- style internals ---------------------------------------------------

    private static final int LIFE_TICKS = 20;
    private static final int CRIT_LIFE_TICKS = 26;

    private static final double SELF_LIFT = 0.35;         // blocks above your hitbox
    private static final double SELF_HIDE_RADIUS = 0.9;   // your face zone (first person)
    private static final int HEAL_MERGE_TICKS = 10;        // heal stack window (0.5s)

    // Color per kind
    private static final int HEAL_RGB = 0x55FF55;    // green = restored
    private static final int SHIELD_RGB = 0x55FFFF;   // cyan = barrier

    private static int rgbOf(byte kind) {
        return switch (kind) {
            case 1 -> 0xD45CFF;
            case 2 -> 0x4A7BFF;
            case 3 -> HEAL_RGB;
            case 4 -> SHIELD_RGB;
            default -> 0xFF4A3A;
        };
    }

    private static String format(Num n) {
        float v = n.amount;
        // Tenths only under 10, where they carry meaning; whole numbers otherwise.
        // Heals get a leading "+", crits trailing "!"s.
        String s = (v < 10.0F && Math.abs(v - Math.round(v)) > 0.05F)
                ? String.format(Locale.ROOT, "%.1f", v)
                : Integer.toString(Math.round(v));
        if (n.kind == 3) {
            s = "+" + s;
        }
        return s + "!".repeat(Math.max(0, n.crit));
    }
}
