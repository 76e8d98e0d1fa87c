package com.lanletix.sealedsouls.weapon;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Routes incoming damage to the player's guard stance: a parry within the perfect window
 * cancels the hit and counters it (see {@link ParryAbility#tryParry}).
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class ParryEventHandler {

    private ParryEventHandler() {}

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (ParryAbility.tryParry(player, event.getSource().getEntity(), event.getAmount())) {
            event.setCanceled(true);
        }
    }
}
