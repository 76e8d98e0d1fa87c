/*
 * Just before damage from a nightwhisper player is applied, runs the pending amount through the
 * Phantom Pain ability, which may return a larger value for that target.
 */
package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.character.NightwhisperAbilities;
import com.lanletix.sealedsouls.data.PlayerCharacterData;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class PhantomPainHandler {

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // getEntity is the responsible entity, so arrows shot by the player count as well.
        if (!(event.getSource().getEntity() instanceof Player attacker)) {
            return;
        }

        String characterId = PlayerCharacterData.getCharacterForPlayer(attacker);
        if (characterId == null || !characterId.equalsIgnoreCase("nightwhisper")) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (target == null) {
            return;
        }

        // The new damage already holds changes from earlier listeners, so the boost builds on
        // them. The event is only written back when the value actually changed.
        float currentDamage = event.getNewDamage();
        float boostedDamage = NightwhisperAbilities.applyPhantomPain(target, attacker, currentDamage);
        if (boostedDamage != currentDamage) {
            event.setNewDamage(boostedDamage);
        }
    }
}
