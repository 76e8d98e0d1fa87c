/*
 * Builds the Thunderlord character definition and runs all of its server-side ability logic. State
 * lives in static concurrent maps and lists keyed by UUID: charge stacks per target, and shield
 * timers, orbs, domes, dash charges and ultimate runs per caster. Nothing advances unless outside
 * code calls the tick methods, tickCharges, tickStormOrbs and tickWrathOfHeavens once per level
 * and tickStormShield, tickStormDome and tickStormStepCharges once per player. Most damage goes
 * through dealLightningDamage, which adds stacks, applies the 2- and 5-stack effects and rolls the
 * Conductor arc. clearPlayerState undoes every per-player entry and attribute modifier.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.entity.LightningChainSegmentEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.StormOrbEntity;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.util.AbilityDamage;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Thunderlord character identity and ability implementations.
 *
 * Core mechanic — Static Charge:
 * Lightning hits add stacks to the target (up to 5).
 * At 2+ stacks the target is slowed by 20%.
 * At 5 stacks the target is stunned for 1s, its next lightning hit deals
 * double damage and its stacks reset.
 * Stacks expire 5s after the last hit.
 */
public class ThunderlordAbilities {

    // Speed modifier ids
    private static final ResourceLocation CHARGE_SLOW_ID = ResourceLocation.fromNamespaceAndPath("sealedsouls",
            "thunderlord_charge_slow");
    /**
     * Fixed modifier ids let each speed change be removed by id alone: before it is re-added, when
     * its effect ends, and in clearPlayerState.
     */
    private static final ResourceLocation DOME_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sealedsouls",
            "thunderlord_dome_speed");
    private static final ResourceLocation WRATH_HOVER_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sealedsouls",
            "thunderlord_wrath_hover_speed");

    /**
     * Dust colours handed to VfxUtil.dust and FeelUtil for particles; they change only the look of
     * effects, never the gameplay.
     */
    private static final int VFX_BOLT = 0x7FD4FF; // pale electric blue
    private static final int VFX_FLASH = 0xE8F6FF;
    private static final int VFX_OZONE = 0x3D7BFF;

    // Storm Shield constants

    /** Duration marker of the storm shield; the shield is applied with a near-endless duration. */

    private static final int STORM_SHIELD_FINGERPRINT_TICKS = 1_000_000;

    private static final long PARALYSIS_TICKS = 20L;
    private static final long WRATH_PARALYSIS_TICKS = 30L;
    private static final long SIG_PARALYSIS_EXTRA_TICKS = 10L;
    private static final int SIG_CHAIN_EXTRA_JUMPS = 2;
    private static final long SIG_WRATH_EXTRA_TICKS = 40L;
    private static final float SIG_STEP_EXTRA_DAMAGE = 2.0F;

    /**
     * Builds a fresh Character each call. The description strings mix literal numbers with the
     * class constants and use § formatting codes for colour, so a change to a gameplay constant
     * shows in the text only where that constant is concatenated.
     */
    public static Character create() {
        // Passive 1: Storm Shield
        Ability stormShield = new Ability(
                "storm_shield",
                "Грозовой щит",
                "Всегда есть §b" + 6 + " щита§7 (восстанавливается через §e"
                        + (STORM_SHIELD_REGEN_TICKS / 20) + "с§7 после поломки). "
                        + "Враг, сломавший щит, получает §d" + (int) 3 + " маг. урона§7 и замедление на §e2с§7.",
                0, AbilityType.PASSIVE);

        // Passive 2: Conductor
        Ability conductor = new Ability(
                "conductor",
                "Проводник",
                "Если молния попадает по врагу, с шансом " + (int) (CONDUCTOR_CHANCE * 100)
                        + "% она перекидывается на ближайшего врага в радиусе "
                        + (int) CONDUCTOR_RADIUS + " блоков: " +
                        "§d" + 2 + " маг. урона§7 и 1 стак «Статического заряда». "
                        + "Мокрые враги (в воде/под дождём) проводят лучше: дуга достаёт их в "
                        + (int) CONDUCTOR_WET_RADIUS + " блоках, выбирает первыми и срывается "
                        + "с шансом " + (int) (CONDUCTOR_WET_CHANCE * 100) + "%.",
                0, AbilityType.PASSIVE);

        // Active 3: Lightning Strike
        Ability lightningStrike = new Ability(
                "lightning_strike",
                "Удар молнии",
                "Призывает молнию на врага: §d" + (int) 6 + " (+маг. бонус) маг. урона§7 "
                        + "(§d" + (int) 9 + "§7, если враг в воде/под дождём) и 1 стак «Статического заряда». "
                        + "Если у цели уже " + 5 + " стаков — паралич §e1с§7 "
                        + "(не двигается, не наносит урон, не использует способности), "
                        + "а следующая молния бьёт §d×" + (int) 2 + "§7. Мана: " + (int) 30,
                4,
                AbilityType.ACTIVE, 30, 16.0, false, DamageType.MAGIC, 6.0f);

        // Active 4: Chain Lightning
        Ability chainLightning = new Ability(
                "chain_lightning",
                "Цепная молния",
                "Молния прыгает по врагам: первому §d" + (int) 5 + " (+маг. бонус) маг. урона§7, "
                        + "каждому следующему на " + 1 + " меньше "
                        + "(не меньше §d" + (int) 1 + "§7). До " + 5
                        + " прыжков в радиусе " + (int) 8 + " блоков, каждый получает 1 стак заряда. "
                        + "Мана: " + (int) 60,
                10,
                AbilityType.ACTIVE, 60, 16.0, false, DamageType.MAGIC, 7.0f);

        // Active 5: Storm Orb
        Ability stormOrb = new Ability(
                "storm_orb",
                "Грозовой шар",
                "Шар молний летит по прямой " + (int) 30 + " блоков; каждого врага в "
                        + (int) 5 + " блоках от пути один раз бьёт разрядом — §d"
                        + "3.5 (+50% маг. бонуса) маг. урона§7. При попадании взрывается (радиус "
                        + (int) 4 + "): §d" + 7 + " (+маг. бонус) маг. урона§7, "
                        + 2 + " стака заряда и отбрасывание. Мана: " + (int) 70,
                12,
                AbilityType.ACTIVE, 70, 30.0, false, DamageType.MAGIC, 7.0f);

        // Active 6: Storm Dome
        Ability stormDome = new Ability(
                "storm_dome",
                "Грозовой купол",
                "Купол молний (радиус " + 5
                        + ") на §e" + 6 + "с§7: враги внутри получают §d" + (int) 3
                        + " (+30% маг. бонуса) маг. урона/сек§7 и 1 стак заряда каждые "
                        + 2 + "с, снаряды не проходят. Громовержец внутри: §e+20%§7 скорости, "
                        + "+50% реген маны. Мана: " + (int) 100,
                20,
                AbilityType.ACTIVE, 100, 5.0, false, DamageType.MAGIC, 3.0f);

        // Movement 6 Storm Step (charges)

        Ability stormStep = new Ability(
                "storm_step",
                "Штормовой шаг",
                "3 заряда, 1 заряд восстанавливается за §e12" +
                        "с§7. Громовержец на миг становится молнией — мгновенный рывок до 10 блоков "
                        +
                        "по направлению взгляда. Все враги на пути получают §d4 (+маг. бонус) маг. урона§7 "
                        +
                        "и 1 стак заряда. После рывка §e+20%§7 скорости на §e3с§7. Мана: 40 за заряд",
                12,
                AbilityType.ACTIVE, 40, 10.0, false, DamageType.MAGIC, 4.0f);

        // Ultimate: Wrath of Heavens
        Ability wrathOfHeavens = new Ability(
                "wrath_of_heavens",
                "Гнев небес",
                "Ультимейт: взлетает на 4 блока и парит §e" + 8
                        + "с§7 (медленно двигается в стороны), из него во все стороны бьют молнии. Каждые 1.5с — 6 разрядов по §d"
                        + (int) 8 + " (+маг. бонус) маг. урона§7 (§d"
                        + (int) 11 + "§7 под дождём) и 2 стака заряда. 3 удара подряд по одной цели — паралич §e1.5с§7. "
                        + "3 убийства за время ульты — КД сокращается на 30%. "
                        + "Всё время ульты Громовержец невидим (§e8с§7), но разряды выдают, откуда бьёт гроза; над ним сгущается грозовая туча. Мана: "
                        + (int) 250,
                90,
                AbilityType.ULTIMATE, 250, 20.0, false, DamageType.MAGIC, 8.0f);

        // Arrays.asList returns a fixed-size list, so callers can replace entries but not add or
        // remove them. The order here is the order the abilities are handed to Character.
        List<Ability> abilities = Arrays.asList(
                stormShield, conductor, lightningStrike, chainLightning, stormOrb, stormDome, stormStep,
                wrathOfHeavens);

        return new Character(
                "thunderlord",
                "Громовержец",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/thunderlord.png"),
                abilities,
                "Маг молний, повелевающий грозой и статическим электричеством",
                "Каждый его жест разрывает небо громом",
                20, 3, 280, 0,
                CharacterClass.MAGE,
                4.0);
    }

    // ── Use dispatch ─────────────────────────────────────────────────────────

    public static boolean useAbility(Player player, Ability ability) {
        // Ability logic runs only on the logical server. The client side reports false, and so
        // does any non-ServerPlayer, such as a fake player.
        if (player.level().isClientSide())
            return false;
        if (!(player instanceof ServerPlayer sp))
            return false;
        // Dispatch is by ability id. The two passives, storm_shield and conductor, fall to the
        // default and report false because they act through tick and event hooks rather than on
        // use.
        return switch (ability.getId()) {
            case "lightning_strike" -> useLightningStrike(sp, ability);
            case "chain_lightning" -> useChainLightning(sp, ability);
            case "storm_orb" -> useStormOrb(sp, ability);
            case "storm_dome" -> useStormDome(sp, ability);
            case "storm_step" -> useStormStep(sp, ability);
            case "wrath_of_heavens" -> useWrathOfHeavens(sp, ability);
            default -> false;
        };
    }

    /** Resets all Thunderlord state for a player. */
    public static void clearPlayerState(ServerPlayer player) {
        // Unwinds every piece of state for this caster. The ultimate is undone first so gravity,
        // the motion corridor and invisibility are restored before the maps are cleared.
        java.util.UUID id = player.getUUID();
        if (ACTIVE_WRATH.remove(id) != null) {
            endHover(player);
            player.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY);
        }
        ACTIVE_DOMES.remove(id);
        // The dome replaces the player's stored mana regen with a boosted value. The saved base
        // must be written back here, or the boost would become permanent once the backup entry is
        // gone.
        Double backup = DOME_REGEN_BACKUP.remove(id);
        if (backup != null)
            PlayerStatsData.setManaRegen(player, backup);
        // All three speed modifiers are removed unconditionally. Removing an id that is not
        // present is harmless, and a Thunderlord can carry CHARGE_SLOW_ID if another Thunderlord
        // charged them.
        var speedInst = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedInst != null) {
            speedInst.removeModifier(DOME_SPEED_ID);
            speedInst.removeModifier(WRATH_HOVER_SPEED_ID);
            speedInst.removeModifier(CHARGE_SLOW_ID);
        }
        CHARGES.remove(id);
        DOUBLE_NEXT_HIT.remove(id);
        // ORBS is a CopyOnWriteArrayList, so this loop walks a snapshot. Calling ORBS.remove
        // inside it does not disturb the iteration.
        for (OrbData orb : ORBS) {
            if (orb.owner.equals(id)) {
                if (orb.entity != null)
                    orb.entity.discard();
                ORBS.remove(orb);
            }
        }
        STORM_SHIELD_NEXT_REGEN.remove(id);
        STORM_STEP_CHARGES.remove(id);
        STORM_STEP_NEXT_CHARGE.remove(id);
        // A shield with a max of 6 and a duration above STORM_SHIELD_FINGERPRINT_TICKS is taken to
        // be the storm shield and removed. If the player is still a Thunderlord, a regen entry due
        // at the current tick is stored, so tickStormShield re-applies the shield on its next
        // call.
        if (PlayerSessionData.getShieldMax(player) == 6
                && PlayerSessionData.getShieldDuration(player) > STORM_SHIELD_FINGERPRINT_TICKS) {
            ShieldManager.removeShield(player);
            if (isThunderlord(player))
                STORM_SHIELD_NEXT_REGEN.put(id, (long) player.level().getGameTime());
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Static Charge mechanic
    // ══════════════════════════════════════════════════════════════════════════

    private static boolean sig(net.minecraft.world.entity.player.Player player,
            String signatureId) {
        // Signature checks gate the orb bonuses used in this class: orb_frost lengthens stuns,
        // orb_storm adds chain jumps, orb_wind boosts Storm Step, and orb_stars lengthens the
        // ultimate.
        return AccessoryResonance.hasSignature(player, signatureId);
    }

    /**
     * The Conductor values are read both by tryConduct and by the passive's description text in
     * create(). Radii are in blocks and are compared as squared distances: 16 when dry, 49 when
     * wet.
     */
    private static final float CONDUCTOR_CHANCE = 0.40f;
    private static final double CONDUCTOR_RADIUS = 4.0;
    /** Wet targets are far better conductors. */
    private static final float CONDUCTOR_WET_CHANCE = 0.70f;
    private static final double CONDUCTOR_WET_RADIUS = 7.0;

    // ── Storm Shield passive
    // ──────────────────────────────────────────────────────────

    private static final int STORM_SHIELD_AMOUNT = 6;

    /**
     * 240 ticks is 12 seconds. create() divides by 20 to print the wait in seconds.
     */
    private static final int STORM_SHIELD_REGEN_TICKS = 240;

    /**
     * Stack count plus the game tick of the most recent hit. tickCharges drops the entry once 100
     * ticks pass without a new hit.
     */
    private record ChargeData(int stacks, long lastHitTick) {
    }

    /** Target UUID → charge data. */
    private static final Map<java.util.UUID, ChargeData> CHARGES = new ConcurrentHashMap<>();
    /** Target UUIDs that will receive DOUBLED discharge damage. */
    private static final Set<java.util.UUID> DOUBLE_NEXT_HIT = ConcurrentHashMap.newKeySet();

    /**
     * Targets without an entry report 0. That covers both never-charged targets and ones whose
     * stacks decayed or were spent by an overload.
     */
    public static int getStacks(LivingEntity target) {
        ChargeData d = CHARGES.get(target.getUUID());
        return d != null ? d.stacks() : 0;
    }

    /**
     * Adds stacks capped at 5 and always refreshes the last-hit tick, so any hit, even one at the
     * cap, restarts the 5-second decay. For example, 4 stacks plus 2 gives 5, not 6.
     */
    private static void addCharge(ServerLevel level, LivingEntity target, int amount) {
        ChargeData existing = CHARGES.get(target.getUUID());
        int newStacks = Math.min(5, (existing != null ? existing.stacks() : 0) + amount);
        CHARGES.put(target.getUUID(), new ChargeData(newStacks, level.getGameTime()));
    }

    /** Applies effects based on current stack count. Called after
     * addCharge. */
    private static void applyStackEffects(ServerLevel level, ServerPlayer owner, LivingEntity target) {
        // Reads the stack count that addCharge just stored, so it must run after addCharge.
        int stacks = getStacks(target);
        var speedInst = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedInst != null) {
            // 2+ stacks slow the target by 20%.
            speedInst.removeModifier(CHARGE_SLOW_ID);
            // The old modifier is removed first so only one slow with this id exists.
            // ADD_MULTIPLIED_TOTAL with -0.20 multiplies final speed by 0.8; with a base of 0.1
            // the target moves at 0.08.
            if (stacks >= 2)
                speedInst.addTransientModifier(new AttributeModifier(CHARGE_SLOW_ID,
                        -0.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Overload at 5 stacks: a 20-tick stun (30 with the caster's orb_frost signature), the
        // double-damage flag, and VFX. The slow and the stack entry are then dropped, so the
        // target restarts from 0.
        if (stacks >= 5) {
            // Overload: short stun, the next lightning hit on this target is doubled,
            // and the stacks reset.
            IronInquisitorAbilities.applyStun(target, 20L + (sig(owner, "orb_frost") ? 10L : 0L)); // 1s (+0.5s Frost orb)
            DOUBLE_NEXT_HIT.add(target.getUUID());

            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    target.getX(), target.getY() + target.getBbHeight() / 2, target.getZ(),
                    20, 0.3, 0.4, 0.3, 0.15);
            VfxUtil.ringBurst(level, target.position().add(0, 0.1, 0), 1.2,
                    VfxUtil.dust(VFX_OZONE, 1.3f), 0.2);
            CameraShakePacket.sendAround(level, target.position(), 6.0, 0.5f, 5);

            if (speedInst != null)
                speedInst.removeModifier(CHARGE_SLOW_ID);
            CHARGES.remove(target.getUUID());
        }
    }

    /** Call every server tick to expire stale stacks (charges decay after 5s). */
    public static void tickCharges(ServerLevel level) {
        // Called per level, but CHARGES is global, so every level's tick walks every entry. The
        // early return skips the work when nobody is charged.
        if (CHARGES.isEmpty())
            return;
        long now = level.getGameTime();
        var it = CHARGES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Decay is strict: an entry last hit at tick T is dropped at T+101 or later. The
            // entity may have changed dimension since it was charged, so every level is searched
            // before giving up on removing its slow. The entry is removed either way.
            if (now - e.getValue().lastHitTick() > 100) { // 5s decay
                Entity ent = level.getEntity(e.getKey());
                if (ent == null) {
                    for (ServerLevel other : level.getServer().getAllLevels()) {
                        ent = other.getEntity(e.getKey());
                        if (ent != null)
                            break;
                    }
                }
                if (ent instanceof LivingEntity le) {
                    var speedInst = le.getAttribute(Attributes.MOVEMENT_SPEED);
                    if (speedInst != null)
                        speedInst.removeModifier(CHARGE_SLOW_ID);
                }
                DOUBLE_NEXT_HIT.remove(e.getKey());
                it.remove();
            }
        }
    }

    /**
     * Applies a lightning hit to a target: full magic damage + charge + effects +
     * potential chain.
     */
    private static float dealLightningDamage(ServerPlayer owner, LivingEntity target,
            float baseDamage, int stacksToAdd) {
        // Rejects the caster, dead targets and anything the attack filter skips, returning 0.
        // Callers that show the dealt number then display 0.
        if (target == owner || !target.isAlive() || isAlly(owner, target))
            return 0f;
        if (!(owner.level() instanceof ServerLevel level))
            return 0f;

        float dmg = baseDamage;
        // +10% damage if the target already carries any charge
        int existing = getStacks(target);
        // The 10% bonus checks stacks from before this hit. A first hit on an uncharged target
        // gets no bonus, and a target fresh from an overload has 0 stacks, so its doubled hit is
        // plain base ×2. For example, base 6 on a target with 2 stacks deals 6.6.
        if (existing >= 1)
            dmg *= 1.1f;
        // Double-damage after 5-stack discharge
        if (DOUBLE_NEXT_HIT.remove(target.getUUID()))
            dmg *= 2.0f;

        // Damage is applied before stacks are added. The hit that pushes a target to 5 deals
        // normal damage and sets the flag for the following hit.
        target.hurt(AbilityDamage.magic(target, owner), dmg);
        addCharge(level, target, stacksToAdd);
        applyStackEffects(level, owner, target);
        // The Conductor roll happens on every lightning hit, including each chain link, orb zap
        // and wave bolt. The arc itself uses hurt and addCharge directly, so it cannot trigger a
        // further arc.
        tryConduct(owner, target, level);
        return dmg;
    }

    /** Shared Conductor passive: 40% chance (70% onto a wet enemy within 7 blocks)
     * to arc from `source` to the nearest enemy within 4 blocks for 2 magic + 1 stack. */
    private static void tryConduct(ServerPlayer owner, LivingEntity source, ServerLevel level) {
        // 14-block scan window around the SOURCE so a wet (in-water) neighbour is found
        // even when the dry-range is short; the actual arc range is 4 (dry) / 7 (wet).
        AABB box = AABB.ofSize(source.position(), 14, 14, 14);
        // The starting bests are the squared radii, so only enemies within 4 blocks (dry) or 7
        // blocks (wet) can be picked. Using <= means that, at equal distance, the later entity in
        // the query result wins.
        LivingEntity nearestDry = null, nearestWet = null;
        double bestDry = CONDUCTOR_RADIUS * CONDUCTOR_RADIUS, bestWet = CONDUCTOR_WET_RADIUS * CONDUCTOR_WET_RADIUS;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != owner && e != source && e.isAlive() && !isAlly(owner, e))) {
            double d = e.position().distanceToSqr(source.position());
            // Wetness decides which bucket an enemy goes into. A dry enemy 5 blocks away is
            // ignored, while a wet one at the same distance qualifies.
            if (e.isInWaterOrRain()) {
                if (d <= bestWet) {
                    bestWet = d;
                    nearestWet = e;
                }
            } else if (d <= bestDry) {
                bestDry = d;
                nearestDry = e;
            }
        }
        // Wet enemies are preferred and conduct with the higher chance (0.70 vs 0.40);
        // with only dry enemies around the passive rolls at the base 0.40.
        LivingEntity next = (nearestWet != null) ? nearestWet : nearestDry;
        if (next == null)
            return;
        boolean wetArc = (next == nearestWet);
        float chance = wetArc ? CONDUCTOR_WET_CHANCE : CONDUCTOR_CHANCE;
        // The arc fires when nextFloat() is at or below the chance. With chance 0.40, a roll of
        // 0.35 arcs and a roll of 0.41 does not.
        if (level.getRandom().nextFloat() > chance)
            return;

        // The arc deals a flat 2 with no magic bonus, charge bonus or double-damage flag, then
        // adds one stack and can itself trigger an overload on the arced target.
        next.hurt(AbilityDamage.magic(next, owner), 2f);
        addCharge(level, next, 1);
        applyStackEffects(level, owner, next);
        spawnArc(level, midBodyPos(source), midBodyPos(next));
        VfxUtil.burst(level, midBodyPos(next), VfxUtil.dust(VFX_FLASH, 0.9f), 4, 0.05);
    }

    /**
     * Maps a caster's UUID to the game tick at which the storm shield is re-applied. A missing
     * entry means no regen is pending.
     */
    private static final Map<java.util.UUID, Long> STORM_SHIELD_NEXT_REGEN = new ConcurrentHashMap<>();

    /**
     * Per-player tick with three cases: a shield is up, so any pending regen is cancelled; no
     * shield and no timer, so a regen is scheduled for 240 ticks ahead; or the timer has elapsed,
     * so the shield is re-applied and the timer cleared.
     */
    public static void tickStormShield(ServerPlayer player) {
        if (!isThunderlord(player))
            return;
        long now = player.level().getGameTime();

        if (ShieldManager.hasShield(player)) {
            STORM_SHIELD_NEXT_REGEN.remove(player.getUUID()); // shield intact → cancel pending re-apply
            return;
        }

        long next = STORM_SHIELD_NEXT_REGEN.getOrDefault(player.getUUID(), -1L);
        if (next < 0) {
            // No shield and no regen pending yet; schedule regen
            STORM_SHIELD_NEXT_REGEN.put(player.getUUID(), now + STORM_SHIELD_REGEN_TICKS);
            return;
        }

        if (now >= next) {
            // The duration passed is one tick below the fingerprint constant. ShieldManager
            // manages the shield itself, and this method only re-applies it once the timer
            // elapses.
            ShieldManager.addShield(player, STORM_SHIELD_AMOUNT, STORM_SHIELD_FINGERPRINT_TICKS - 1);
            STORM_SHIELD_NEXT_REGEN.remove(player.getUUID());
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6f, 1.6f);
        }
    }

    /**
     * Called when the storm shield is broken — punishes attacker, starts regen
     * timer.
     */
    public static void onStormShieldBroken(ServerPlayer player, LivingEntity attacker) {
        // The regen timer is set unconditionally, even with a null attacker. The countdown starts
        // from the break itself instead of from the next tickStormShield call.
        STORM_SHIELD_NEXT_REGEN.put(player.getUUID(),
                player.level().getGameTime() + STORM_SHIELD_REGEN_TICKS);
        if (attacker != null) {
            attacker.hurt(AbilityDamage.magic(attacker, player), 3f);
            // Slowness amplifier 1 is level II, and 40 ticks is 2 seconds. The two false flags
            // hide the ambient marker and the particles.
            attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false));
            if (player.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        attacker.getX(), attacker.getY() + 0.5, attacker.getZ(),
                        14, 0.3, 0.4, 0.3, 0.1);
            }
        }
    }

    // ── 3. Lightning Strike ───────────────────────────────────────────────────

    private static boolean useLightningStrike(ServerPlayer player, Ability ability) {
        // The lateral tolerance is 1.2 blocks plus half the target's width. The hit point falls
        // back to the first block along the look ray, or to the end of the range when nothing is
        // hit.
        LivingEntity target = findAlignedTarget(player, ability.getRange(), 1.2);
        Vec3 hitPos = target != null ? target.position() : getLookPosition(player, ability.getRange());
        spawnLightningVisual(player, hitPos);
        if (player.level() instanceof ServerLevel sl) {
            // Bolts leap out of the player's hand toward the lightning-strike point,
            // plus a ground ring splash at the impact.
            spawnHandCastBolts(sl, player, 2);
            VfxUtil.ringBurst(sl, hitPos.add(0, 0.1, 0), 0.9, VfxUtil.dust(VFX_BOLT, 1.1f), 0.18);
            VfxUtil.burst(sl, hitPos.add(0, 0.2, 0), VfxUtil.dust(VFX_FLASH, 1.0f), 6, 0.10);
        }

        // A miss still returns true after the visuals play, so the cast counts as performed. Only
        // an ally in line returns false.
        if (target == null) {
            player.displayClientMessage(Component.translatable("msg.sealedsouls.thunderlord.lightning_miss"), true);
            return true;
        }
        // findAlignedTarget does not filter allies, so a teammate closest along the line becomes
        // the target and cancels the cast.
        if (isAlly(player, target)) {
            player.displayClientMessage(Component.translatable("msg.sealedsouls.common.cant_hit_ally"), true);
            return false;
        }

        boolean inWet = target.isInWaterOrRain();
        // A wet target gets 9 in place of the ability's base damage instead of on top of it. With
        // a magic bonus of 3, a dry target takes 6+3 = 9 and a wet one 9+3 = 12, before the charge
        // and double-hit multipliers.
        float baseDmg = inWet ? 9.0f : ability.getBaseDamage();
        baseDmg += DamageCalculator.getMagicDamageBonus(player);
        float dealt = dealLightningDamage(player, target, baseDmg, 1);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.45f, 1.2f);
        player.displayClientMessage(
                Component.translatable("msg.sealedsouls.thunderlord.lightning_hit", (int) dealt), true);
        return true;
    }

    // ── 4. Chain Lightning ────────────────────────────────────────────────────

    private static boolean useChainLightning(ServerPlayer player, Ability ability) {
        // The first link uses a slightly wider tolerance, 1.5, than Lightning Strike. An ally as
        // the first target cancels the whole chain.
        LivingEntity first = findAlignedTarget(player, ability.getRange(), 1.5);
        if (first == null || isAlly(player, first)) {
            player.displayClientMessage(Component.translatable("msg.sealedsouls.common.no_target"), true);
            return false;
        }

        List<LivingEntity> hits = new ArrayList<>();
        java.util.Set<java.util.UUID> hitSet = new java.util.HashSet<>();
        hits.add(first);
        hitSet.add(first.getUUID());

        Vec3 from = first.position();
        // signature orb + path growth: +2 jumps and extra growth jumps
        // extend the chain.
        int maxJumps = 5 + (sig(player, "orb_storm") ? 2 : 0) + StatGrowth.thunderExtraJumps(player);
        // All targets are gathered before any damage is dealt, so a target dying mid-chain cannot
        // change who is picked. Each jump searches 8 blocks from the previous target, not from the
        // caster.
        for (int j = 0; j < maxJumps; j++) {
            LivingEntity next = findNearestUnhit(player, from, 8.0, hitSet);
            if (next == null)
                break;
            hits.add(next);
            hitSet.add(next.getUUID());
            from = next.position();
        }

        float magicBonus = DamageCalculator.getMagicDamageBonus(player);
        Vec3 prev = castHandPos(player);

        for (int i = 0; i < hits.size(); i++) {
            LivingEntity e = hits.get(i);
            // Damage falls by 1 per link with a floor of 1. With 6 targets and bonus 2 that gives
            // 7, 6, 5, 4, 3, 3, and each can still be raised by the 10% and double-hit rules.
            float dmg = Math.max(1, 5 - i) + magicBonus;
            dealLightningDamage(player, e, dmg, 1);
            if (player.level() instanceof ServerLevel sl) {
                // The arc starts at the casting hand and then runs from the chest of one target to
                // the next, drawing a continuous chain.
                spawnArc(sl, prev, midBodyPos(e));
                VfxUtil.burst(sl, midBodyPos(e), VfxUtil.dust(i == 0 ? VFX_FLASH : VFX_BOLT, 1.0f), 6, 0.08);
            }
            prev = midBodyPos(e);
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_1, SoundSource.PLAYERS, 1.0f, 1.5f);
        player.displayClientMessage(
                Component.translatable("msg.sealedsouls.thunderlord.chain_lightning", hits.size()), true);
        return true;
    }

    // ── 5. Storm Orb
    // ──────────────────────────────────────────────────────────────

    private static final class OrbData {
        /**
         * pos is the last position checked against walls and is updated each tick. start stays
         * fixed for the range check. seekZapped ensures each enemy takes only one path zap per
         * orb.
         */
        Vec3 pos;
        final Vec3 velocity;
        final Vec3 start;
        final java.util.UUID owner;
        final float damage;
        final double maxDistance;
        StormOrbEntity entity;
        long nextEscortTick;
        final Set<java.util.UUID> seekZapped = new java.util.HashSet<>();

        /**
         * nextEscortTick starts at 0, so the first tick after launch always spawns an escort bolt.
         */
        OrbData(Vec3 pos, Vec3 velocity, java.util.UUID owner, float damage, double maxDistance) {
            this.pos = pos;
            this.velocity = velocity;
            this.start = pos;
            this.owner = owner;
            this.damage = damage;
            this.maxDistance = maxDistance;
        }
    }

    /**
     * A CopyOnWriteArrayList lets tickStormOrbs and clearPlayerState remove entries while
     * iterating. Its iterators are snapshots that do not support it.remove(), so ORBS.remove(orb)
     * is used instead.
     */
    private static final List<OrbData> ORBS = new CopyOnWriteArrayList<>();
    /** Storm orb travel speed in blocks/tick. */
    private static final double STORM_ORB_SPEED = 0.6;
    /** Escort-bolt cadence while the orb travels. */
    private static final long STORM_ORB_ESCORT_INTERVAL_TICKS = 3;
    /** Radius around the orb's PATH that zaps each enemy. */
    private static final double STORM_ORB_SEEK_RADIUS = 5.0;

    /**
     * The damage, base plus magic bonus, is fixed at cast time, so later changes to the bonus do
     * not affect an orb in flight. At 0.6 blocks per tick, a 30-block range takes about 50 ticks.
     */
    private static boolean useStormOrb(ServerPlayer player, Ability ability) {
        Vec3 origin = player.getEyePosition();
        Vec3 dir = player.getLookAngle().normalize();
        float dmg = ability.getBaseDamage() + DamageCalculator.getMagicDamageBonus(player);
        OrbData orb = new OrbData(origin, dir.scale(STORM_ORB_SPEED), player.getUUID(), dmg, ability.getRange());
        ORBS.add(orb);

        // The OrbData is added before the entity exists. If the level is not a ServerLevel,
        // orb.entity stays null and the next tickStormOrbs call discards the entry.
        if (player.level() instanceof ServerLevel sl) {
            StormOrbEntity e = new StormOrbEntity(ModEntities.STORM_ORB.get(), sl);
            float[] rot = velocityToRotation(orb.velocity);
            e.moveTo(origin.x, origin.y, origin.z, rot[0], rot[1]);
            e.setDeltaMovement(orb.velocity);
            sl.addFreshEntity(e);
            orb.entity = e;
            spawnHandCastBolts(sl, player, 2); // bolts leap from the hand into the shot
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_2, SoundSource.PLAYERS, 1.0f, 1.3f);
        player.displayClientMessage(Component.translatable("msg.sealedsouls.thunderlord.storm_orb"), true);
        return true;
    }

    /** Yaw/pitch so the orb entity model points along the travel direction. */
    private static float[] velocityToRotation(Vec3 v) {
        // Yaw is atan2(x, z) and pitch is measured against horizontal speed. A velocity of (0, 0,
        // 0.6) gives yaw 0 and pitch 0, (0.6, 0, 0) gives yaw 90, and a straight-up velocity gives
        // pitch 90.
        double horiz = Math.sqrt(v.x * v.x + v.z * v.z);
        float yaw = (float) Math.toDegrees(Math.atan2(v.x, v.z));
        float pitch = (float) Math.toDegrees(Math.atan2(v.y, horiz));
        return new float[] { yaw, pitch };
    }

    public static void tickStormOrbs(ServerLevel level) {
        if (ORBS.isEmpty())
            return;
        long now = level.getGameTime();

        var it = ORBS.iterator();
        while (it.hasNext()) {
            OrbData orb = it.next();
            // An owner who is offline, or an entity that is gone, ends the orb silently with no
            // explosion. An orb in another level is left untouched for that level's own tick.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(orb.owner);
            if (owner == null || orb.entity == null || !orb.entity.isAlive()) {
                if (orb.entity != null)
                    orb.entity.discard();
                ORBS.remove(orb);
                continue;
            }
            if (orb.entity.level() != level)
                continue;

            // The entity can pass through walls between ticks, so clip the path from the
            // last tracked position to the new one and hold the orb at the wall.
            Vec3 prevPos = orb.pos;
            Vec3 newPos = orb.entity.position();
            // The segment from the last checked position to the entity's new position is ray-cast.
            // On a block hit the orb is snapped to the hit point, and because blocked is set it
            // explodes later in this same tick.
            BlockHitResult wall = level.clip(new ClipContext(prevPos, newPos,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            boolean blocked = wall.getType() == HitResult.Type.BLOCK;
            orb.pos = blocked ? wall.getLocation() : newPos;
            if (blocked)
                orb.entity.setPos(orb.pos.x, orb.pos.y, orb.pos.z);

            // Escort bolts at a tight cadence.
            if (now >= orb.nextEscortTick) {
                orb.nextEscortTick = now + STORM_ORB_ESCORT_INTERVAL_TICKS;
                spawnStormOrbEscortBolt(level, orb);
            }

            // Path seek: every living enemy within 5 blocks of the orb gets zapped
            // ONCE per flight (0.5× dmg + 1 stack) with a VFX arc.
            AABB seekBox = AABB.ofSize(orb.pos, 10, 10, 10);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, seekBox,
                    le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
                if (orb.seekZapped.contains(e.getUUID()))
                    continue;
                if (e.position().distanceTo(orb.pos) > STORM_ORB_SEEK_RADIUS)
                    continue;
                orb.seekZapped.add(e.getUUID());
                // A zap deals half the orb's damage and one stack. An enemy zapped on the path can
                // still be caught in the explosion later, and takes the full hit with two stacks
                // there.
                dealLightningDamage(owner, e, orb.damage * 0.5f, 1); // sets DOUBLE_NEXT_HIT on stack 5
                spawnArc(level, orb.pos, midBodyPos(e));
            }

            // Impact detection
            boolean hit = false;
            // Any valid enemy in a 1.2-block box counts as impact. The loop only has to find one
            // entity.
            AABB hitBox = AABB.ofSize(orb.pos, 1.2, 1.2, 1.2);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, hitBox,
                    le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
                hit = true;
                break;
            }
            // Orbs that reach their max distance explode as well.
            boolean expired = orb.pos.distanceTo(orb.start) >= orb.maxDistance;

            if (hit || blocked || expired) {
                explodeStormOrb(level, owner, orb);
                if (orb.entity != null)
                    orb.entity.discard();
                ORBS.remove(orb);
            }
        }
    }

    /** Short bolt sparking near the orb body. */
    private static void spawnStormOrbEscortBolt(ServerLevel level, OrbData orb) {
        // Near-zero velocity falls back to +Z so normalize never divides by zero. Each offset lies
        // in ±0.4 blocks, and the bolt end is pushed 0.6 blocks ahead along the flight direction.
        Vec3 dir = orb.velocity.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : orb.velocity.normalize();
        // Place the zap slightly offset from the orb center so it sprays around the orb.
        double ox = (level.getRandom().nextDouble() - 0.5) * 0.8;
        double oy = (level.getRandom().nextDouble() - 0.5) * 0.8;
        double oz = (level.getRandom().nextDouble() - 0.5) * 0.8;
        Vec3 targetPos = orb.pos.add(ox, oy, oz).add(dir.scale(0.6));
        spawnLightningChainSegments(level, orb.pos, targetPos);
    }

    private static void explodeStormOrb(ServerLevel level, ServerPlayer owner, OrbData orb) {
        double radius = 4.0;
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, orb.pos.x, orb.pos.y, orb.pos.z, 40, 1.5, 1.5, 1.5,
                0.3);
        // Multiple mini bolts shooting out from the impact point
        spawnLightningBurst(level, orb.pos, radius, 10);
        // The shockwave is drawn on the floor up to 6 blocks below a mid-air burst, or at the
        // burst point itself when there is no floor in reach.
        Vec3 ground = groundBelow(level, orb.pos);
        VfxUtil.shockwave(level, ground, radius, 7, VfxUtil.dust(VFX_BOLT, 1.4f));
        VfxUtil.ring(level, ground.add(0, 0.05, 0), radius * 0.5, VfxUtil.dust(VFX_OZONE, 1.1f));
        CameraShakePacket.sendAround(level, orb.pos, 10.0, 0.6f, 6);

        level.playSound(null, orb.pos.x, orb.pos.y, orb.pos.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.75f, 1.4f);

        // The box is trimmed to a 4-block sphere. Each enemy inside takes the full orb damage and
        // two stacks, so one at 3 stacks reaches 5 and overloads at once.
        AABB area = AABB.ofSize(orb.pos, radius * 2, radius * 2, radius * 2);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
            if (e.position().distanceTo(orb.pos) > radius)
                continue;
            dealLightningDamage(owner, e, orb.damage, 2);
            // Knockback — push outward from impact and slightly up
            Vec3 push = e.position().subtract(orb.pos);
            if (push.lengthSqr() < 1.0e-4)
                push = new Vec3(1, 0, 0);
            push = push.normalize();
            e.setDeltaMovement(push.x * 0.8, 0.35, push.z * 0.8);
            e.hurtMarked = true;
        }
    }

    // ── 6. Storm Dome ─────────────────────────────────────────────────────────

    private static final class DomeData {
        final Vec3 center;
        final double radius;
        final long expireTick;
        long nextTickDamage;
        long nextTickCharge;
        final java.util.UUID owner;
        /**
         * The first damage tick comes 20 ticks after the cast and the first charge tick 40 ticks
         * after it, not at once.
         */
        DomeData(Vec3 center, double radius, long expireTick, long now, java.util.UUID owner) {
            this.center = center;
            this.radius = radius;
            this.expireTick = expireTick;
            this.nextTickDamage = now + 20;
            this.nextTickCharge = now + 40;
            this.owner = owner;
        }
    }

    /**
     * Keyed by caster, one dome each, so a recast replaces the previous dome outright.
     */
    private static final Map<java.util.UUID, DomeData> ACTIVE_DOMES = new ConcurrentHashMap<>();
    /** Saved base mana regen for restoring after the dome's +50% bonus ends. */
    private static final Map<java.util.UUID, Double> DOME_REGEN_BACKUP = new ConcurrentHashMap<>();
    private static final int STORM_STEP_MAX_CHARGES = 3;
    private static final long STORM_STEP_CHARGE_REGEN_TICKS = 240;

    /**
     * The dome lasts 120 ticks (6 seconds) and sits at the cast position. Its radius is the
     * ability range times the growth multiplier, and that scaled radius is what the damage, charge
     * and projectile checks use.
     */
    private static boolean useStormDome(ServerPlayer player, Ability ability) {
        long now = player.level().getGameTime();
        ACTIVE_DOMES.put(player.getUUID(),
                new DomeData(player.position(),
                        ability.getRange() * StatGrowth.thunderDomeMult(player),
                        now + 120, now, player.getUUID()));

        if (player.level() instanceof ServerLevel sl) {
            spawnDomeShell(sl, player.position(), ability.getRange());
            // Bolts erupt outward from the caster, then the shell forms.
            spawnRingCastBolts(sl, midBodyPos(player), 6);
            VfxUtil.shockwave(sl, player.position().add(0, 0.1, 0), ability.getRange(), 8,
                    VfxUtil.dust(VFX_BOLT, 1.3f));
            VfxUtil.ring(sl, player.position().add(0, 0.12, 0), ability.getRange(),
                    VfxUtil.dust(VFX_OZONE, 1.2f));
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.6f);
        }
        player.displayClientMessage(Component.translatable("msg.sealedsouls.thunderlord.storm_dome"), true);
        return true;
    }

    /**
     * Returns true if the projectile is inside any active storm dome.
     */
    public static boolean blocksProjectile(Entity projectile) {
        // Any caster's dome blocks any projectile whose position lies within its radius, tested as
        // a 3D sphere around the dome centre.
        if (ACTIVE_DOMES.isEmpty())
            return false;
        for (DomeData dome : ACTIVE_DOMES.values()) {
            if (projectile.position().distanceTo(dome.center) <= dome.radius)
                return true;
        }
        return false;
    }

    public static void tickStormDome(ServerPlayer player) {
        java.util.UUID id = player.getUUID();
        DomeData dome = ACTIVE_DOMES.get(id);
        long now = player.level().getGameTime();

        // This cleanup runs every tick while the player has no live dome, removing the speed
        // modifier and restoring backed-up regen. That keeps the end of a dome safe even if expiry
        // falls between calls.
        if (dome == null || now >= dome.expireTick) {
            if (dome != null)
                ACTIVE_DOMES.remove(id);
            var si = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (si != null)
                si.removeModifier(DOME_SPEED_ID);
            Double backup = DOME_REGEN_BACKUP.remove(id);
            if (backup != null)
                PlayerStatsData.setManaRegen(player, backup);
            return;
        }

        boolean inside = player.position().distanceTo(dome.center) <= dome.radius;

        // Speed bonus — only while inside
        var speedInst = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedInst != null) {
            speedInst.removeModifier(DOME_SPEED_ID);
            if (inside)
                speedInst.addTransientModifier(new AttributeModifier(DOME_SPEED_ID, 0.20,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }

        // Regen bonus — applied/removed each tick based on current position
        if (inside) {
            // The base regen is saved only when entering, so the boost never compounds. With regen
            // 2.0 the backup is 2.0 and the stat is set to 3.0 every tick while inside, not 4.5 or
            // more.
            if (!DOME_REGEN_BACKUP.containsKey(id)) {
                DOME_REGEN_BACKUP.put(id, PlayerStatsData.getManaRegen(player));
            }
            double base = DOME_REGEN_BACKUP.get(id);
            PlayerStatsData.setManaRegen(player, base * 1.5);
        } else {
            Double backup = DOME_REGEN_BACKUP.remove(id);
            if (backup != null)
                PlayerStatsData.setManaRegen(player, backup);
        }

        if (!(player.level() instanceof ServerLevel sl))
            return;

        // Damage ticks every 1s
        if (now >= dome.nextTickDamage) {
            dome.nextTickDamage = now + 20;
            // Scales with only 30% of the magic bonus: a bonus of 10 gives 3+3 = 6 per second.
            // This calls hurt directly, so dome damage adds no stacks and cannot arc or consume a
            // double-damage flag.
            float dmg = 3.0f + DamageCalculator.getMagicDamageBonus(player) * 0.3f;
            AABB area = AABB.ofSize(dome.center, dome.radius * 2, dome.radius * 2, dome.radius * 2);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, area,
                    le -> le.isAlive() && le != player && !isAlly(player, le))) {
                if (e.position().distanceTo(dome.center) > dome.radius)
                    continue;
                e.hurt(AbilityDamage.magic(e, player), dmg);
                spawnArc(sl, dome.center.add(0, 1, 0), midBodyPos(e));
            }
        }

        // Charge gain every 2s
        if (now >= dome.nextTickCharge) {
            // Stacks come from this separate 40-tick pulse instead of from the damage tick, so an
            // enemy standing inside the whole time gains about 3 stacks over 6 seconds.
            dome.nextTickCharge = now + 40;
            AABB area = AABB.ofSize(dome.center, dome.radius * 2, dome.radius * 2, dome.radius * 2);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, area,
                    le -> le.isAlive() && le != player && !isAlly(player, le))) {
                if (e.position().distanceTo(dome.center) > dome.radius)
                    continue;
                addCharge(sl, e, 1);
                applyStackEffects(sl, player, e);
            }
        }

        // Visual ring particles every 2 ticks
        if (now % 2 == 0) {
            double a = sl.getRandom().nextDouble() * Math.PI * 2;
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    dome.center.x + Math.cos(a) * dome.radius,
                    dome.center.y + sl.getRandom().nextDouble() * 2.5,
                    dome.center.z + Math.sin(a) * dome.radius,
                    2, 0.1, 0.1, 0.1, 0.02);
        }
    }

    // ── 6 Storm Step
    // ──────────────────────────────────────────────────────────

    /** Accessory extra charges + signature orb_wind. */
    private static int stormStepMaxCharges(net.minecraft.world.entity.player.Player player) {
        // Maximum dash charges: 3 plus any accessory extras plus 1 with the orb_wind signature. It
        // is recomputed on every call, so gear changes take effect at once.
        return 3 + AccessoryMechanics.extraCharges(player)
                + (AccessoryResonance.hasSignature(player, "orb_wind") ? 1 : 0);
    }

    /**
     * STORM_STEP_CHARGES stores the current count, and a missing entry means full.
     * STORM_STEP_NEXT_CHARGE holds the tick of the next refill, and a missing entry means the
     * player is not regenerating.
     */
    private static final Map<java.util.UUID, Integer> STORM_STEP_CHARGES = new ConcurrentHashMap<>();
    private static final Map<java.util.UUID, Long> STORM_STEP_NEXT_CHARGE = new ConcurrentHashMap<>();

    /**
     * Holds the last dash tick to enforce a minimum spacing of 10 ticks between dashes.
     */
    private static final Map<java.util.UUID, Long> STORM_STEP_LAST_USE = new ConcurrentHashMap<>();
    private static final long STORM_STEP_MIN_INTERVAL_TICKS = 10;

    public static int getStormStepCharges(Player player) {
        return STORM_STEP_CHARGES.getOrDefault(player.getUUID(), stormStepMaxCharges(player));
    }

    /** Called each player tick — regenerates one charge on the cooldown timer. */
    public static void tickStormStepCharges(ServerPlayer player) {
        // Does nothing unless a refill timer exists. That timer is started only by useStormStep,
        // when a dash is spent from full.
        java.util.UUID id = player.getUUID();
        Long next = STORM_STEP_NEXT_CHARGE.get(id);
        if (next == null)
            return;
        long now = player.level().getGameTime();
        if (now < next)
            return;

        // Adds one charge and clamps to the current max. With max 3 and 1 charge this gives 2 and
        // restarts the 240-tick timer, less cooldown reduction. Reaching 3 removes the timer, so
        // ticking stops.
        int newCharges = Math.min(stormStepMaxCharges(player),
                STORM_STEP_CHARGES.getOrDefault(id, stormStepMaxCharges(player)) + 1);
        STORM_STEP_CHARGES.put(id, newCharges);

        if (newCharges < stormStepMaxCharges(player)) {
            STORM_STEP_NEXT_CHARGE.put(id, now + AbilityChargeUtil.applyCooldownReduction(player, STORM_STEP_CHARGE_REGEN_TICKS));
        } else {
            STORM_STEP_NEXT_CHARGE.remove(id);
        }
        sendStormStepChargesSync(player);
    }

    public static void sendStormStepChargesSync(ServerPlayer player) {
        java.util.UUID id = player.getUUID();
        int charges = STORM_STEP_CHARGES.getOrDefault(id, stormStepMaxCharges(player));
        Long next = STORM_STEP_NEXT_CHARGE.get(id);
        // When no refill is pending, -1 is sent. The last field is the full refill interval after
        // cooldown reduction, not the time left. The client can work out the remainder from
        // nextCharge.
        long nextCharge = next != null ? next.longValue() : -1L;
        long remaining = AbilityChargeUtil.applyCooldownReduction(player, STORM_STEP_CHARGE_REGEN_TICKS);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.lanletix.sealedsouls.network.SyncStormStepChargesPacket(charges, stormStepMaxCharges(player),
                        nextCharge, (int) remaining));
    }

    private static boolean useStormStep(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel sl))
            return false;
        java.util.UUID id = player.getUUID();
        // The checks run in order: charges, spacing, then mana, so a rejected dash never spends
        // mana or a charge.
        int charges = STORM_STEP_CHARGES.getOrDefault(id, stormStepMaxCharges(player));
        if (charges <= 0) {
            player.displayClientMessage(Component.translatable("msg.sealedsouls.thunderlord.no_charges_storm_step"), true);
            return false;
        }
        long nowTick = sl.getGameTime();
        Long lastStep = STORM_STEP_LAST_USE.get(id);
        // Within 10 ticks of the last dash the cast fails silently. The nowTick >= lastStep
        // condition skips the spacing check whenever the stored tick lies ahead of the current
        // game time.
        if (lastStep != null && (nowTick - lastStep) < STORM_STEP_MIN_INTERVAL_TICKS && nowTick >= lastStep) {
            return false;
        }
        if (!PlayerStatsData.consumeMana(player, AbilityManager.getFinalManaCost(player, ability))) {
            player.displayClientMessage(Component.translatable("msg.sealedsouls.common.not_enough_mana"), true);
            return false;
        }
        // A missing timer means the player was at full before this dash, so a refill timer is
        // started. If one is already running it is left alone, so spending a second charge does
        // not push back the refill in progress.
        boolean wasAtMax = !STORM_STEP_NEXT_CHARGE.containsKey(player.getUUID());
        STORM_STEP_LAST_USE.put(id, nowTick);

        STORM_STEP_CHARGES.put(id, charges - 1);
        if (wasAtMax) {
            // start regen timer
            STORM_STEP_NEXT_CHARGE.put(player.getUUID(),
                    player.level().getGameTime() + AbilityChargeUtil.applyCooldownReduction(player, STORM_STEP_CHARGE_REGEN_TICKS));
        }
        // Sync with GUI — pass nextCharge so the client displays the correct timer
        sendStormStepChargesSync(player);

        // Teleport origin and destination
        Vec3 origin = player.position();
        Vec3 dir = player.getLookAngle().normalize();
        // ability range × accessory dash-range multiplier.
        double desiredRange = ability.getRange() * AccessoryMechanics.dashRange(player);

        // Shrink range until we find a free spot (no collision)
        double safeRange = 0;
        double stepSize = 0.2;
        // Walks back from the full range in 0.2-block steps and keeps the first position where the
        // player's box fits. If nothing fits, safeRange stays 0 and the player does not move.
        for (double r = desiredRange; r >= 0; r -= stepSize) {
            Vec3 candidate = origin.add(dir.scale(r));
            net.minecraft.world.phys.AABB playerBox = player.getBoundingBox()
                    .move(candidate.subtract(origin));
            if (sl.noCollision(player, playerBox)) {
                safeRange = r;
                break;
            }
        }
        Vec3 dest = origin.add(dir.scale(safeRange));

        float dmg = ability.getBaseDamage() + DamageCalculator.getMagicDamageBonus(player)
                + (sig(player, "orb_wind") ? 2.0f : 0f);
        java.util.Set<java.util.UUID> already = new java.util.HashSet<>();
        // Sample points number the rounded distance, at least 1, spaced evenly from just past the
        // origin to the destination. A 7.4-block dash samples 7 points about 1.06 blocks apart,
        // each with a 1.6-block box. The set ensures each enemy is hit once.
        int steps = Math.max(1, (int) Math.round(safeRange));
        for (int s = 1; s <= steps; s++) {
            Vec3 sample = origin.add(dir.scale(safeRange * s / steps));
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(sample, 1.6, 1.6, 1.6),
                    le -> le.isAlive() && le != player && !isAlly(player, le))) {
                if (!already.add(e.getUUID()))
                    continue;
                dealLightningDamage(player, e, dmg, 1);
            }
        }
        spawnArc(sl, origin.add(0, player.getBbHeight() * 0.5, 0),
                dest.add(0, player.getBbHeight() * 0.5, 0));
        spawnRingCastBolts(sl, origin.add(0, player.getBbHeight() * 0.5, 0), 4);
        VfxUtil.line(sl, origin.add(0, 0.1, 0), dest.add(0, 0.1, 0), VfxUtil.dust(VFX_BOLT, 0.9f));
        VfxUtil.ringBurst(sl, dest.add(0, 0.1, 0), 1.0, VfxUtil.dust(VFX_FLASH, 1.0f), 0.2);
        // Damage is dealt before the teleport. Fall distance is reset after it so a dash off a
        // ledge does not keep stored fall damage.
        player.teleportTo(dest.x, dest.y, dest.z);
        player.fallDistance = 0f; // prevent fall damage on arrival
        com.lanletix.sealedsouls.vfx.FeelUtil.dash(player, origin,
                dest, VFX_BOLT);

        // Brief movement speed boost (+20% for 3s)
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, true));

        sl.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.6f);
        sl.playSound(null, dest.x, dest.y, dest.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.4f, 1.8f);
        return true;
    }

    // ── Ultimate: Wrath of Heavens ────────────────────────────────────────────

    private static final class WrathData {
        final Vec3 center;
        final double hoverY;
        final long expireTick;
        long nextWaveTick;
        final java.util.UUID owner;
        final long castTick;
        /**
         * killCount counts enemies whose death follows a wave bolt. consecutiveHits holds each
         * enemy's run of consecutive waves with a hit and is reset as described in strikeWave.
         */
        int killCount = 0;
        /** UUID → consecutive-wave hit streak */
        final Map<java.util.UUID, Integer> consecutiveHits = new HashMap<>();

        WrathData(Vec3 center, long expireTick, long nextWaveTick, java.util.UUID owner, long castTick) {
            this.center = center;
            // The hover height is fixed 4 blocks above the cast position, matching the corridor
            // sent to the client.
            this.hoverY = center.y + 4.0;
            this.expireTick = expireTick;
            this.nextWaveTick = nextWaveTick;
            this.owner = owner;
            this.castTick = castTick;
        }
    }

    private static final Map<java.util.UUID, WrathData> ACTIVE_WRATH = new ConcurrentHashMap<>();
    private static final int WRATH_WINDUP_TICKS = 4; // 0.2s windup before lift
    private static final int WRATH_CLIENT_HOVER_TICKS = 1200;
    private static final int WRATH_BASE_COOLDOWN_SECONDS = 90;
    private static final long WRATH_SKY_INTERVAL_TICKS = 4L;
    private static final double WRATH_CLOUD_HEIGHT = 7.0;
    private static final double WRATH_CLOUD_SPREAD = 6.0;
    private static final int WRATH_CLOUD_PARTICLES = 30;
    private static final float WRATH_FLASH_CHANCE = 0.3F;

    private static boolean useWrathOfHeavens(ServerPlayer player, Ability ability) {
        long now = player.level().getGameTime();
        // Lasts 160 ticks (8 seconds), or 200 with orb_stars, and the first wave fires 5 ticks
        // after the cast. Recasting replaces the previous run.
        ACTIVE_WRATH.put(player.getUUID(),
                new WrathData(player.position(), now + 160 + (sig(player, "orb_stars") ? 40 : 0), now + 5,
                        player.getUUID(), now));

        // The invisibility duration is a fixed 160 ticks. The two false flags hide its ambient
        // marker and particles.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 160, 0, false, false));
        // No-gravity, plus an upward velocity of 0.5 marked for sync, lifts the caster. The client
        // motion packet then keeps them in a vertical band 4 blocks up for 1200 ticks, until
        // endHover stops it.
        player.setNoGravity(true);
        player.setDeltaMovement(player.getDeltaMovement().x, 0.5, player.getDeltaMovement().z);
        player.hurtMarked = true;
        player.fallDistance = 0f;
        // Hold the client in a vertical corridor 4 blocks above the cast height.
        com.lanletix.sealedsouls.network.ClientMotionPacket.holdYCorridor(
                player, player.getY() + 4.0, 1200);
        var spd = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) {
            // Removed first so recasting never stacks two copies. -0.55 on the total multiplies
            // speed by 0.45, giving the slow sideways drift.
            spd.removeModifier(WRATH_HOVER_SPEED_ID);
            // Slow sideways drift while hovering.
            spd.addTransientModifier(new AttributeModifier(WRATH_HOVER_SPEED_ID,
                    -0.55, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (player.level() instanceof ServerLevel sl) {
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.7f, 0.5f);
            // Ring-cast bolts around the body announce the ult, and a
            // shockwave ring blooms on the ground.
            spawnRingCastBolts(sl, midBodyPos(player), 8);
            VfxUtil.shockwave(sl, player.position().add(0, 0.1, 0), 8.0, 12,
                    VfxUtil.dust(VFX_BOLT, 1.6f));
            VfxUtil.ringBurst(sl, player.position().add(0, 0.1, 0), 1.5,
                    VfxUtil.dust(VFX_OZONE, 1.4f), 0.3);
            CameraShakePacket.sendAround(sl, player.position(), 16.0, 1.2f, 12);
        }
        // The windup runs with an empty callback. The hover and waves are already running from the
        // state set above.
        com.lanletix.sealedsouls.vfx.FeelUtil.windup(player, WRATH_WINDUP_TICKS,
                VFX_BOLT, () -> { /* hover/bolts begin from the effects already applied */ });
        player.displayClientMessage(Component.translatable("msg.sealedsouls.thunderlord.wrath_of_heavens"), true);
        return true;
    }

    public static void tickWrathOfHeavens(ServerLevel level) {
        if (ACTIVE_WRATH.isEmpty())
            return;
        long now = level.getGameTime();
        var it = ACTIVE_WRATH.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            WrathData w = entry.getValue();
            // An entry whose owner is in another level is skipped by this level's call and handled
            // when its own level ticks.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(w.owner);
            // skip processing if the player is in a different level
            if (player != null && player.level() != level)
                continue;
            // An offline owner ends the run without finalizing: endHover(null) returns early and
            // the entry is dropped, so no cooldown reduction is applied. Removal goes through the
            // entry-set iterator, which ConcurrentHashMap supports.
            if (player == null || now >= w.expireTick) {
                endHover(player);
                if (player != null)
                    finalizeWrath(level, player, w);
                it.remove();
                continue;
            }
            tickHover(player, w);
            spawnWrathSky(level, player, now);
            if (now >= w.nextWaveTick) {
                // Waves come every 30 ticks (1.5 seconds). An 8-second run starting 5 ticks after
                // the cast gets waves at +5, +35, ... +155, six in total.
                w.nextWaveTick = now + 30; // one wave every 1.5s
                strikeWave(level, player, w);
            }
        }
    }

    /**
     * Runs every tick while the ultimate is active and resets only fall distance. Height is held
     * by the client motion corridor.
     */
    private static void tickHover(ServerPlayer player, WrathData w) {
        // Height is held by the client motion corridor; only fall distance is reset here.
        player.fallDistance = 0f;
    }

    /**
     * Null-safe so the expiry path can call it for owners who have logged off.
     */
    private static void endHover(ServerPlayer player) {
        if (player == null)
            return;
        // Release the client motion corridor.
        com.lanletix.sealedsouls.network.ClientMotionPacket.stop(player);
        player.setNoGravity(false);
        player.fallDistance = 0f;
        var spd = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null)
            spd.removeModifier(WRATH_HOVER_SPEED_ID);
    }

    /** Each wave = 6 bolts at shuffled enemies within 20 blocks of the caster (random
     *  spots when there are fewer enemies). Each bolt does 8 (11 in rain) + magic bonus
     *  and 2 stacks in a 2-block radius; 3 waves in a row on the same target stun it. */
    private static void strikeWave(ServerLevel level, ServerPlayer owner, WrathData w) {
        boolean raining = level.isRaining();
        // Every bolt in the wave shares this damage: 8, or 11 while the level is raining, plus the
        // magic bonus. The rain check uses the level rather than the target, unlike Lightning
        // Strike's wet test.
        float dmg = (raining ? 11f : 8f) + DamageCalculator.getMagicDamageBonus(owner);
        double impactRadius = 2.0;
        final double reach = 20.0;
        Vec3 center = owner.position();
        AABB scope = AABB.ofSize(center, reach * 2, reach * 2, reach * 2);
        List<LivingEntity> foes = new java.util.ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, scope,
                le -> le.isAlive() && le != owner && !isAlly(owner, le)
                        && le.position().distanceTo(center) <= reach));
        // The shuffle is seeded by game time, so the same tick and enemy list always give the same
        // order. This spreads bolts over the enemies instead of always hitting the first ones
        // found.
        java.util.Collections.shuffle(foes, new java.util.Random(level.getGameTime()));

        final int BOLTS = 6;
        java.util.Set<java.util.UUID> usedById = new java.util.HashSet<>();

        for (int i = 0; i < BOLTS; i++) {
            // Bolts beyond the number of foes land on random spots around the caster.
            LivingEntity target = (i < foes.size()) ? foes.get(i) : null;
            Vec3 impact;
            if (target != null) {
                impact = target.position();
            } else {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                double r = level.getRandom().nextDouble() * reach;
                impact = center.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            }

            // Arc from 0.7 blocks out of the caster's torso (toward the impact) to the impact.
            Vec3 torso = midBodyPos(owner);
            Vec3 horizBack = new Vec3(impact.x - torso.x, 0, impact.z - torso.z);
            // The arc starts 0.7 blocks from the torso toward the impact. For a bolt straight
            // down, with no horizontal offset, it starts 0.7 blocks below the torso instead.
            Vec3 arcStart = horizBack.lengthSqr() < 1.0e-4
                    ? torso.add(0, -0.7, 0)
                    : torso.add(horizBack.normalize().scale(0.7));
            spawnArc(level, arcStart, impact);
            VfxUtil.ringBurst(level, impact.add(0, 0.1, 0), impactRadius, VfxUtil.dust(VFX_BOLT, 1.2f), 0.15);

            // Area damage at the impact
            AABB area = AABB.ofSize(impact, impactRadius * 2, impactRadius * 2, impactRadius * 2);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                    le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
                if (e.position().distanceTo(impact) > impactRadius)
                    continue;
                // An enemy can be hit by several bolts in one wave, taking damage each time. The
                // query filters out dead entities, so a kill is counted only once.
                dealLightningDamage(owner, e, dmg, 2);
                if (!e.isAlive()) {
                    w.killCount++;
                    continue;
                }

                // 3-hit paralysis: requires hits on the same target in 3 consecutive waves
                if (!usedById.add(e.getUUID()))
                    continue;
                int seenEntry = w.consecutiveHits.merge(e.getUUID(), 1, Integer::sum);
                // Hits in waves 1, 2 and 3 stun on the third for 30 ticks, or 40 with orb_frost,
                // and reset the streak to 0 so a fresh run of three is needed. A miss in between
                // clears the streak through removeIf below.
                if (seenEntry >= 3) {
                    IronInquisitorAbilities.applyStun(e, 30L + (sig(owner, "orb_frost") ? 10L : 0L));
                    w.consecutiveHits.put(e.getUUID(), 0);
                }
            }

        }
        // Targets not hit this wave lose their streak
        w.consecutiveHits.keySet().removeIf(id -> !usedById.contains(id));

        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.9f, 1.2f);
    }

    private static void finalizeWrath(ServerLevel level, ServerPlayer owner, WrathData w) {
        if (owner == null)
            return;
        // 3 kills during the ult: the cooldown, counted from the cast, is 30% shorter.
        if (w.killCount >= 3) {
            // Cooldown reduction is applied to 1800 ticks first, with a floor of 20, then cut to
            // 70% and counted from the cast tick. With no reduction the cooldown ends 1260 ticks
            // (63 seconds) after the cast.
            long adjustedCooldownTicks = Math.max(20L, AbilityChargeUtil.applyCooldownReduction(owner, WRATH_BASE_COOLDOWN_SECONDS * 20L));
            long newEndTick = w.castTick + (long) (adjustedCooldownTicks * 0.7);
            PlayerSessionData.setCooldown(owner, "wrath_of_heavens", newEndTick);
            AbilityManager.syncCooldownToPlayer(owner, "wrath_of_heavens", newEndTick);
            owner.displayClientMessage(Component.translatable("msg.sealedsouls.thunderlord.wrath_cooldown_reduced"), true);
        }
    }

    /** Cosmetic: storm cloud spawning over the player's head + occasional in-cloud strikes. */
    private static void spawnWrathSky(ServerLevel level, ServerPlayer player, long now) {
        // every 4 ticks → 5 visual updates/sec keeps the sky filled without lag
        if (now % 4 != 0)
            return;
        // Dark cloud layer 7 blocks above the caster.
        Vec3 cloud = player.position().add(0, 7.0, 0);
        // Runs only on ticks divisible by 4. Each pass spreads 30 smoke particles over about ±6
        // blocks, with ink just below, 7 blocks over the caster.
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                cloud.x, cloud.y, cloud.z, 30, 6.0, 0.6, 6.0, 0.0);
        level.sendParticles(ParticleTypes.SQUID_INK,
                cloud.x, cloud.y - 0.6, cloud.z, 10, WRATH_CLOUD_SPREAD * 0.6, 0.3, WRATH_CLOUD_SPREAD * 0.6, 0.0);
        // Occasional bolt inside the cloud, lit by a flash.
        if (level.getRandom().nextFloat() < 0.3f) {
            double a = level.getRandom().nextDouble() * Math.PI * 2;
            double r = 3.0 + level.getRandom().nextDouble() * 7.0;
            Vec3 from = cloud.add(Math.cos(a) * r, level.getRandom().nextDouble() - 0.5,
                    Math.sin(a) * r);
            // end point on the far side, pulled in to 0.7·r
            double b = a + Math.PI * (0.5 + level.getRandom().nextDouble());
            Vec3 to = cloud.add(Math.cos(b) * r * 0.7, level.getRandom().nextDouble() - 0.5,
                    Math.sin(b) * r * 0.7);
            spawnLightningChainSegments(level, from, to);
            Vec3 midCloud = from.add(to).scale(0.5);
            level.sendParticles(ParticleTypes.FLASH, midCloud.x, midCloud.y, midCloud.z, 1, 0, 0, 0, 0);
        }
    }

    // ── Visual helpers ────────────────────────────────────────────────────────

    /** Cast bolts: short-lived bolts bursting from the caster's hand or body. */
    private static final int CAST_BOLT_LIFETIME_TICKS = 6; // 0.3 s — snappy cast pop
    private static final double CAST_HAND_FORWARD = 0.45;
    private static final double CAST_HAND_SIDE = 0.4;
    private static final double CAST_HAND_DOWN = 0.55;
    private static final double CAST_HAND_BOLT_LENGTH = 1.6;
    private static final double CAST_RING_RADIUS = 0.7;
    private static final double CAST_RING_BOLT_LENGTH = 1.8;

    /** Estimated position of the player's casting hand, ~0.5 blocks ahead of
     *  the eyes: side offset follows mainArm so the bolts visibly leave the
     *  main hand. */
    private static Vec3 castHandPos(ServerPlayer player) {
        // The flat look vector is turned 90 degrees about the vertical: looking along +Z gives a
        // side of (-1, 0, 0). The sign is flipped for left-handed players. Looking straight up or
        // down falls back to +Z.
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        if (flat.lengthSqr() < 1.0e-4) flat = new Vec3(0, 0, 1);
        flat = flat.normalize();
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        if (player.getMainArm() == HumanoidArm.LEFT) right = right.scale(-1);
        return player.getEyePosition()
                .add(flat.scale(CAST_HAND_FORWARD))
                .add(right.scale(CAST_HAND_SIDE))
                .add(0, -CAST_HAND_DOWN, 0);
    }

    /** Fan of bolts spraying out from the caster's hand along the look dir. */
    private static void spawnHandCastBolts(ServerLevel level, ServerPlayer player, int count) {
        Vec3 hand = castHandPos(player);
        Vec3 look = player.getLookAngle().normalize();
        for (int i = 0; i < count; i++) {
            // deviate the travel direction in a small solid angle so the fan
            // doesn't collapse into one bolt
            Vec3 jitter = new Vec3(
                    level.getRandom().nextDouble() - 0.5,
                    level.getRandom().nextDouble() - 0.5,
                    level.getRandom().nextDouble() - 0.5).scale(0.5);
            // The jitter components lie in ±0.25, so each bolt tilts a little off the look
            // direction. Each bolt is 1.6 blocks long and lives 6 ticks.
            Vec3 dir = look.add(jitter).normalize();
            // shorter life than a sky bolt — this is a cast-spark, ~0.3 s
            spawnLightningChainSegments(level, hand, hand.add(dir.scale(CAST_HAND_BOLT_LENGTH)),
                    CAST_BOLT_LIFETIME_TICKS);
        }
    }

    /** AOE-cast variant: shocks burst outward from the caster's chest, not
     *  the hand, in a horizontal ring. Random azimuth offset per cast so
     *  consecutive casts don't shoot the same compass directions. */
    private static void spawnRingCastBolts(ServerLevel level, Vec3 bodyCenter, int count) {
        double offset = level.getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            // Angles are evenly spaced from a random start, for example 60 degrees apart for 6
            // bolts. The vertical end offset lies in -0.72 to +0.48, so the bolts lean downward on
            // average.
            double a = offset + (Math.PI * 2) * i / count;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 start = bodyCenter.add(dir.scale(CAST_RING_RADIUS));
            Vec3 end = start.add(dir.scale(CAST_RING_BOLT_LENGTH))
                    .add(0, (level.getRandom().nextDouble() - 0.6) * 1.2, 0);
            spawnLightningChainSegments(level, start, end, CAST_BOLT_LIFETIME_TICKS);
        }
    }

    // ── Bolt helpers ──────────────────────────────────────────────────────────

    /**
     * Sky bolt and thunder sound at the strike point.
     */
    private static void spawnLightningVisual(ServerPlayer player, Vec3 pos) {
        if (player.level() instanceof ServerLevel sl) {
            spawnSkyBolt(sl, pos);
            sl.playSound(null, pos.x, pos.y, pos.z,
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.6f, 1.3f);
        }
    }

    /** Lightning bolt from 16 blocks above down to the impact point. */
    private static void spawnSkyBolt(ServerLevel level, Vec3 impactPos) {
        // Every sky bolt starts 16 blocks straight above the impact.
        spawnLightningChainSegments(level, impactPos.add(0, 16, 0), impactPos);
    }

    /** Public bolt between two points. */
    public static void boltBetween(ServerLevel level, Vec3 from, Vec3 to) {
        spawnLightningChainSegments(level, from, to);
    }

    /** Public sky-bolt onto a single impact point. */
    public static void boltFromSky(ServerLevel level, Vec3 at) {
        spawnSkyBolt(level, at);
    }

    private static void spawnArc(ServerLevel level, Vec3 from, Vec3 to) {
        spawnLightningChainSegments(level, from, to);
    }

    /**
     * Spawns one {@link LightningChainSegmentEntity} bolt from {@code from} to
     * {@code to} with the entity's default lifetime.
     */
    private static void spawnLightningChainSegments(ServerLevel level, Vec3 from, Vec3 to) {
        // -1 selects the entity's own default lifetime.
        spawnLightningChainSegments(level, from, to, -1);
    }

    /**
     * Lifetime override: ability casts use a short bolt (6 ticks).
     * Negative/zero = use the entity's default.
     */
    private static void spawnLightningChainSegments(ServerLevel level, Vec3 from, Vec3 to,
            int lifetimeTicks) {
        Vec3 diff = to.subtract(from);
        // Points closer than 0.001 blocks produce no bolt. This also keeps a zero-length offset
        // from reaching the entity.
        if (diff.lengthSqr() < 1.0e-6) {
            return;
        }
        LightningChainSegmentEntity bolt = new LightningChainSegmentEntity(
                ModEntities.LIGHTNING_CHAIN_SEGMENT.get(), level);
        // Anchored at the start point; the bolt extends to anchor + endOffset.
        bolt.moveTo(from.x, from.y, from.z, 0.0f, 0.0f);
        bolt.setEndOffset(diff);
        if (lifetimeTicks > 0) {
            bolt.setLifetimeTicks(lifetimeTicks);
        }
        level.addFreshEntity(bolt);
    }

    /** Storm orb shockburst — rays shooting from the impact center in many random directions. */
    private static void spawnLightningBurst(ServerLevel level, Vec3 center, double radius, int rayCount) {
        for (int i = 0; i < rayCount; i++) {
            // Random direction, flattened vertically
            Vec3 dir = new Vec3(
                    level.getRandom().nextDouble() - 0.5,
                    (level.getRandom().nextDouble() - 0.5) * 0.6, // flatten vertical
                    level.getRandom().nextDouble() - 0.5);
            // Vertical spread is scaled by 0.6 to keep rays near horizontal. The near-zero
            // fallback avoids normalising a zero vector. Lengths are 60 to 100% of the radius, 2.4
            // to 4.0 blocks for the storm orb.
            if (dir.lengthSqr() < 1.0e-4)
                dir = new Vec3(1, 0, 0);
            dir = dir.normalize();
            // Length jitter so rays aren't all the same
            double len = radius * (0.6 + level.getRandom().nextDouble() * 0.4);
            spawnLightningChainSegments(level, center, center.add(dir.scale(len)));
        }
    }

    private static void spawnDomeShell(ServerLevel level, Vec3 center, double radius) {
        // 40 points, 9 degrees apart, drawn as two rings, one at the floor and one 2 blocks up.
        int points = 40;
        for (int i = 0; i < points; i++) {
            double a = (Math.PI * 2 * i) / points;
            double x = center.x + Math.cos(a) * radius;
            double z = center.z + Math.sin(a) * radius;
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    x, center.y + 0.1, z, 1, 0, 0, 0, 0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    x, center.y + 2.0, z, 1, 0, 0, 0, 0);
        }
    }

    private static LivingEntity findAlignedTarget(ServerPlayer player, double range, double maxDist) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // Candidates come from the player's box grown by the range. The dot product then keeps
        // only entities in front and within the range along the look line.
        AABB box = player.getBoundingBox().inflate(range);
        LivingEntity best = null;
        double bestDot = Double.MAX_VALUE;
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, box,
                l -> l != player && l.isAlive())) {
            Vec3 diff = e.position().subtract(eye);
            double dot = diff.dot(look);
            if (dot <= 0 || dot > range)
                continue;
            // The perpendicular distance from the look line comes from Pythagoras on the
            // eye-to-entity offset. Looking along +X with an entity at (5, 0, 1) gives dot 5 and
            // cross 1, which passes a 1.2 tolerance plus half width.
            double cross = Math.sqrt(Math.max(0.0, diff.lengthSqr() - dot * dot));
            if (cross > maxDist + e.getBbWidth() / 2)
                continue;
            // Picks the candidate nearest along the look line, not the one closest to the
            // crosshair, so a nearer entity off-centre beats a farther one dead-centre.
            if (dot < bestDot) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }

    private static LivingEntity findNearestUnhit(ServerPlayer player, Vec3 from, double radius,
            java.util.Set<java.util.UUID> exclude) {
        AABB box = AABB.ofSize(from, radius * 2, radius * 2, radius * 2);
        LivingEntity best = null;
        // Starting at radius squared, 64 for 8 blocks, keeps only enemies inside the sphere.
        // Excluded UUIDs keep one target from appearing twice in a chain.
        double bestDist = radius * radius;
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, box,
                l -> l != player && l.isAlive() && !exclude.contains(l.getUUID()) && !isAlly(player, l))) {
            double d = e.position().distanceToSqr(from);
            if (d <= bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private static Vec3 getLookPosition(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Ends at the first colliding block, ignoring fluids, or at the full range when nothing is
        // hit.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
    }

    /** Approximate chest height — used as the impact point for arcs onto an entity. */
    private static Vec3 midBodyPos(LivingEntity entity) {
        // For a 1.8-block-tall player this is 0.99 blocks above the feet.
        return entity.position().add(0, entity.getBbHeight() * 0.55, 0);
    }

    /** Find the ground up to 6 blocks below a position by raycasting down — shockwaves should land on the floor. */
    private static Vec3 groundBelow(ServerLevel level, Vec3 pos) {
        BlockHitResult hit = level.clip(new ClipContext(
                pos, pos.add(0, -6, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty()));
        // The 0.1 lift keeps ground effects from clipping into the floor. With no block within 6
        // blocks below, the original point is returned unchanged.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().add(0, 0.1, 0) : pos;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static boolean isThunderlord(Player player) {
        String charId = com.lanletix.sealedsouls.data.PlayerCharacterData.getCharacterForPlayer(player);
        // The stored character id is compared case-insensitively, and a player with no character
        // is never treated as a Thunderlord.
        return charId != null && charId.equalsIgnoreCase("thunderlord");
    }

    private static boolean isAlly(Player player, LivingEntity target) {
        // Returns true when AttackTargetFilter says the target must be skipped. Every damage path
        // in this class treats that result as "ally, do not hit".
        return AttackTargetFilter.shouldSkip(player, target);
    }
}
