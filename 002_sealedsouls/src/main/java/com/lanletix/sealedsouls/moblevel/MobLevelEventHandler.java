/*
 * Gives hostile mobs and bosses a level when they join a server world, if the leveling config is
 * on. Name tags containing "Lvl: " are cleared first. A mob that already has a level gets it
 * reapplied with its current health kept. Otherwise a level is rolled from the area level at its
 * position, except for summons and IsoldeMinion instances.
 */
package com.lanletix.sealedsouls.moblevel;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.boss.IsoldeMinion;
import com.lanletix.sealedsouls.summon.SummonManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class MobLevelEventHandler {

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!Config.ENABLE_MOB_LEVELING.get()) return;
        // Only server-side joins are leveled; client copies of the entity stop here.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;

        // Strip floating-text level name tags.
        if (living.hasCustomName() && living.getCustomName() != null && living.getCustomName().getString().contains("Lvl: ")) {
            living.setCustomName(null);
            living.setCustomNameVisible(false);
        }

        boolean isBoss = MobLevelManager.isBoss(living);
        // Bosses pass even when they are not Monster instances; other non-monsters stop here.
        if (!isBoss && !(living instanceof Monster)) return;
        if (!(living instanceof Mob mob)) return;

        if (MobLevelManager.hasLevel(mob)) {
            // Health is saved before applyLevel and then capped at the resulting maximum, so saved
            // 40 with a new maximum of 30 becomes 30.
            float savedHealth = mob.getHealth();
            MobLevelManager.applyLevel(mob, MobLevelManager.getLevel(mob));
            mob.setHealth(Math.min(savedHealth, mob.getMaxHealth()));
            return;
        }

        // Summons do not get an area-derived level.
        if (SummonManager.isSummon(mob)) return;

        // Isolde's minions are not leveled on spawn.
        if (mob instanceof IsoldeMinion) return;

        int areaLevel = MobLevelManager.computeAreaLevel(serverLevel, mob.position());
        int mobLevel = isBoss ? MobLevelManager.rollBossLevel(areaLevel) : MobLevelManager.rollMobLevel(areaLevel);
        MobLevelManager.applyLevel(mob, mobLevel);
    }
}
