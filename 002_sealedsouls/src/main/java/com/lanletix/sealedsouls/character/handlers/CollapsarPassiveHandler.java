package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.character.CollapsarAbilities;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Handles Collapsar passive effects:
 * - No knockback and no fall damage for the champion.
 * - Square of Safety (guarded fall zone): guarded entities take no fall damage.
 */
@EventBusSubscriber(modid = "sealedsouls")
public class CollapsarPassiveHandler {

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // Square of Safety fall damage immunity
        if (CollapsarAbilities.isSquareFallGuarded(event.getEntity())) {
            event.setCanceled(true);
            return;
        }

        if (!(event.getEntity() instanceof Player player)) return;

        if (!CollapsarAbilities.isCollapsar(player)) return;

        // Immune to all fall damage
        event.setCanceled(true);
    }

    /**
     * Nullify knockback for the Collapsar champion.
     */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        if (!CollapsarAbilities.isCollapsar(player)) return;

        // Nullify all knockback
        event.setStrength(0.0f);
    }
}
