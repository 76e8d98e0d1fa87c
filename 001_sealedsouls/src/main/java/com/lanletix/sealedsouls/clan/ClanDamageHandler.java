package com.lanletix.sealedsouls.clan;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Clan friendly fire: damage between clan allies (members and their pets) is cancelled.
 * Registered by {@code SealedSouls} on the game bus.
 */
public class ClanDamageHandler {

    @SubscribeEvent
    public static void onLivingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == victim) return;
        if (!(victim.level() instanceof ServerLevel level)) return;

        if (ClanManager.areAllies(victim, attacker, level)) {
            event.setCanceled(true);
        }
    }
}
