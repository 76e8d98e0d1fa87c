package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class StatGrowth {

    private StatGrowth() {
    }

    private static final ResourceLocation ATTACK_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_attack_speed");
    private static final ResourceLocation MOVE_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_speed");

    public static final double MANA_STEP = 200.0;

    public static final double REGEN_STEP = 4.0;

    public static final double ATTACK_SPEED_STEP = 0.20;

    public static final double MOVE_SPEED_STEP = 0.20;

    public static final double CRIT_STEP = 0.20;

    public static final double MAGIC_STEP = 10.0;

    public static final double ARMOR_STEP = 10.0;

    public static final double HEALTH_STEP = 20.0;

    public static final double HEALTH_REGEN_STEP = 1.0;

    public static final double LUCK_STEP = 1.0;

    public static final double RESIST_STEP = 0.10;

    public static final double PER_STEP = 0.10;

    public static final double MAX_MULT = 2.0;

    private static Character character(Player player) {
        String selected = PlayerCharacterData.getCharacterForPlayer(player);
        return selected == null ? null : CharacterRegistry.getCharacter(selected);
    }

    // Max mana above the selected character's base mana.
    public static double manaOverBase(Player player) {
        Character c = character(player);
        return Math.max(0, PlayerStatsData.getMaxMana(player) - (c != null ? c.getMana() : 0));
    }

    // Mana regeneration above the base 1.0.
    public static double regenOverBase(Player player) {
        return Math.max(0.0, PlayerStatsData.getManaRegen(player) - 1.0);
    }

    public static double healthOverBase(Player player) {
        Character c = character(player);
        return Math.max(0f, player.getMaxHealth() - (c != null ? c.getHealth() : 20));
    }

    public static double attackSpeedBonus(Player player) {
        return Math.max(0.0, modifier(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID));
    }

    // Move-speed your stats actually add, as a fraction of this character's base (so it scales from any baseline).
    public static double moveSpeedBonus(Player player) {
        AttributeInstance inst = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null || inst.getBaseValue() <= 0) return 0.0;
        return Math.max(0.0, modifier(player, Attributes.MOVEMENT_SPEED, MOVE_SPEED_ID) / inst.getBaseValue());
    }

    private static double modifier(Player player, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return 0.0;
        AttributeModifier m = inst.getModifier(id);
        return m == null ? 0.0 : m.amount();
    }

    // floor(value / step), robust against floating-point error so an exact +0.2 lands on a boundary.
    public static int steps(double value, double step) {
        if (value <= 0) return 0;
        return (int) Math.floor(value / step + 1e-9);
    }

    public static double mult(int steps) {
        return Math.min(MAX_MULT, 1.0 + 0.10 * steps);
    }

    // Swarm — every 200 mana over base adds +1 extra ammo.
    public static int swarmExtraAmmo(Player player) {
        return steps(manaOverBase(player), MANA_STEP);
    }

    // Swarm — every +4 mana regen over base shortens the reload by 10% (floor 40%).
    public static double swarmReloadMult(Player player) {
        return Math.max(0.4, 1.0 - 0.10 * steps(regenOverBase(player), REGEN_STEP));
    }

    // Windwing — every +0.2 attack speed bonus adds +1 arrow.
    public static int windwingExtraArrows(Player player) {
        return steps(attackSpeedBonus(player), ATTACK_SPEED_STEP);
    }

    // Windwing — every +0.2 movement speed over base scales the dash by 10% per step.
    public static double windwingDashMult(Player player) {
        return mult(steps(moveSpeedBonus(player), MOVE_SPEED_STEP));
    }

    // Thunderlord — every +0.2 crit chance grants +1 extra jump. The whole crit chance counts, no base subtracted.
    public static int thunderExtraJumps(Player player) {
        return steps(PlayerStatsData.getCritChance(player), CRIT_STEP);
    }

    // Thunderlord — every +10 magic power scales the Thunder Dome by 10% per step.
    public static double thunderDomeMult(Player player) {
        return mult(steps(DamageCalculator.getMagicDamageBonus(player), MAGIC_STEP));
    }

    // The Collapsar — every 200 mana over base shortens the respawn by 10% (floor 40%).
    public static double collapsarRespawnMult(Player player) {
        return Math.max(0.4, 1.0 - 0.10 * steps(manaOverBase(player), MANA_STEP));
    }

    // The Collapsar — every +10 magic power scales the pull by 10% per step.
    public static double collapsarPullMult(Player player) {
        return mult(steps(DamageCalculator.getMagicDamageBonus(player), MAGIC_STEP));
    }

    // Corpse — minions inherit 25% of your health over base (scales their HP).
    public static double corpseMinionHealth(Player player) {
        return healthOverBase(player) * 0.25;
    }

    // Corpse — minions add 25% of your strongest damage power (physical or magic) as bonus damage.
    public static double corpseMinionDamage(Player player) {
        return Math.max(DamageCalculator.getPhysicalDamageBonus(player),
                DamageCalculator.getMagicDamageBonus(player)) * 0.25;
    }

    // Lifebloom — every +20 health over base scales healing by 10% per step.
    public static double lifebloomHealMult(Player player) {
        return mult(steps(healthOverBase(player), HEALTH_STEP));
    }

    // Lifebloom — every +4 mana regen over base lengthens the duration by 10% per step.
    public static double lifebloomDurationMult(Player player) {
        return mult(steps(regenOverBase(player), REGEN_STEP));
    }

    // Moonpriest — every 200 mana over base grows the radius by 10% per step.
    public static double moonpriestRadiusMult(Player player) {
        return mult(steps(manaOverBase(player), MANA_STEP));
    }

    // Vulcan burn — every +10 magic power grows the burn by 10% per step.
    public static double vulcanBurnMult(Player player) {
        return mult(steps(DamageCalculator.getMagicDamageBonus(player), MAGIC_STEP));
    }

    // Vulcan meteors — every 200 mana over base adds +1 extra meteor.
    public static int vulcanExtraMeteors(Player player) {
        return steps(manaOverBase(player), MANA_STEP);
    }

    // Iron Inquisitor — every +10 armor adds +1 blade.
    public static int inquisitorExtraBlades(Player player) {
        return steps(player.getArmorValue(), ARMOR_STEP);
    }

    // Frostfury — every +10 armor scales the shield by 10% per step.
    public static double frostShieldMult(Player player) {
        return mult(steps(player.getArmorValue(), ARMOR_STEP));
    }

    // Frostfury — every +20 health over base extends Frostfury's duration 10%.
    public static double frostFuryDurationMult(Player player) {
        return mult(steps(healthOverBase(player), HEALTH_STEP));
    }

    // Dreadknight — every +0.1 physical resistance adds +2% lifesteal.
    public static double dreadLifestealBonus(Player player) {
        return 0.02 * steps(PlayerStatsData.getPhysicalResistance(player), RESIST_STEP);
    }

    // Nightwhisper — every +0.2 crit chance adds +1 illusion.
    public static int nightExtraIllusions(Player player) {
        return steps(PlayerStatsData.getCritChance(player), CRIT_STEP);
    }

    // Nightwhisper — every +4 mana regen over base lengthens invisibility by 10% per step.
    public static double nightInvisMult(Player player) {
        return mult(steps(regenOverBase(player), REGEN_STEP));
    }

    // Kvakus — every 200 mana over base adds +1 tadpole.
    public static int kvakusExtraTadpoles(Player player) {
        return steps(manaOverBase(player), MANA_STEP);
    }

    // Kvakus — every +1 health regen scales Healing Rain's healing by 10% per step.
    public static double kvakusRainHealMult(Player player) {
        return mult(steps(PlayerStatsData.getHealthRegen(player), 1.0));
    }

    // Blooming Blade — every +0.2 attack speed bonus adds +1 cut.
    public static int bloomExtraCuts(Player player) {
        return steps(attackSpeedBonus(player), ATTACK_SPEED_STEP);
    }

    // Blooming Blade — every +1 luck adds +1 petal. Reads the raw luck attribute.
    public static int bloomExtraPetals(Player player) {
        return steps(player.getAttributeValue(Attributes.LUCK), LUCK_STEP);
    }

    // Claret — every +0.2 crit chance adds +1s to the form window. The whole crit chance counts, no base subtracted.
    public static int claretExtraFormSeconds(Player player) {
        return steps(PlayerStatsData.getCritChance(player), CRIT_STEP);
    }

    // Hsin — every +4 mana regen over base speeds the HSIN gauge fill by 10% per step.
    public static double hsinGaugeMult(Player player) {
        return mult(steps(regenOverBase(player), REGEN_STEP));
    }
}
