/*
 * Draws client-side gold effects around players whose synced character is "hsin" and swaps players
 * in beast form for a snow fox model. renderWorld draws onto a ShapeFxRenderer canvas each frame:
 * a ground field, sweeps, halo and orbiting cubes in alt form, or waist hoops otherwise. Each
 * client tick keeps one fox per beast-form player in FOXES, drives its walk animation from the
 * horizontal distance stored in LAST_POS, and pulls the local player down above the hover ceiling.
 * The render, size and hand events then use that fox state and beast-form flag to replace the
 * model, shrink the hitbox and hide the first-person hand.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.character.HsinAbilities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class HsinVisuals {

    private static final String HSIN = "hsin";
    private static final int GOLD = 0xE8C77A;
    private static final int GOLD_BRIGHT = 0xFFE39A;
    private static final float FIELD_RADIUS = 10f;

    private HsinVisuals() {}

    /**
     * The character id from ClientCharacterData is compared to "hsin" ignoring case, so "HSIN"
     * also matches.
     */
    private static boolean isHsin(Player p) {
        return HSIN.equalsIgnoreCase(ClientCharacterData.getCharacter(p.getUUID()));
    }

    /**
     * partial is the fraction of the current tick, used to interpolate positions and angles
     * between ticks. Alt form is checked before beast form, so a player flagged as both still gets
     * the alt-form effects.
     */
    static void renderWorld(ShapeFxRenderer.Canvas c, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        for (Player p : mc.level.players()) {
            if (!isHsin(p) || p.isSpectator() || p.isInvisible() || !p.isAlive()) continue;
            UUID id = p.getUUID();
            boolean fox = ClientCharacterData.isBeastForm(id);
            boolean alt = ClientCharacterData.isAltForm(id);
            boolean firstPerson = p == mc.player && mc.options.getCameraType().isFirstPerson();

            Vec3 pos = p.getPosition(partial);            // feet
            float time = p.tickCount + partial;

            if (alt) {
                // a gold field ring on the ground around her
                Vec3 ground = pos.add(0, 0.06, 0);
                c.annulus(ground, FIELD_RADIUS, 0.06f, GOLD, 0.30f);

                // slowly rotating sweeps: twelve short arcs just inside the
                // field edge, rotating together in XZ.
                double spin = time * 0.010;
                // Arcs start 30° apart (π/6) and each spans 10° (π/18), leaving 20° gaps. At 0.010
                // rad per tick, one full turn takes about 628 ticks.
                for (int k = 0; k < 12; k++) {
                    c.annulusIn(ground, FIELD_RADIUS - 0.25f, 0.12f,
                            new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                            spin + (k * Math.PI / 6), Math.PI / 18, 3,
                            GOLD_BRIGHT, 0.45f);
                }

                // keep the first-person view unobstructed
                if (firstPerson) continue;

                // halo ring behind the head, in the plane facing along the body.
                float yaw = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
                // At body yaw 0, fwd is (0, 0, 1) and right is (-1, 0, 0). The halo is spanned by
                // right and up, so its face points along the body's facing.
                Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
                // The halo centre sits at 82% of the hitbox height and 0.38 blocks behind the
                // body.
                Vec3 halo = pos.add(0, p.getBbHeight() * 0.82, 0).subtract(fwd.scale(0.38));
                c.annulusIn(halo, 0.55f, 0.07f, right, new Vec3(0, 1, 0), 0, Math.PI * 2, 24, GOLD, 0.80f);
                // Four 45° arcs start 90° apart and turn together at 0.05 rad per tick inside the
                // 0.55 outer ring.
                for (int k = 0; k < 4; k++) {
                    c.annulusIn(halo, 0.40f, 0.05f, right, new Vec3(0, 1, 0),
                            time * 0.050 + (k * Math.PI / 2), Math.PI / 4, 4,
                            GOLD_BRIGHT, 0.70f);
                }

                // three small cubes orbiting above the head
                for (int i = 0; i < 3; i++) {
                    // The three cubes are 120° apart on a 0.95 radius and bob ±0.12 around 2.05
                    // above the feet. The smaller white cube shares each gold cube's centre.
                    double a = time * 0.060 + (i * Math.PI * 2 / 3);
                    Vec3 m = pos.add(Math.cos(a) * 0.95, 2.05 + Math.sin(time * 0.10 + i) * 0.12, Math.sin(a) * 0.95);
                    c.cube(m, 0.13f, GOLD, 0.85f);
                    c.cube(m, 0.07f, 0xFFFFFF, 0.90f);
                }
                continue;
            }

            // Outside alt form, nothing is drawn for a fox-form player or for the local player in
            // first person.
            if (fox || firstPerson) continue;

            // gold hoops orbiting at waist height
            for (int i = 0; i < 2; i++) {
                // The two hoops are π apart, so they stay on opposite sides on a 1.05 radius.
                double a = time * 0.050 + (i * Math.PI);
                Vec3 h = pos.add(Math.cos(a) * 1.05, 0.95 + Math.sin(time * 0.08 + i) * 0.10, Math.sin(a) * 1.05);
                c.hoop(h, 0.42f, time * 0.1f + i, 0.5f, GOLD, 0.90f);
            }
        }
    }

    // Beast form renders a snow fox entity in place of the player,
    // mirrored client-side from beast-form state.
    private static final Map<UUID, Fox> FOXES = new HashMap<>();
    /**
     * Player position from the previous client tick, used only to measure per-tick horizontal
     * movement for the fox walk animation.
     */
    private static final Map<UUID, Vec3> LAST_POS = new HashMap<>();

    /**
     * A fox is rebuilt when its stored one belongs to another level, for example after a world
     * change, because the renderer reads it against the current level.
     */
    private static Fox foxFor(Player p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        Fox fox = FOXES.get(p.getUUID());
        if (fox == null || fox.level() != mc.level) {
            fox = new Fox(EntityType.FOX, mc.level);
            fox.setVariant(Fox.Type.SNOW);
            FOXES.put(p.getUUID(), fox);
        }
        return fox;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level loaded, all per-player state is dropped so nothing from an old world
            // is reused.
            FOXES.clear();
            LAST_POS.clear();
            return;
        }
        tickHoverCeiling(mc);
        // Foxes are removed once their player's beast-form flag turns off, so re-entering beast
        // form builds a fresh fox.
        FOXES.keySet().removeIf(id -> !ClientCharacterData.isBeastForm(id));
        for (Player p : mc.level.players()) {
            if (!ClientCharacterData.isBeastForm(p.getUUID())) {
                LAST_POS.remove(p.getUUID());
                continue;
            }
            Fox fox = foxFor(p);
            if (fox == null) continue;
            Vec3 now = p.position();
            // put returns the old position, so a player's first beast-form tick has no previous
            // value and counts as 0 movement.
            Vec3 last = LAST_POS.put(p.getUUID(), now);
            // Only X and Z count. Moving 0.1 blocks gives a speed of 0.4, and 0.25 blocks or more
            // saturates at 1.
            float dist = last == null ? 0f
                    : (float) Math.sqrt(Math.pow(now.x - last.x, 2) + Math.pow(now.z - last.z, 2));
            // Drive the vanilla walk animation from horizontal movement.
            fox.walkAnimation.update(Math.min(dist * 4f, 1f), 0.4f);
            // Copying tickCount keeps the fox's tick-based animation in step with the player.
            fox.tickCount = p.tickCount;
        }
    }

    /**
     * Client-side hover ceiling: while flying in alt form higher above the
     * ground than the allowed hover height, the local player is made to sink.
     */
    private static void tickHoverCeiling(Minecraft mc) {
        Player p = mc.player;
        if (p == null || p.isCreative() || p.isSpectator() || !p.getAbilities().flying) return;
        if (!isHsin(p) || !ClientCharacterData.isAltForm(p.getUUID())) return;
        // Example: 1 block over the limit forces at least 0.25 downward speed, and 2 or more
        // blocks hit the 0.4 cap. Math.min with dm.y keeps a faster fall unchanged.
        double over = HsinAbilities.heightAboveGround(p) - HsinAbilities.hoverMaxHeight(p);
        if (over <= 0) return;
        Vec3 dm = p.getDeltaMovement();
        // Force a downward speed that grows with the distance over the
        // ceiling, capped at 0.4.
        p.setDeltaMovement(dm.x, Math.min(dm.y, -Math.min(0.4, 0.1 + over * 0.15)), dm.z);
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player p = event.getEntity();
        if (!ClientCharacterData.isBeastForm(p.getUUID())) return;
        Fox fox = foxFor(p);
        if (fox == null) return;
        // Cancelling happens only after a fox exists, so with no level loaded the normal player
        // model still renders.
        event.setCanceled(true);

        // Current and previous rotations are both copied so the fox renderer can interpolate them
        // like the player's own.
        fox.setPos(p.getX(), p.getY(), p.getZ());
        fox.yBodyRot = p.yBodyRot;
        fox.yBodyRotO = p.yBodyRotO;
        fox.yHeadRot = p.yHeadRot;
        fox.yHeadRotO = p.yHeadRotO;
        fox.setXRot(p.getXRot());
        fox.xRotO = p.xRotO;
        fox.setYRot(p.getYRot());
        fox.yRotO = p.yRotO;
        fox.setIsCrouching(p.isCrouching());

        EntityRenderer<? super Fox> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(fox);
        float yaw = Mth.lerp(event.getPartialTick(), p.yRotO, p.getYRot());
        renderer.render(fox, yaw, event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
    }

    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        // The size changes only on the client side, using the beast-form flag mirrored there.
        if (event.getEntity() instanceof Player p && p.level().isClientSide()
                && ClientCharacterData.isBeastForm(p.getUUID())) {
            event.setNewSize(HsinAbilities.FOX_SIZE);
        }
    }

    /**
     * Recomputing dimensions fires EntityEvent.Size again, so onSize applies or drops FOX_SIZE to
     * match the current beast-form flag.
     */
    public static void refreshSize(UUID playerId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Player p = mc.level.getPlayerByUUID(playerId);
        if (p != null) p.refreshDimensions();
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && ClientCharacterData.isBeastForm(mc.player.getUUID())) {
            event.setCanceled(true);
        }
    }
}
