package com.lanletix.sealedsouls.combat;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.gear.GearManager;
import com.lanletix.sealedsouls.level.StatType;
import com.lanletix.sealedsouls.moblevel.MobLevelManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Scales damage dealt by Witches, Evokers, and Illusioners by both their mob level
 * and the gear-granted MAGIC_DAMAGE stat.
 */
@EventBusSubscriber(modid = "sealedsouls")
public class CasterDamageHandler {

    @SubscribeEvent
    public static void onLivingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity caster)) return;
        if (caster.level().isClientSide()) return;
        if (!AttackTargetFilter.isCasterMob(caster)) return;
        if (!Config.ENABLE_MOB_LEVELING.get() && !Config.ENABLE_GEAR_RARITY.get()) return;

        float damage = event.getAmount();
        if (damage <= 0) return;

        float newDamage = damage;

        // MAGIC_DAMAGE: flat bonus from all equipped gear.
        if (Config.ENABLE_GEAR_RARITY.get()) {
            newDamage += (float) GearManager.getTotalStatBonus(caster, StatType.MAGIC_DAMAGE);
        }

        // Mob level: flat MAGIC_DAMAGE base value per level.
        if (Config.ENABLE_MOB_LEVELING.get()) {
            int level = MobLevelManager.getLevel(caster);
            if (level > 0) {
                newDamage += level * StatType.MAGIC_DAMAGE.getBaseValue();
            }
        }

        if (newDamage != damage) {
            event.setAmount(newDamage);
        }
    }
}
