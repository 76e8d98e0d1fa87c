package com.lanletix.sealedsouls.vfx;

import com.lanletix.sealedsouls.network.DamageNumberPacket;
import com.lanletix.sealedsouls.network.FovKickPacket;
import com.lanletix.sealedsouls.summon.SummonManager;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side game-feel helpers: dash FX, spell windup charge, and the global combat
 * feedback layer (floating damage, absorb and heal numbers, hit flash + hit sounds, and
 * kill feedback). Colors are packed RGB ints so callers can reuse any elemental palette.
 */
public final class FeelUtil {
    private FeelUtil() {}

    public static final int PHYSICAL_RGB = 0xFF4A3A;
    public static final int MAGIC_RGB = 0xD45CFF;
    public static final int TRUE_RGB = 0x4A7BFF;

    /** Damage at or above this counts as a heavy hit (SFX/FX punch). */
    private static final float HEAVY_HIT = 8f;

    /** FOV push for a burst dash, and how long the camera eases back (one-shot FovKickPacket). */
    private static final float DASH_FOV = 0.12f;
    private static final int DASH_FOV_TICKS = 8;

    /**
     * Dash burst for a movement displacement: a dust trail along the path, an rgb-tinted dust
     * burst at the origin, a small cloud puff at the arrival, and a quick FOV kick.
     */
    public static void dash(ServerPlayer player, Vec3 from, Vec3 to, int rgb) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Vec3 start = from.add(0, 1.0, 0);
        Vec3 end = to.add(0, 1.0, 0);
        VfxUtil.line(level, start, end, VfxUtil.dustFade(rgb, 0xFFFFFF, 1.1f));
        VfxUtil.burst(level, start, VfxUtil.dust(rgb, 1.0f), 8, 0.08);
        level.sendParticles(ParticleTypes.CLOUD, end.x, end.y - 0.6, end.z, 4, 0.2, 0.05, 0.2, 0.02);
        FovKickPacket.send(player, DASH_FOV, DASH_FOV_TICKS);
    }

    /**
     * Spell windup for charged attacks: a few dusts converge into the caster's hand over
     * {@code ticks}, then {@code then} fires (the actual cast / dash). The whole ritual is
     * driven by VfxUtil.schedule, so a death, disconnect or dimension change mid-charge just
     * drops it. Zero ticks, or a non-server level, runs immediately.
     */
    public static void windup(ServerPlayer player, int ticks, int rgb, Runnable then) {
        if (!(player.level() instanceof ServerLevel level) || ticks <= 0) {
            then.run();
            return;
        }
        VfxUtil.schedule(level, ticks + 1, (lvl, t) -> {
            // Bail if the caster left mid-charge; the pending cast simply fizzles.
            if (!player.isAlive() || player.hasDisconnected() || player.level() != lvl) return;
            Vec3 hand = handPos(player);
            if (t < ticks) {
                double r = 1.2 * (1.0 - (double) t / ticks) + 0.15;
                for (int i = 0; i < 6; i++) {
                    double ang = Math.PI * 2 * i / 6 + t * 0.6;
                    double px = hand.x + Math.cos(ang) * r;
                    double py = hand.y + Math.sin(ang * 1.3) * r * 0.5;
                    double pz = hand.z + Math.sin(ang) * r;
                    lvl.sendParticles(VfxUtil.dust(rgb, 0.9f), px, py, pz, 0,
                            hand.x - px, hand.y - py, hand.z - pz, 0.15);
                }
            } else {
                VfxUtil.burst(lvl, hand, VfxUtil.dust(rgb, 1.3f), 10, 0.12);
                then.run();
            }
        });
    }

    /** Approximate right-hand position for particle anchoring (no dependency on render state). */
    private static Vec3 handPos(Player p) {
        Vec3 look = p.getLookAngle();
        float yawRad = p.getYRot() * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yawRad), 0, -Mth.sin(yawRad));
        return p.getEyePosition().add(look.scale(0.55)).add(right.scale(0.4)).add(0, -0.35, 0);
    }

    // -----------------------------------------------------------------------------------
    // Global combat feedback, registered through @EventBusSubscriber; the floating numbers
    // reach clients via DamageNumberPacket.
    // -----------------------------------------------------------------------------------

    /**
     * Targets whose next hit counts as true damage, marked right before dealing. Always
     * consumed in the Post event (even when the damage was fully negated) so a stale mark
     * can never paint an unrelated hit. Weak-keyed so a mark that never lands cannot leak.
     */
    private static final Map<LivingEntity, Boolean> TRUE_HIT = new WeakHashMap<>();

    /** Mark this target's next damage as a true-damage hit. */
    public static void markTrueHit(LivingEntity target) {
        synchronized (TRUE_HIT) {
            TRUE_HIT.put(target, Boolean.TRUE);
        }
    }

    /** Whether the next hit on this target is marked as a true hit. */
    public static boolean isMarkedTrueHit(LivingEntity target) {
        synchronized (TRUE_HIT) {
            return TRUE_HIT.containsKey(target);
        }
    }

    /**
     * Crit marks per target: target → {game time, level}. Set from CriticalHitEvent and
     * consumed by the damage event that hits the target on the same tick, where the level is
     * folded into that hit's number. Weak-keyed so a dead or unloaded entity can't leak one.
     */
    private static final Map<LivingEntity, long[]> CRIT_HIT = new WeakHashMap<>();

    /** Mark this target's current-tick hit as a crit of the given intensity (highest wins). */
    public static void markCrit(LivingEntity target, int level) {
        long now = target.level().getGameTime();
        synchronized (CRIT_HIT) {
            long[] prev = CRIT_HIT.get(target);
            int lvl = prev != null && prev[0] == now ? Math.max(level, (int) prev[1]) : level;
            CRIT_HIT.put(target, new long[]{now, lvl});
        }
    }

    /** Take this tick's crit mark if one exists (0 = none). Removal keeps the map bounded. */
    private static int takeCrit(LivingEntity target, long now) {
        synchronized (CRIT_HIT) {
            long[] mark = CRIT_HIT.remove(target);
            return mark != null && mark[0] == now ? (int) mark[1] : 0;
        }
    }

    private static void sendNumber(LivingEntity target, float amount, byte kind, int crit,
                                   ServerPlayer attacker) {
        if (amount < 0.05f) return; // rounds to 0.0 — never send a blank number
        DamageNumberPacket packet = new DamageNumberPacket(target.getId(),
                (float) target.getX(), (float) (target.getY() + target.getBbHeight() * 0.75),
                (float) target.getZ(), amount, kind, (byte) crit,
                attacker != null ? attacker.getId() : -1);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, packet);
    }

    /** Floating number for damage a shield absorbed on this target. */
    public static void shieldNumber(LivingEntity target, float absorbed, DamageSource source) {
        if (target.level().isClientSide()) return;
        sendNumber(target, absorbed, (byte) 4, 0, attackerPlayer(source));
    }

    /**
     * Per-tick dedupe: the hit flash is keyed by the victim, so one victim flashes at most
     * once per tick; hit sounds are keyed by the attacking player.
     */
    private static final Map<UUID, Long> LAST_FLASH_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_SOUND_TICK = new ConcurrentHashMap<>();

    /** The player a hit is attributed to: the player themselves, or a summon's owner. */
    private static ServerPlayer attackerPlayer(DamageSource source) {
        Entity e = source.getEntity();
        if (e instanceof ServerPlayer p) return p;
        if (e instanceof LivingEntity le) {
            Player owner = SummonManager.getSummonOwner(le);
            if (owner instanceof ServerPlayer sp) return sp;
        }
        return null;
    }

    /**
     * Magic = any magic-family source: magic, indirect magic, lightning, fire and wither
     * all share the magic color on both the number and the flash.
     */
    public static boolean isMagic(DamageSource source) {
        return source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.LIGHTNING_BOLT)
                || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.WITHER);
    }

    private static void onHit(LivingEntity target, DamageSource source, float amount, float absorbed) {
        if (!(target.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();

        // True-hit mark (always consumed, even on full negations, so a mark can't paint a
        // later unrelated hit).
        boolean trueHit;
        synchronized (TRUE_HIT) {
            trueHit = TRUE_HIT.remove(target) != null;
        }
        // Crit mark from CriticalHitEvent (see takeCrit), folded into this hit's number;
        // consumed unconditionally so it can never tag a later hit.
        int crit = takeCrit(target, now);

        ServerPlayer attacker = attackerPlayer(source);
        // Kind: 2 = true, 1 = magic, 0 = physical.
        byte kind = trueHit ? (byte) 2
                : isMagic(source) ? (byte) 1 : (byte) 0;
        sendNumber(target, amount, kind, crit, attacker);
        // Damage soaked by absorption hearts gets its own absorb number.
        sendNumber(target, absorbed, (byte) 4, 0, attacker);

        // No flash or sound for blocked-to-zero, unattributed, or self-inflicted hits.
        if (amount <= 0.0f || attacker == null || attacker == target) return;

        // A plain melee hit by the player already gets vanilla hit feedback.
        boolean vanillaMelee = source.is(DamageTypes.PLAYER_ATTACK)
                && source.getDirectEntity() == attacker;
        if (vanillaMelee) return;

        int rgb = trueHit ? TRUE_RGB : isMagic(source) ? MAGIC_RGB : PHYSICAL_RGB;
        boolean heavy = amount >= HEAVY_HIT;

        // Flash the victim once per game tick at most, so several hits in one tick can't
        // stack dust clouds on the target.
        Long last = LAST_FLASH_TICK.put(target.getUUID(), now);
        if (last == null || last != now) {
            // Dust at the body center, scaled by damage.
            Vec3 center = target.getBoundingBox().getCenter();
            int count = Mth.clamp(4 + (int) (amount * 1.2f), 4, heavy ? 20 : 12);
            level.sendParticles(VfxUtil.dust(rgb, heavy ? 1.4f : 1.0f),
                    center.x, center.y, center.z, count,
                    target.getBbWidth() * 0.3, target.getBbHeight() * 0.25, target.getBbWidth() * 0.3,
                    0.05);
            if (heavy) {
                level.sendParticles(!trueHit && !isMagic(source) ? ParticleTypes.CRIT : ParticleTypes.ENCHANTED_HIT,
                        center.x, center.y, center.z, 8, 0.25, 0.3, 0.25, 0.3);
            }
        }

        // One hit sound per attacking player per tick.
        Long lastSound = LAST_SOUND_TICK.put(attacker.getUUID(), now);
        if (lastSound == null || lastSound != now) {
            if (heavy) {
                attacker.playNotifySound(SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.55f, 0.9f);
            } else {
                attacker.playNotifySound(SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 0.3f, 1.2f);
            }
        }
    }

    private static void onKill(LivingEntity victim, DamageSource source) {
        if (!(victim.level() instanceof ServerLevel level)) return;
        ServerPlayer killer = attackerPlayer(source);
        if (killer == null || killer == victim) return;
        killer.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.45f, 0.55f);
        Vec3 center = victim.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.SOUL, center.x, center.y, center.z, 6, 0.25, 0.3, 0.25, 0.03);
        VfxUtil.ringBurst(level, victim.position().add(0, 0.1, 0), 0.6, VfxUtil.dust(0xFFFFFF, 0.8f), 0.12);
    }

    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onDamage(LivingDamageEvent.Post event) {
            onHit(event.getEntity(), event.getSource(), event.getNewDamage(),
                    event.getReduction(DamageContainer.Reduction.ABSORPTION));
        }

        /**
         * Only marks the target here; the mark is folded into the same-tick hit's number
         * when the damage event fires.
         */
        @SubscribeEvent
        public static void onCritical(CriticalHitEvent event) {
            if (!event.isCriticalHit()) return;
            LivingEntity target = event.getTarget() instanceof LivingEntity le ? le : null;
            if (target == null || target.level().isClientSide()) return;
            markCrit(target, 1);
        }

        /** Floating heal number, trimmed to the health actually missing. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onHeal(LivingHealEvent event) {
            LivingEntity target = event.getEntity();
            if (target.level().isClientSide()) return;
            float healed = Math.min(event.getAmount(), target.getMaxHealth() - target.getHealth());
            sendNumber(target, healed, (byte) 3, 0, null);
        }

        /** Death doubles as the kill cue; also forgets the entity's flash-dedupe slot. */
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            onKill(event.getEntity(), event.getSource());
            LAST_FLASH_TICK.remove(event.getEntity().getUUID());
        }
    }
}
