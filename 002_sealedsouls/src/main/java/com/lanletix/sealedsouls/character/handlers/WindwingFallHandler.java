package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.character.WindwingAbilities;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * Windwing's passive: no fall damage. Registered by {@code SealedSouls} on the game bus.
 */
public class WindwingFallHandler {

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        WindwingAbilities.onFallDamage(event);
    }
}
