/*
 * Runs the server-side abilities, periodic passives and on-hit riders of echo mobs, each chosen by
 * a string key. cast switches on an ability key and builds each effect from a few shared helpers:
 * players collects eligible players in a radius, hit deals damage through the echo's own damage
 * sources, push overwrites velocity, and minion spawns tagged helper mobs, with the visuals drawn
 * by the VFX classes. Delayed parts go to VfxUtil.schedule as callbacks keyed on a tick counter,
 * so their damage lands after cast has returned, and many of them re-check that the echo or target
 * is still alive. passiveTick acts only when the echo's tickCount is a multiple of 20, and
 * onEchoHit adds an id-specific extra based on the amount passed in as dealt.
 */
package com.lanletix.sealedsouls.worldevent;

import com.lanletix.sealedsouls.character.ThunderlordAbilities;
import com.lanletix.sealedsouls.network.ClientMotionPacket;
import com.lanletix.sealedsouls.vfx.RibbonUtil;
import com.lanletix.sealedsouls.vfx.ShapeFx;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Ability, passive and on-hit logic for named-boss echoes.
 *
 * <p>Each echo id maps to a list of ability keys in {@link #ROTATION};
 * {@link #cast} runs one ability as a one-shot server action using the
 * VFX toolkit. Unknown keys fall back to a plain melee hit.
 */
final class EchoAbilities {
    /**
     * Holds only static members, so no instance is ever created.
     */
    private EchoAbilities() {}

    /** Baseline ability damage. */
    static final float DEFAULT_DAMAGE = 6f;

    /** Ability keys available to each echo id. */
    static final Map<String, String[]> ROTATION = Map.ofEntries(
        Map.entry("moonpriest", new String[]{"moonlight", "moon_heal", "full_moon", "silver_shackles", "moon_step", "lunar_eclipse"}),
        Map.entry("frostfury", new String[]{"ice_fury", "glacier_shield", "ice_prison"}),
        Map.entry("corpselord", new String[]{"raise_dead", "summon_skeleton", "rotten_explosion", "sacrifice_ritual", "corpse_swap", "legion_of_death"}),
        Map.entry("nightwhisper", new String[]{"mind_illusion", "nightmare_zone", "nightmare_step", "dream_eater", "nightmare_form"}),
        Map.entry("windwing", new String[]{"wing_sweep", "updraft", "vortex_dash", "rain_of_arrows", "heavens_judgment"}),
        Map.entry("dreadknight", new String[]{"fatal_strike", "vampiric_shield", "chain_of_fear", "rise_of_darkness"}),
        Map.entry("lifebloom", new String[]{"healing_pulse", "protective_vines", "roots_of_nature", "bloom", "tree_of_life"}),
        Map.entry("vulcan", new String[]{"fire_shield", "hellish_breath", "fiery_stride", "fireball", "volcanic_wrath", "meteor_rain"}),
        Map.entry("thunderlord", new String[]{"lightning_strike", "chain_lightning", "storm_orb", "storm_dome", "storm_step", "wrath_of_heavens"}),
        Map.entry("ironinquisitor", new String[]{"sweeping_strike", "iron_block", "justice_spear", "curse_chain", "vengeance_blades", "judgment_hour"}),
        Map.entry("kvakus", new String[]{"toxic_slime", "tongue_hook", "bog_leap", "toad_shield", "giant_feast", "tadpole_swarm"}),
        Map.entry("collapsar", new String[]{"constellation", "singularity", "gravity_buoy", "void_step", "constellation_strike", "stellar_collapse"}),
        Map.entry("blooming_blade", new String[]{"petals_of_life", "sakura_grip", "petal_return", "sakura_swarm", "blade_flash", "petal_vortex", "thousand_cuts"}),
        Map.entry("swarm", new String[]{"swarm_salvo", "swarm_shard", "swarm_delay", "swarm_lockon", "swarm_phantom", "swarm_drop", "swarm_spectral"})
    );

    // ----- helpers -----

    private static boolean valid(Player p) {
        // Dead, creative and spectator players are excluded, so no ability in this class damages,
        // pushes or pulls them.
        return p.isAlive() && !p.isCreative() && !p.isSpectator();
    }

    /**
     * Distance is measured from each player's feet position, so the area is a true sphere of
     * radius r. Results follow the order of level.players(), which sets the order of
     * chain_lightning's links.
     */
    static List<Player> players(ServerLevel level, Vec3 center, double r) {
        List<Player> out = new ArrayList<>();
        for (Player p : level.players()) {
            if (valid(p) && p.position().distanceTo(center) <= r) out.add(p);
        }
        return out;
    }

    /**
     * The search area is the echo's box grown by r on every side, a cube rather than a sphere, so
     * echoes near its corners are farther than r away. The caster is included whenever it passes
     * the same filter.
     */
    private static List<Mob> echoes(ServerLevel level, Mob echo, double r) {
        return level.getEntitiesOfClass(Mob.class, echo.getBoundingBox().inflate(r),
            MemoryFog::isEcho);
    }

    /**
     * Resetting invulnerableTime removes the vanilla post-hit immunity window. Without it, quick
     * repeat hits such as thousand_cuts every 3 ticks would mostly be ignored. Magic damage uses
     * indirectMagic with the echo as both the direct and the causing entity.
     */
    static void hit(Mob echo, LivingEntity target, float dmg, boolean magic) {
        if (!target.isAlive()) return;
        target.invulnerableTime = 0;
        target.hurt(magic ? echo.damageSources().indirectMagic(echo, echo)
            : echo.damageSources().mobAttack(echo), dmg);
    }

    /**
     * Applies hit to every eligible player within r of center, using the same sphere test as
     * players.
     */
    private static void aoe(ServerLevel level, Mob echo, Vec3 center, double r, float dmg, boolean magic) {
        for (Player p : players(level, center, r)) hit(echo, p, dmg, magic);
    }

    /**
     * Replaces the current velocity instead of adding to it. Setting hurtMarked makes the server
     * send the new motion to a player's client; without it, a player would keep moving on its own
     * client-side motion.
     */
    private static void push(LivingEntity t, Vec3 velocity) {
        t.setDeltaMovement(velocity);
        t.hurtMarked = true;
    }

    /**
     * A null player means every nearby client hears the sound. Volume is fixed at 1 and only the
     * pitch varies.
     */
    private static void sound(ServerLevel level, Vec3 at, SoundEvent s, float pitch) {
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.HOSTILE, 1f, pitch);
    }

    /**
     * Amplifiers are zero-based, so amp 4 gives level V of the effect.
     */
    private static void effect(LivingEntity t, Holder<MobEffect> e, int ticks, int amp) {
        t.addEffect(new MobEffectInstance(e, ticks, amp));
    }

    /** Spawns a geared fog minion at the spot and aggros it onto {@code target}. */
    private static Mob minion(ServerLevel level, Mob echo, EntityType<? extends Mob> type,
                              Vec3 at, LivingEntity target) {
        // create can return null. In that case nothing is spawned and null is returned, so every
        // caller must tolerate a missing minion.
        Mob m = type.create(level);
        if (m == null) return null;
        m.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360f, 0f);
        // sacrifice_ritual looks up this flag to find minions it can consume.
        m.getPersistentData().putBoolean("sealedsouls_fog_minion", true);
        m.getPersistentData().putBoolean("sealedsouls_elite_rolled", true);
        m.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        // A zero drop chance means the leather helmet is never dropped on death.
        m.setDropChance(EquipmentSlot.HEAD, 0f);
        // Forces zombies to spawn as adults.
        if (m instanceof Zombie z) z.setBaby(false);
        if (m instanceof Skeleton sk) sk.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        level.addFreshEntity(m);
        // A null target is allowed. The corpselord passive passes echo.getTarget(), which can be
        // null.
        if (target != null) m.setTarget(target);
        level.sendParticles(ParticleTypes.SOUL, at.x, at.y + 0.5, at.z, 10, 0.3, 0.4, 0.3, 0.02);
        return m;
    }

    /**
     * Returns a point exactly r away from c at a random angle on the same y. Callers that pass a
     * random r get points inside a disk, packed more densely toward the centre.
     */
    private static Vec3 around(ServerLevel level, Vec3 c, double r) {
        double a = level.random.nextDouble() * Math.PI * 2;
        return c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    /** Quick blink with matched departure/arrival particles. */
    private static void blink(ServerLevel level, Mob echo, Vec3 to, ParticleOptions p) {
        // Departure particles are sent before teleportTo reads the old position. The +1.0 places
        // both bursts around body height.
        level.sendParticles(p, echo.getX(), echo.getY() + 1.0, echo.getZ(), 14, 0.3, 0.6, 0.3, 0.02);
        echo.teleportTo(to.x, to.y, to.z);
        level.sendParticles(p, to.x, to.y + 1.0, to.z, 14, 0.3, 0.6, 0.3, 0.02);
    }

    /**
     * The target is dereferenced at once, so it must be non-null. This method only applies the
     * effects; picking which key to cast is left to the caller.
     */
    static void cast(ServerLevel level, Mob echo, LivingEntity target, String ability) {
        // Box centres (tc, ec) anchor beams and lines, while feet positions (tp, ep) anchor ground
        // rings, clouds and damage areas.
        Vec3 tc = target.getBoundingBox().getCenter();
        Vec3 ec = echo.getBoundingBox().getCenter();
        Vec3 tp = target.position();
        Vec3 ep = echo.position();
        // Horizontal unit vector from echo to target. When they share x and z, Vec3.normalize
        // returns the zero vector, so pushes along flat become purely vertical and step moves land
        // exactly on tp.
        Vec3 flat = tp.subtract(ep).multiply(1, 0, 1).normalize();

        switch (ability) {
            // ---- Moonpriest ----
            case "moonlight" -> {
                ShapeFx.beam(level, ec, tc, 0.30f, 0xD8E6FF, 8, 0);
                hit(echo, target, DEFAULT_DAMAGE, true);
            }
            // Each echo found heals 30% of its own maximum, so a 100-health echo regains 30.
            case "moon_heal" -> {
                for (Mob e : echoes(level, echo, 10))
                    e.heal(e.getMaxHealth() * 0.30f);
                VfxUtil.ringBurst(level, ep.add(0, 0.2, 0), 3.0, ParticleTypes.END_ROD, 0.10);
            }
            case "full_moon" -> {
                ShapeFx.ring(level, ep.add(0, 0.05, 0), 0.5f, 5f, 0xE8F0FF, 12, 0);
                aoe(level, echo, ep, 5, DEFAULT_DAMAGE, true);
                // Blindness lasts 40 ticks, about 2 seconds, for every player the 5-block burst
                // can reach.
                for (Player p : players(level, ep, 5)) effect(p, MobEffects.BLINDNESS, 40, 0);
            }
            case "silver_shackles" -> {
                ShapeFx.lock(level, tc, 1.2f, false, 0xCFD8E6, 40, 0);
                // Slowness V for 50 ticks nearly roots the target, followed by a light 3-damage
                // magic hit.
                effect(target, MobEffects.MOVEMENT_SLOWDOWN, 50, 4);
                hit(echo, target, 3f, true);
            }
            // Subtracting flat moves back toward the echo, so the echo lands 2 blocks short of the
            // target on its own side.
            case "moon_step" -> blink(level, echo, tp.subtract(flat.scale(2)), ParticleTypes.END_ROD);
            case "lunar_eclipse" -> {
                // Deals 12 magic damage plus Darkness to every player within 6 of the target's
                // feet, not only to the target.
                ShapeFx.pillar(level, tp, 8f, 2.4f, 0x2A2448, 20, 0);
                for (Player p : players(level, tp, 6)) {
                    effect(p, MobEffects.DARKNESS, 80, 0);
                    hit(echo, p, 12f, true);
                }
                sound(level, tp, SoundEvents.WARDEN_SONIC_BOOM, 1.4f);
            }

            // ---- Frostfury ----
            case "ice_fury" -> {
                // Amplifier 1 gives Strength II and Speed II for 100 ticks.
                effect(echo, MobEffects.DAMAGE_BOOST, 100, 1);
                effect(echo, MobEffects.MOVEMENT_SPEED, 100, 1);
                VfxUtil.ringBurst(level, ep.add(0, 0.2, 0), 4.0, ParticleTypes.SNOWFLAKE, 0.30);
                aoe(level, echo, ep, 4.5, DEFAULT_DAMAGE, false);
                for (Player p : players(level, ep, 4.5)) effect(p, MobEffects.MOVEMENT_SLOWDOWN, 60, 2);
                sound(level, ep, SoundEvents.GLASS_BREAK, 0.6f);
            }
            case "glacier_shield" -> {
                // Absorption stacks on top of any existing amount with no cap, so two casts add
                // 40.
                echo.setAbsorptionAmount(echo.getAbsorptionAmount() + 20f);
                VfxUtil.spiral(level, ep, 0.9, 2.0, 2.0, ParticleTypes.SNOWFLAKE);
            }
            case "ice_prison" -> {
                ShapeFx.cubes(level, tc, 1.2f, 10, 0xA8DCFF, 40, 0);
                // Slowness VI and Mining Fatigue III for 3 seconds, followed by a 12-damage
                // physical hit.
                effect(target, MobEffects.MOVEMENT_SLOWDOWN, 60, 5);
                effect(target, MobEffects.DIG_SLOWDOWN, 60, 2);
                hit(echo, target, 12f, false);
            }

            // ---- Corpselord ----
            case "raise_dead" -> {
                // Spawns two zombies, each exactly 2 blocks from the echo at a random angle.
                for (int i = 0; i < 2; i++) minion(level, echo, EntityType.ZOMBIE, around(level, ep, 2), target);
            }
            case "summon_skeleton" -> minion(level, echo, EntityType.SKELETON, around(level, ep, 2), target);
            case "rotten_explosion" -> {
                level.sendParticles(ParticleTypes.SNEEZE, tp.x, tp.y + 1, tp.z, 40, 1.5, 0.8, 1.5, 0.05);
                aoe(level, echo, tp, 3.5, DEFAULT_DAMAGE, true);
                for (Player p : players(level, tp, 3.5)) effect(p, MobEffects.POISON, 60, 0);
            }
            case "sacrifice_ritual" -> {
                for (Mob m : level.getEntitiesOfClass(Mob.class, echo.getBoundingBox().inflate(8),
                    ms -> ms.getPersistentData().getBoolean("sealedsouls_fog_minion"))) {
                    level.sendParticles(ParticleTypes.SOUL, m.getX(), m.getY() + 1, m.getZ(),
                        10, 0.3, 0.5, 0.3, 0.02);
                    m.discard();
                    echo.heal(10f);
                    echo.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 120, 0));
                }
            }
            case "corpse_swap" -> {
                // The echo's position is saved before its own teleport, because the target is sent
                // to the saved spot afterwards.
                Vec3 swap = echo.position();
                echo.teleportTo(tp.x, tp.y, tp.z);
                target.teleportTo(swap.x, swap.y, swap.z);
                level.sendParticles(ParticleTypes.SOUL, swap.x, swap.y + 1, swap.z, 16, 0.3, 0.6, 0.3, 0.02);
            }
            case "legion_of_death" -> {
                for (int i = 0; i < 3; i++) minion(level, echo, EntityType.ZOMBIE, around(level, tp, 3), target);
                minion(level, echo, EntityType.SKELETON, around(level, ep, 2), target);
                sound(level, ep, SoundEvents.EVOKER_PREPARE_SUMMON, 0.6f);
            }

            // ---- Nightwhisper ----
            case "mind_illusion" -> {
                // Spawns a single real zombie near the target and adds 4 seconds of Nausea.
                minion(level, echo, EntityType.ZOMBIE, around(level, tp, 2), target);
                effect(target, MobEffects.CONFUSION, 80, 0);
            }
            case "nightmare_zone" -> {
                ShapeFx.ring(level, tp.add(0, 0.05, 0), 0.5f, 4f, 0x3A1E5C, 60, 0);
                // The centre tp is captured at cast time, so the zone stays put and does not
                // follow the target. On each tick value divisible by 20 it deals 2.4 magic damage
                // within 4 blocks while the echo lives.
                VfxUtil.schedule(level, 61, (lvl, tk) -> {
                    if (tk % 20 == 0 && echo.isAlive()) {
                        aoe(lvl, echo, tp, 4, DEFAULT_DAMAGE * 0.4f, true);
                        lvl.sendParticles(ParticleTypes.LARGE_SMOKE, tp.x, tp.y + 0.5, tp.z,
                            20, 2.0, 0.3, 2.0, 0.01);
                        return;
                    }
                });
            }
            case "nightmare_step" -> {
                // directionFromRotation(0, yRot) is the target's horizontal facing, so subtracting
                // 1.6 of it places the echo just behind the target.
                blink(level, echo, tp.subtract(Vec3.directionFromRotation(0, target.getYRot()).scale(1.6)),
                    ParticleTypes.LARGE_SMOKE);
                RibbonUtil.cutAt(level, (byte) 0, tc, ec, 1.3f, 30f, 0x6A3CB0, 0xC9A7FF, 7, 0, false);
                hit(echo, target, DEFAULT_DAMAGE, false);
            }
            case "dream_eater" -> {
                // The heal is a flat 6, the same as the nominal damage, whether or not the hit
                // actually landed.
                effect(echo, MobEffects.INVISIBILITY, 60, 0);
                effect(echo, MobEffects.MOVEMENT_SPEED, 60, 2);
                hit(echo, target, DEFAULT_DAMAGE, true);
                echo.heal(DEFAULT_DAMAGE);
            }
            case "nightmare_form" -> {
                // Three zombies appear 2.5 blocks from the target, and every player within 5 takes
                // 9 magic damage plus Darkness.
                for (int i = 0; i < 3; i++) minion(level, echo, EntityType.ZOMBIE, around(level, tp, 2.5), target);
                aoe(level, echo, tp, 5, DEFAULT_DAMAGE * 1.5f, true);
                for (Player p : players(level, tp, 5)) effect(p, MobEffects.DARKNESS, 60, 0);
            }

            // ---- Windwing ----
            case "wing_sweep" -> {
                level.sendParticles(ParticleTypes.CLOUD, ec.x, ec.y, ec.z, 30, 1.5, 0.4, 1.5, 0.15);
                for (Player p : players(level, ep, 5)) {
                    hit(echo, p, DEFAULT_DAMAGE, false);
                    // Knocks each player away from the echo at speed 1.4 with 0.5 of lift. A
                    // player standing exactly on ep gets a zero direction and only the lift.
                    push(p, p.position().subtract(ep).normalize().scale(1.4).add(0, 0.5, 0));
                }
            }
            case "updraft" -> {
                // Launches the echo straight up, then Slow Falling for 4 seconds holds it in the
                // air.
                push(echo, new Vec3(0, 1.1, 0));
                effect(echo, MobEffects.SLOW_FALLING, 80, 0);
            }
            case "vortex_dash" -> {
                // The scheduled check reads live positions, so the 6 damage applies only if the
                // echo is within 3 blocks of the target when the counter reaches 8.
                push(echo, flat.scale(1.6).add(0, 0.2, 0));
                VfxUtil.spiral(level, ep, 1.0, 1.8, 2.0, ParticleTypes.CLOUD);
                VfxUtil.schedule(level, 9, (lvl, tk) -> {
                    if (tk == 8 && echo.distanceTo(target) < 3)
                        hit(echo, target, DEFAULT_DAMAGE, false);
                });
            }
            // Seven arrows of 3 base damage each, dropped around the target's feet by arrows.
            case "rain_of_arrows" -> arrows(level, echo, tp, 7, 3.0);
            case "heavens_judgment" -> {
                // The echo blinks 6 blocks above the target. The slam is centred on wherever the
                // echo is when the counter hits 20, normally after it has fallen back down.
                blink(level, echo, tp.add(0, 6, 0), ParticleTypes.CLOUD);
                VfxUtil.schedule(level, 21, (lvl, tk) -> {
                    if (tk == 20 && echo.isAlive()) {
                        VfxUtil.shockwave(lvl, echo.position().add(0, 0.1, 0), 5.0, 6, VfxUtil.dust(0xF2F6FF, 1.4f));
                        aoe(lvl, echo, echo.position(), 5, 12f, false); // 2x slam
                    }
                });
            }

            case "fatal_strike" -> { // Dreadknight
                // Deals 9 physical damage and heals the echo by 3, half the baseline.
                RibbonUtil.cutAt(level, (byte) 1, tc, ec, 1.8f, 0f, 0x2A2A33, 0xB0102A, 8, 0, false);
                hit(echo, target, 9f, false);
                echo.heal(DEFAULT_DAMAGE * 0.5f);
            }
            case "vampiric_shield" -> {
                // Adds 16 absorption with no cap.
                echo.setAbsorptionAmount(echo.getAbsorptionAmount() + 16f);
                level.sendParticles(VfxUtil.dust(0x8A0A1A, 1.2f), ep.x, ep.y + 1, ep.z, 20, 0.5, 0.8, 0.5, 0.02);
            }
            case "chain_of_fear" -> {
                VfxUtil.line(level, ec, tc, VfxUtil.dust(0x3A3A44, 0.9f));
                // ep minus tp points from target to echo, so this pulls the target in at speed 1.3
                // with 0.4 of lift, then adds Wither and 3.6 damage.
                push(target, ep.subtract(tp).normalize().scale(1.3).add(0, 0.4, 0)); // yanked in
                effect(target, MobEffects.WITHER, 60, 0);
                hit(echo, target, DEFAULT_DAMAGE * 0.6f, false);
            }
            case "rise_of_darkness" -> {
                // Strength II and Resistance II for 10 seconds, plus an immediate 12-damage burst
                // within 5 blocks.
                effect(echo, MobEffects.DAMAGE_BOOST, 200, 1);
                effect(echo, MobEffects.DAMAGE_RESISTANCE, 200, 1);
                VfxUtil.column(level, ep, 3.5, VfxUtil.dust(0x1A1A22, 1.5f));
                aoe(level, echo, ep, 5, 12f, false);
            }
            case "healing_pulse" -> { // Lifebloom
                // Heals 25% of each echo's maximum inside an 8-block cube.
                for (Mob e : echoes(level, echo, 8))
                    e.heal(e.getMaxHealth() * 0.25f);
                VfxUtil.ringBurst(level, ep.add(0, 0.2, 0), 3.0, ParticleTypes.HAPPY_VILLAGER, 0.10);
            }
            case "protective_vines" -> {
                // Adds 10 absorption to each echo found, stacking with any absorption it already
                // has.
                for (Mob e : echoes(level, echo, 8))
                    e.setAbsorptionAmount(e.getAbsorptionAmount() + 10f);
            }
            case "roots_of_nature" -> {
                ShapeFx.flower(level, tp.add(0, 0.05, 0), 1.5f, 6, 0x4E8A3A, 0x9ADB6A, 50, 0);
                // Slowness VII for 3 seconds plus 3.6 magic damage.
                effect(target, MobEffects.MOVEMENT_SLOWDOWN, 60, 6);
                hit(echo, target, DEFAULT_DAMAGE * 0.6f, true);
            }
            case "bloom" -> {
                // A 2.5-radius cloud that lasts 80 ticks at the target's feet and gives 3 seconds
                // of Poison. The echo is set as its owner.
                AreaEffectCloud cloud = new AreaEffectCloud(level, tp.x, tp.y, tp.z);
                cloud.setOwner(echo);
                cloud.setRadius(2.5f);
                cloud.setDuration(80);
                cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
                level.addFreshEntity(cloud);
                ShapeFx.flower(level, tp.add(0, 0.05, 0), 2.5f, 6, 0x7CD66A, 0xFFE0F0, 14, 0);
            }
            case "tree_of_life" -> {
                ShapeFx.pillar(level, ep, 5f, 1.2f, 0x5FAE4A, 40, 0);
                for (Mob e : echoes(level, echo, 10)) {
                    // Healing by the full maximum restores every echo found to full health, then
                    // adds Regeneration II.
                    e.heal(e.getMaxHealth());
                    effect(e, MobEffects.REGENERATION, 100, 1);
                }
            }
            case "fire_shield" -> { // Vulcan
                // Fire Resistance for 10 seconds and 12 absorption.
                effect(echo, MobEffects.FIRE_RESISTANCE, 200, 0);
                echo.setAbsorptionAmount(echo.getAbsorptionAmount() + 12f);
                VfxUtil.ringBurst(level, ep.add(0, 0.5, 0), 1.5, ParticleTypes.FLAME, 0.10);
            }
            case "hellish_breath" -> {
                // Flame puffs at 1.5, 2.8, 4.1 and 5.4 blocks along flat are visual only. Who is
                // hit is decided by the cone test below.
                for (int i = 0; i < 4; i++) {
                    Vec3 pt = ec.add(flat.scale(1.5 + i * 1.3));
                    level.sendParticles(ParticleTypes.FLAME, pt.x, pt.y, pt.z, 14, 0.4, 0.3, 0.4, 0.02);
                }
                for (Player p : players(level, ep, 6)) {
                    // A dot product above 0.6 keeps players within about 53 degrees of flat.
                    // Because the direction is 3D, height difference also counts: a player 3 ahead
                    // and 3 to the side scores 0.707 and burns, while one 2 ahead and 3 aside
                    // scores 0.555 and is spared.
                    if (p.position().subtract(ep).normalize().dot(flat) > 0.6) {
                        hit(echo, p, DEFAULT_DAMAGE, true);
                        p.igniteForSeconds(4f);
                    }
                }
            }
            case "fiery_stride" -> {
                // The flame line always spans 5 blocks ahead, however far the push actually
                // carries the echo.
                push(echo, flat.scale(1.3).add(0, 0.2, 0));
                VfxUtil.line(level, ep.add(0, 0.2, 0), ep.add(flat.scale(5)).add(0, 0.2, 0),
                    ParticleTypes.FLAME);
            }
            // Three small fireballs from the echo's centre toward the target's centre.
            case "fireball" -> fireballs(level, echo, ec, tc, 3);
            case "volcanic_wrath" -> {
                // Every player within 5 takes 7.8 magic damage and burns for 5 seconds.
                VfxUtil.shockwave(level, ep.add(0, 0.1, 0), 5.0, 6, ParticleTypes.FLAME);
                aoe(level, echo, ep, 5, DEFAULT_DAMAGE * 1.3f, true);
                for (Player p : players(level, ep, 5)) p.igniteForSeconds(5f);
            }
            case "meteor_rain" -> {
                // Impact delays are 8, 14, 20, 26 and 32 ticks. Each meteor lands at a random
                // point up to 4 blocks from the target.
                for (int i = 0; i < 5; i++) {
                    final int slot = i;
                    meteor(level, echo, around(level, tp, level.random.nextDouble() * 4), 8 + 6 * slot);
                }
            }
            case "lightning_strike" -> { // Thunderlord
                // 7.2 magic damage together with a visual bolt from the sky at the target's feet.
                ThunderlordAbilities.boltFromSky(level, tp);
                hit(echo, target, DEFAULT_DAMAGE * 1.2f, true);
                sound(level, tp, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.3f);
            }
            case "chain_lightning" -> {
                // from carries the previous link's end point, so each bolt starts at the last
                // player hit. Every player within 6 of the target takes 4.8 damage.
                Vec3 from = ec;
                for (Player p : players(level, tp, 6)) {
                    ThunderlordAbilities.boltBetween(level, from, p.getBoundingBox().getCenter());
                    hit(echo, p, DEFAULT_DAMAGE * 0.8f, true);
                    from = p.getBoundingBox().getCenter();
                }
            }
            case "storm_orb" -> {
                ShapeFx.star(level, tc, 1.6f, 0.4f, 0x8FD0FF, 30, 0);
                // Pulses at the cast-time position on each tick value divisible by 10. Each pulse
                // deals 3 damage within 3 blocks and draws a short bolt from 2 above.
                VfxUtil.schedule(level, 31, (lvl, tk) -> {
                    if (tk % 10 == 0 && echo.isAlive()) {
                        aoe(lvl, echo, tp, 3, DEFAULT_DAMAGE * 0.5f, true);
                        ThunderlordAbilities.boltBetween(lvl, tp.add(0, 2, 0), tp);
                    }
                });
            }
            case "storm_dome" -> {
                // Every player within 5 takes 6 damage and gets Slowness II for 2 seconds.
                ShapeFx.ring(level, ep.add(0, 0.05, 0), 0.5f, 5f, 0x8FD0FF, 40, 0);
                for (Player p : players(level, ep, 5)) {
                    hit(echo, p, DEFAULT_DAMAGE, true);
                    effect(p, MobEffects.MOVEMENT_SLOWDOWN, 40, 1);
                }
            }
            case "storm_step" -> {
                // Lands in the same spot as moon_step. The bolt is drawn before teleportTo, so it
                // starts from the echo's old centre.
                Vec3 land = tp.subtract(flat.scale(2));
                ThunderlordAbilities.boltBetween(level, ec, land.add(0, 1, 0));
                echo.teleportTo(land.x, land.y, land.z);
            }
            case "wrath_of_heavens" -> {
                // Five volleys, 8 ticks apart. Each one re-reads the echo's current position and
                // strikes every player within 8 for 3.6 damage.
                for (int i = 0; i < 5; i++) {
                    final int slot = i;
                    VfxUtil.schedule(level, 8 * slot + 1, (lvl, tk) -> {
                        if (tk == 8 * slot && echo.isAlive()) {
                            for (Player p : players(lvl, echo.position(), 8)) {
                                ThunderlordAbilities.boltFromSky(lvl, p.position());
                                hit(echo, p, DEFAULT_DAMAGE * 0.6f, true);
                            }
                        }
                    });
                }
            }
            case "sweeping_strike" -> { // Ironinquisitor
                // The slash is only a ribbon along flat; damage comes from the cone test that
                // follows.
                RibbonUtil.slash(level, ec, flat, new Vec3(0, 1, 0), 3f, 0xB0B6C2, 0xFFFFFF,
                    (byte) 1, 7, 0, false);
                for (Player p : players(level, ep, 3.5)) {
                    // A dot product above 0.3 covers about 72 degrees either side of flat, within
                    // 3.5 blocks.
                    if (p.position().subtract(ep).normalize().dot(flat) > 0.3) hit(echo, p, DEFAULT_DAMAGE, false);
                }
            }
            case "iron_block" -> {
                // Resistance IV for 3 seconds, which vanilla counts as an 80% cut in incoming
                // damage.
                effect(echo, MobEffects.DAMAGE_RESISTANCE, 60, 3);
                VfxUtil.ring(level, ep.add(0, 1, 0), 1.0, ParticleTypes.CRIT);
            }
            case "justice_spear" -> {
                ShapeFx.beam(level, ec, tc, 0.25f, 0xD0A040, 6, 0);
                // Deals 7.8 damage, then pushes the echo forward along flat at speed 1.4.
                hit(echo, target, DEFAULT_DAMAGE * 1.3f, false);
                push(echo, flat.scale(1.4).add(0, 0.2, 0)); // spear-leap
            }
            case "curse_chain" -> {
                VfxUtil.line(level, ec, tc, VfxUtil.dust(0xB0102A, 0.9f));
                // Pulls the target in at speed 1.2 and adds Weakness for 4 seconds, with no
                // damage.
                push(target, ep.subtract(tp).normalize().scale(1.2).add(0, 0.3, 0));
                effect(target, MobEffects.WEAKNESS, 80, 0);
            }
            case "vengeance_blades" -> {
                // Four blades, 4 ticks apart, each dealing 2.4 at the target's live position. A
                // blade is skipped once the target has died.
                for (int i = 0; i < 4; i++) {
                    final int slot = i;
                    VfxUtil.schedule(level, 4 * slot + 1, (lvl, tk) -> {
                        if (tk == 4 * slot && target.isAlive()) {
                            ShapeFx.sword(lvl, target.position().add(0, 6, 0), target.position(),
                                1.2f, 0xC8CDD6, 0xFFFFFF, 6, 0);
                            hit(echo, target, DEFAULT_DAMAGE * 0.4f, false);
                        }
                    });
                }
            }
            case "judgment_hour" -> {
                // Strength II and Speed II for 10 seconds. The 12-damage slam within 4 blocks
                // lands at the cast-time target position when the counter reaches 14.
                effect(echo, MobEffects.DAMAGE_BOOST, 200, 1);
                effect(echo, MobEffects.MOVEMENT_SPEED, 200, 1);
                ShapeFx.sword(level, tp.add(0, 10, 0), tp, 3f, 0xD0A040, 0xFFFFFF, 14, 0);
                VfxUtil.schedule(level, 15, (lvl, tk) -> {
                    if (tk == 14) aoe(lvl, echo, tp, 4, 12f, false);
                });
            }
            case "toxic_slime" -> { // Kvakus
                // A 2.5-radius cloud lasting 100 ticks that gives Poison and Slowness II for 3
                // seconds each.
                AreaEffectCloud cloud = new AreaEffectCloud(level, tp.x, tp.y, tp.z);
                cloud.setOwner(echo);
                cloud.setRadius(2.5f);
                cloud.setDuration(100);
                cloud.setParticle(ParticleTypes.ITEM_SLIME);
                cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
                cloud.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                level.addFreshEntity(cloud);
            }
            case "tongue_hook" -> {
                VfxUtil.line(level, ec, tc, VfxUtil.dust(0xE07A9A, 0.8f));
                // Pulls the target toward the echo at speed 1.0 with 0.3 of lift.
                push(target, ep.subtract(tp).normalize().scale(1.0).add(0, 0.3, 0));
                sound(level, ep, SoundEvents.FROG_TONGUE, 0.7f);
            }
            case "bog_leap" -> {
                // A forward hop with strong lift. When the counter reaches 20, the landing ring
                // and 6 damage within 3 are centred on the echo's position at that moment.
                push(echo, flat.scale(1.1).add(0, 0.8, 0));
                VfxUtil.schedule(level, 21, (lvl, tk) -> {
                    if (tk == 20 && echo.isAlive()) {
                        VfxUtil.ringBurst(lvl, echo.position().add(0, 0.1, 0), 2.5,
                            ParticleTypes.ITEM_SLIME, 0.20);
                        aoe(lvl, echo, echo.position(), 3, DEFAULT_DAMAGE, false);
                    }
                });
            }
            case "toad_shield" -> {
                // Adds 16 absorption and Resistance II for 4 seconds.
                echo.setAbsorptionAmount(echo.getAbsorptionAmount() + 16f);
                effect(echo, MobEffects.DAMAGE_RESISTANCE, 80, 1);
            }
            case "giant_feast" -> {
                // The slime goes through minion, so it is tagged, wears the helmet and is aimed at
                // the target.
                minion(level, echo, EntityType.SLIME, around(level, tp, 2), target);
                effect(target, MobEffects.MOVEMENT_SLOWDOWN, 60, 2);
                hit(echo, target, DEFAULT_DAMAGE, false);
            }
            case "tadpole_swarm" -> {
                for (int i = 0; i < 3; i++) {
                    // Three silverfish, each 1.5 blocks from the target. The null check skips any
                    // that failed to spawn.
                    Mob s = minion(level, echo, EntityType.SILVERFISH, around(level, tp, 1.5), target);
                    if (s != null) s.getPersistentData().putBoolean("sealedsouls_fog_minion", true);
                }
            }
            case "constellation" -> { // Collapsar
                // Four stars on a 2.5-block circle one block above the target, followed by an
                // immediate 4.2 magic damage within 3.
                for (int i = 0; i < 4; i++)
                    ShapeFx.star(level, around(level, tp.add(0, 1, 0), 2.5), 1.0f, 0.25f, 0xB9A0FF, 30, i * 2);
                aoe(level, echo, tp, 3, DEFAULT_DAMAGE * 0.7f, true);
            }
            case "singularity", "stellar_collapse" -> {
                // Shared case: stellar_collapse pulls within 8 and bursts for 12 within 5, while
                // singularity pulls within 5 and bursts for 7.2 within 3.
                boolean blackHole = ability.equals("stellar_collapse");
                ShapeFx.ring(level, tp.add(0, 0.05, 0), blackHole ? 7f : 4f, 0.5f, 0x8A5CFF, 40, 0);
                VfxUtil.schedule(level, 41, (lvl, tk) -> {
                    for (Player p : players(lvl, tp, blackHole ? 8 : 5)) {
                        // Adds 0.08 per tick toward the cast-time centre, so the pull builds up
                        // over the 41 ticks. A player exactly at tp gets a zero vector.
                        Vec3 pull = tp.subtract(p.position()).normalize().scale(0.08);
                        // Apply the pull directly when the client-motion path doesn't take it.
                        if (!ClientMotionPacket.addVelocityTarget(p, pull))
                            p.setDeltaMovement(p.getDeltaMovement().add(pull));
                    }
                    // Portal particles on every fourth counter value keep the packet load below
                    // once per tick.
                    if (tk % 4 == 0)
                        lvl.sendParticles(ParticleTypes.PORTAL, tp.x, tp.y + 1, tp.z, 20, 2, 0.5, 2, 0.6);
                    if (tk == 40 && echo.isAlive()) {
                        aoe(lvl, echo, tp, blackHole ? 5 : 3, DEFAULT_DAMAGE * (blackHole ? 2f : 1.2f), true);
                        VfxUtil.burst(lvl, tp.add(0, 1, 0), VfxUtil.dust(0x8A5CFF, 1.3f), 24, 0.30);
                    }
                });
            }
            case "gravity_buoy" -> {
                for (Player p : players(level, ep, 5))
                    push(p, p.position().subtract(ep).normalize().scale(1.2).add(0, 0.6, 0));
                VfxUtil.ringBurst(level, ep.add(0, 0.5, 0), 2.0, ParticleTypes.PORTAL, 0.40);
            }
            // Adding flat carries the echo 2 blocks past the target, on the far side from where it
            // started.
            case "void_step" -> blink(level, echo, tp.add(flat.scale(2)), ParticleTypes.PORTAL);
            case "constellation_strike" -> {
                // Three beams from random points on a 3-block circle 4 above the target, then 7.2
                // magic damage.
                for (int i = 0; i < 3; i++)
                    ShapeFx.beam(level, around(level, tp.add(0, 4, 0), 3), tc, 0.20f, 0xB9A0FF, 8, i * 3);
                hit(echo, target, DEFAULT_DAMAGE * 1.2f, true);
            }
            case "petals_of_life" -> { // Blooming Blade
                // Heals 20% of the echo's maximum health.
                echo.heal(echo.getMaxHealth() * 0.20f);
                level.sendParticles(ParticleTypes.CHERRY_LEAVES, ep.x, ep.y + 1, ep.z, 20, 0.5, 0.6, 0.5, 0.02);
            }
            case "sakura_grip" -> {
                effect(target, MobEffects.LEVITATION, 30, 0);
                effect(target, MobEffects.MOVEMENT_SLOWDOWN, 50, 3);
                level.sendParticles(ParticleTypes.CHERRY_LEAVES, tc.x, tc.y, tc.z, 24, 0.4, 0.6, 0.4, 0.02);
            }
            // Blinks the echo to a random point 2 blocks from the target.
            case "petal_return" -> blink(level, echo, around(level, tp, 2), ParticleTypes.CHERRY_LEAVES);
            case "sakura_swarm" -> {
                level.sendParticles(ParticleTypes.CHERRY_LEAVES, tc.x, tc.y, tc.z, 50, 1.5, 1.0, 1.5, 0.05);
                // 4.8 physical damage within 3 blocks of the target's feet.
                aoe(level, echo, tp, 3, DEFAULT_DAMAGE * 0.8f, false);
            }
            case "blade_flash", "thousand_cuts" -> {
                // Cuts fall 3 ticks apart at 2.7 damage each: 3 cuts total 8.1 and 7 cuts total
                // 18.9.
                int cuts = ability.equals("thousand_cuts") ? 7 : 3;
                for (int i = 0; i < cuts; i++) {
                    final int slot = i;
                    VfxUtil.schedule(level, 3 * slot + 1, (lvl, tk) -> {
                        // Both entities must still be alive. Each cut reads live positions, its
                        // angle grows by 50 degrees per slot, and its last flag alternates with
                        // slot parity.
                        if (tk == 3 * slot && target.isAlive() && echo.isAlive()) {
                            RibbonUtil.cutAt(lvl, (byte) 0, target.getBoundingBox().getCenter(), echo.getEyePosition(), 1.3f,
                                40f + 50f * slot, 0xFF8FB8, 0xFFE0EC, 6, 0, slot % 2 == 0);
                            hit(echo, target, DEFAULT_DAMAGE * 0.45f, false);
                        }
                    });
                }
            }
            case "petal_vortex" -> {
                // 4.8 physical damage within 3 blocks of the echo's feet.
                VfxUtil.spiral(level, ep, 2.5, 2.0, 2.0, ParticleTypes.CHERRY_LEAVES);
                aoe(level, echo, ep, 3, DEFAULT_DAMAGE * 0.8f, false);
            }
            case "swarm_salvo" -> {
                for (int i = 0; i < 3; i++) {
                    // at is fixed separately for each loop pass, so each scheduled blast keeps its
                    // own random point up to 2.5 blocks from the target.
                    Vec3 at = around(level, tp, level.random.nextDouble() * 2.5);
                    VfxUtil.schedule(level, 5 * i + 1, (lvl, tk) -> {
                        // ExplosionInteraction.NONE leaves blocks intact, and the echo is recorded
                        // as the explosion's source entity.
                        if (tk == 0) lvl.explode(echo, at.x, at.y + 0.3, at.z, 1.3f,
                            Level.ExplosionInteraction.NONE);
                    });
                }
            }
            case "swarm_shard" -> {
                // Spawns one vex, one block above the echo's centre, aimed at the target.
                minion(level, echo, EntityType.VEX, ec.add(0, 1, 0), target);
            }
            case "swarm_delay" -> {
                // The cube marker shows the spot. A power 2.2 explosion follows at the cast-time
                // position when the counter reaches 40.
                ShapeFx.cubes(level, tp.add(0, 0.3, 0), 0.6f, 4, 0xFF5A3A, 40, 0);
                VfxUtil.schedule(level, 41, (lvl, tk) -> {
                    if (tk == 40) lvl.explode(echo, tp.x, tp.y + 0.3, tp.z, 2.2f,
                        Level.ExplosionInteraction.NONE);
                });
            }
            case "swarm_lockon" -> {
                ShapeFx.lock(level, tc, 1.0f, false, 0xFF3A3A, 20, 0);
                // Glowing for 5 seconds. When the counter reaches 20, a 7.8-damage hit lands on
                // the target wherever it is, provided it is still alive.
                effect(target, MobEffects.GLOWING, 100, 0);
                VfxUtil.schedule(level, 21, (lvl, tk) -> {
                    if (tk == 20 && target.isAlive())
                        hit(echo, target, DEFAULT_DAMAGE * 1.3f, false);
                });
            }
            // Blinks the echo to a random point 3 blocks from the target.
            case "swarm_phantom" -> blink(level, echo, around(level, tp, 3),
                ParticleTypes.ELECTRIC_SPARK);
            case "swarm_drop" -> {
                // The cube falls from 8 above, and 7.8 damage within 3 blocks lands when the
                // counter reaches 14.
                ShapeFx.bigCube(level, tp.add(0, 8, 0), tp, 1.5f, 0x707880, 14, 0);
                VfxUtil.schedule(level, 15, (lvl, tk) -> {
                    if (tk == 14) aoe(lvl, echo, tp, 3, DEFAULT_DAMAGE * 1.3f, false);
                });
            }
            case "swarm_spectral" -> {
                for (int i = 0; i < 6; i++) {
                    // Six blasts of power 1.6 at separate random points up to 4 blocks from the
                    // target, each captured per loop pass.
                    Vec3 at = around(level, tp, level.random.nextDouble() * 4);
                    VfxUtil.schedule(level, 4 * i + 1, (lvl, tk) -> {
                        if (tk == 0) lvl.explode(echo, at.x, at.y + 0.3, at.z, 1.6f,
                            Level.ExplosionInteraction.NONE);
                    });
                }
            }
            // Any key without a case here, including any new entry in ROTATION, becomes a plain
            // 6-damage melee hit.
            default -> hit(echo, target, DEFAULT_DAMAGE, false);
        }
    }

    private static void arrows(ServerLevel level, Mob echo, Vec3 at, int count, double dmg) {
        for (int i = 0; i < count; i++) {
            Arrow a = new Arrow(EntityType.ARROW, level);
            a.setOwner(echo);
            // Arrows spawn 9 blocks up within ±2 blocks of the target, fall at 1.6 per tick and
            // cannot be picked up.
            a.setPos(at.x + (level.random.nextDouble() - 0.5) * 4, at.y + 9,
                at.z + (level.random.nextDouble() - 0.5) * 4);
            a.setDeltaMovement(0, -1.6, 0);
            a.setBaseDamage(dmg);
            a.pickup = AbstractArrow.Pickup.DISALLOWED;
            level.addFreshEntity(a);
        }
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 9, at.z, 20, 2, 0.2, 2, 0.02);
    }

    private static void fireballs(ServerLevel level, Mob echo, Vec3 from, Vec3 to, int count) {
        for (int i = 0; i < count; i++) {
            // Jitter of up to ±0.075 is added after normalising, so the direction is no longer
            // exactly unit length and the three fireballs spread slightly.
            Vec3 dir = to.subtract(from).normalize().add(
                (level.random.nextDouble() - 0.5) * 0.15, 0, (level.random.nextDouble() - 0.5) * 0.15);
            SmallFireball fb = new SmallFireball(level, echo, dir);
            // Each fireball spawns 0.4 above the origin point passed in.
            fb.setPos(from.x, from.y + 0.4, from.z);
            level.addFreshEntity(fb);
        }
        sound(level, from, SoundEvents.BLAZE_SHOOT, 0.8f);
    }

    private static void meteor(ServerLevel level, Mob echo, Vec3 at, int delay) {
        // Meteors fall diagonally, starting 3 blocks along both x and z and 14 blocks above the
        // impact point.
        Vec3 sky = at.add(3, 14, 3);
        VfxUtil.schedule(level, delay + 1, (lvl, tk) -> {
            // The flame trail starts 8 ticks before impact. For a delay of 14, start is 6, so at
            // counter 10 the trail is (10−6)/8 = halfway down.
            int start = delay - 8;
            if (tk < start) return;
            Vec3 pos = sky.lerp(at, Math.min(1, (tk - start) / 8.0));
            lvl.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, 6, 0.2, 0.2, 0.2, 0.01);
            // On impact, every player within 2.5 takes 4.2 magic damage and burns for 3 seconds.
            if (tk == delay) {
                lvl.sendParticles(ParticleTypes.LAVA, at.x, at.y + 0.3, at.z, 10, 0.6, 0.2, 0.6, 0.1);
                aoe(lvl, echo, at, 2.5, DEFAULT_DAMAGE * 0.7f, true);
                for (Player p : players(lvl, at, 2.5)) p.igniteForSeconds(3f);
            }
        });
    }

    // ----- passives & on-hit -----

    /** Passive effects for an echo; acts only once every 20 ticks. */
    static void passiveTick(ServerLevel level, Mob echo, String id) {
        // Gates every passive to once per 20 ticks, about once a second at vanilla tick rate.
        if (echo.tickCount % 20 != 0) return;
        Vec3 ep = echo.position();
        switch (id) {
            case "lifebloom" -> {
                for (Mob e : echoes(level, echo, 6)) e.heal(1f);
            }
            case "swarm" -> {
                // Every 100 ticks it adds 4 absorption, capped at 8 by Math.min.
                if (echo.tickCount % 100 == 0)
                    echo.setAbsorptionAmount(Math.min(8, echo.getAbsorptionAmount() + 4));
            }
            case "kvakus" -> {
                // Heals 2 per pass, about 2 health per second while the echo is in water or rain.
                if (echo.isInWaterOrRain()) echo.heal(2f);
            }
            case "corpselord" -> {
                // 300 is a multiple of 20, so this spawns one zombie every 300 ticks.
                if (echo.tickCount % 300 == 0)
                    minion(level, echo, EntityType.ZOMBIE, around(level, ep, 2), echo.getTarget());
            }
            case "collapsar" -> {
                // Since this runs only every 20 ticks, the angle moves 2 radians per pass and the
                // star jumps around the circle instead of orbiting smoothly.
                double a = echo.tickCount * 0.1;
                ShapeFx.star(level, ep.add(Math.cos(a) * 1.2, 2, Math.sin(a) * 1.2), 0.6f, 0.2f,
                    0xB9A0FF, 20, 0);
            }
            // The 40-tick Speed is renewed every 20 ticks, so it never lapses. The false flags
            // hide both the ambient marker and the effect particles.
            case "windwing" -> echo.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, false, false));
            case "blooming_blade" -> {
                level.sendParticles(ParticleTypes.CHERRY_LEAVES, ep.x, ep.y + 1, ep.z,
                    2, 0.3, 0.4, 0.3, 0.01);
            }
            default -> {}
        }
    }

    /** Extra on-hit riders for signature attackers. */
    static void onEchoHit(ServerLevel level, Mob echo, LivingEntity target, float dealt, String id) {
        switch (id) {
            // Lifesteal: the echo heals a quarter of the damage passed in, so 8 dealt heals 2.
            case "dreadknight", "ironinquisitor" ->
                echo.heal(dealt * 0.25f);
            case "frostfury" -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            case "vulcan" -> target.igniteForSeconds(2f);
            case "thunderlord" -> {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + 1,
                    target.getZ(), 8, 0.3, 0.5, 0.3, 0.1);
            }
            case "nightwhisper" -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
            case "moonpriest" -> target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0));
            case "blooming_blade" -> echo.heal(1f);
            default -> {}
        }
    }
}
