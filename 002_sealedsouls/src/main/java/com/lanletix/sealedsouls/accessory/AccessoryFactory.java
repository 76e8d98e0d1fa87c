/*
 * Rolls new accessories. It picks a main stat from the slot group's role pool, scales it by a
 * rarity tier curve, then draws distinct substats. For cursed rarities it also draws distinct
 * debuffs that avoid every stat already on the item. All randomness comes from the calling
 * thread's ThreadLocalRandom, and each rolled value is rounded to three decimals before it is
 * stored on the AccessoryInstance. Tier lookups read static tables, and AccessoryInstance reads
 * maxUpgrade for its upgrade cap.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.gear.GearFactory;
import com.lanletix.sealedsouls.level.StatType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Procedural generation of accessory instances for all slot groups.
 *
 * <p>Stat magnitudes use a geometric tier curve and the per-stat gear
 * generation scale, as in {@link
 * com.lanletix.sealedsouls.gear.GearFactory GearFactory}. Every rolled value
 * is divided by {@code slotGroup.getStatDivisor()}.
 */
public class AccessoryFactory {

    /** Multiplier on the main stat. */
    private static final double MAIN_STAT_FACTOR = 12.0;
    /** Multiplier on each substat. */
    private static final double BONUS_STAT_FACTOR = 3.0;

    /** Per-stat base multiplier for debuffs. */
    private static final double DEBUFF_FACTOR = 20.5;

    // ─── Tier curves ──────────────────────────────────────────────────────

    private static final double[] TIER_MULT = new double[16];
    /**
     * Substat count per tier index: tiers 1 to 3 roll one substat, and each later group of three
     * adds one, up to five for tiers 13 to 16.
     */
    private static final int[] SUBSTATS = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5};

    static {
        // Spreads multipliers geometrically from 1.0 at index 0 to 10.0 at index 15; each step
        // multiplies by 10^(1/15), about 1.166, so index 5 gives about 2.15.
        for (int r = 0; r < 16; r++) TIER_MULT[r] = Math.pow(10.0, (double) r / 15.0);
    }

    /**
     * Maps a rarity tier to a table index, clamping so tier 1 and below use index 0 and tier 16
     * and above use index 15.
     */
    private static int tierIndex(Rarity rarity) {
        return Math.max(0, Math.min(15, rarity.getTier() - 1));
    }

    public static double tierMultiplier(Rarity rarity) {
        return TIER_MULT[tierIndex(rarity)];
    }

    public static int substatCount(Rarity rarity) {
        return SUBSTATS[tierIndex(rarity)];
    }

    /**
     * Returns Integer.MAX_VALUE for every rarity, so the upper bound in
     * AccessoryInstance.setUpgradeLevel never restricts the level.
     */
    public static int maxUpgrade(Rarity rarity) {
        return Integer.MAX_VALUE;
    }

    // ─── Per-slot-group stat role pools ───────────────────────────────────

    private static final List<StatType> VITALITY_POOL = List.of(
        StatType.HEALTH, StatType.HEALTH_PERCENT, StatType.HEALTH_REGEN);
    private static final List<StatType> DAMAGE_POOL = List.of(
        StatType.PHYSICAL_DAMAGE, StatType.MAGIC_DAMAGE,
        StatType.PHYSICAL_DAMAGE_PERCENT, StatType.MAGIC_DAMAGE_PERCENT);
    private static final List<StatType> DEFENSE_POOL = List.of(
        StatType.PHYSICAL_DEFENSE, StatType.PHYSICAL_RESISTANCE,
        StatType.MAGIC_RESISTANCE, StatType.SHIELD, StatType.SHIELD_PERCENT, StatType.SHIELD_REGEN);

    /** Pool the free slot (and the cross-group substat pool) draws from. */
    private static final List<StatType> RANDOM_POOL = List.of(
        StatType.HEALTH, StatType.HEALTH_PERCENT, StatType.HEALTH_REGEN,
        StatType.PHYSICAL_DEFENSE, StatType.PHYSICAL_DAMAGE, StatType.MAGIC_DAMAGE,
        StatType.PHYSICAL_DAMAGE_PERCENT, StatType.MAGIC_DAMAGE_PERCENT,
        StatType.CRIT_CHANCE, StatType.CRIT_DAMAGE, StatType.ATTACK_SPEED,
        StatType.MOVE_SPEED, StatType.MANA, StatType.MANA_PERCENT, StatType.MANA_REGEN,
        StatType.LUCK, StatType.COOLDOWN_REDUCTION,
        StatType.SHIELD, StatType.PHYSICAL_RESISTANCE, StatType.MAGIC_RESISTANCE,
        StatType.MAX_SUMMONS
    );

    /** Substat pool: every random-pool stat except MAX_SUMMONS. */
    private static final List<StatType> SUBSTAT_POOL = RANDOM_POOL.stream()
        .filter(s -> s != StatType.MAX_SUMMONS)
        .toList();

    private static final List<StatType> DEBUFF_POOL = List.of(
        StatType.MOVE_SPEED, StatType.PHYSICAL_DEFENSE, StatType.MAGIC_RESISTANCE,
        StatType.PHYSICAL_RESISTANCE, StatType.HEALTH_REGEN,
        StatType.MANA_REGEN, StatType.COOLDOWN_REDUCTION
    );

    /**
     * S1, S2 and S3 get fixed role pools; every other group draws its main stat from RANDOM_POOL,
     * so MAX_SUMMONS can be the main stat there.
     */
    private static List<StatType> rolePool(AccessorySlotGroup group) {
        return switch (group) {
            case S1 -> VITALITY_POOL;
            case S2 -> DAMAGE_POOL;
            case S3 -> DEFENSE_POOL;
            default -> RANDOM_POOL;
        };
    }

    /**
     * Builds a fresh mutable list: a non-free group's role stats come first, then the rest of
     * SUBSTAT_POOL without duplicates. The main stat is removed so it cannot roll again as a
     * substat, and MAX_SUMMONS is removed because a non-free group outside S1 to S3 adds
     * RANDOM_POOL, which contains it.
     */
    private static List<StatType> substatPool(AccessorySlotGroup group, StatType main) {
        List<StatType> pool = new ArrayList<>();
        if (!group.isFree()) pool.addAll(rolePool(group));
        for (StatType s : SUBSTAT_POOL) if (!pool.contains(s)) pool.add(s);
        pool.remove(main);
        pool.remove(StatType.MAX_SUMMONS);
        return pool;
    }

    private static <T> T pick(List<T> list, ThreadLocalRandom r) {
        return list.get(r.nextInt(list.size()));
    }

    // ─── Factory entry ────────────────────────────────────────────────────

    public static AccessoryInstance create(AccessorySlotGroup slotGroup, Rarity rarity) {
        // Uses no luck bonus and the default material.
        return create(slotGroup, rarity, 0.0, "orb_wanderer");
    }

    public static AccessoryInstance create(AccessorySlotGroup slotGroup, Rarity rarity,
                                           double luck, String material) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        double tier = tierMultiplier(rarity);
        double divisor = slotGroup.getStatDivisor();

        StatType mainStat = pick(rolePool(slotGroup), r);
        // Example with assumed numbers: base value 2, gear scale 1, tier multiplier 1.0 and
        // divisor 2 give 2 × 12 × 1 × 1 / 2 = 12 before the clamp.
        double scaled = mainStat.getBaseValue() * MAIN_STAT_FACTOR * tier
            * mainStat.getGearGenScale();
        double mainValue = scaled / divisor;
        // The clamp runs after division, so it acts on the final per-group value rather than the
        // raw roll.
        mainValue = GearFactory.clampResistanceLike(mainStat, mainValue);

        AccessoryInstance inst = new AccessoryInstance(UUID.randomUUID(), slotGroup, rarity,
            0, mainStat, roundStat(mainValue));
        // Unknown material ids fall back to the default instead of being stored.
        inst.setMaterial(AccessoryMaterials.exists(material) ? material : "orb_wanderer");

        List<StatType> sub = substatPool(slotGroup, mainStat);
        // Luck adds one extra substat with chance min(0.25, luck × 0.02): luck 5 gives 10 percent,
        // luck 12.5 or more reaches the 25 percent cap, and zero or negative luck never adds one.
        int wanted = substatCount(rarity) + (luck > 0 && r.nextDouble() < Math.min(0.25, luck * 0.02) ? 1 : 0);
        // Caps rolls at five and at the pool size, so a five-substat rarity plus a luck bonus
        // still yields five.
        int rolls = Math.min(wanted, Math.min(5, sub.size()));
        for (int i = 0; i < rolls; i++) {
            // Removing the drawn stat from the list keeps substats distinct.
            StatType s = sub.remove(r.nextInt(sub.size()));
            // Substats fluctuate between 0.6 and 1.1 times their scaled base.
            double fluct = 0.6 + r.nextDouble() * 0.5;
            double base = s.getBaseValue() * BONUS_STAT_FACTOR * tier * fluct * s.getGearGenScale();
            double value = base / divisor;
            value = GearFactory.clampResistanceLike(s, value);
            inst.addBonusStat(s, roundStat(value));
        }

        if (rarity.isCursed()) {
            // Debuffs skip every stat already on the item as main or bonus stat.
            Set<StatType> usedStats = new HashSet<>(inst.getBonusStats().keySet());
            usedStats.add(mainStat);
            List<StatType> dpool = new ArrayList<>(DEBUFF_POOL);
            dpool.removeAll(usedStats);
            // Rolls one to four debuffs, stopping early once the filtered pool runs out.
            int debuffCount = 1 + r.nextInt(4);
            for (int i = 0; i < debuffCount; i++) {
                if (dpool.isEmpty()) break;
                StatType s = dpool.remove(r.nextInt(dpool.size()));
                double fluct = 0.5 + r.nextDouble() * 0.5;
                // Debuffs ignore the tier multiplier and gear scale and are not clamped;
                // fluctuation runs from 0.5 to 1.0 and a flat 1.0 is added after division.
                // Example: base 0.1, fluctuation 1.0 and divisor 1 give 0.1 × 20.5 + 1 = 3.05.
                double base = s.getBaseValue() * DEBUFF_FACTOR * fluct;
                double value = base / divisor + 1.0;
                inst.addDebuffStat(s, roundStat(value));
            }
        }

        return inst;
    }

    /**
     * Rounds half up to three decimals: 1.23456 becomes 1.235.
     */
    private static double roundStat(double value) {
        return Math.round(value * 1000.0) / 1000.0;
    }
}
