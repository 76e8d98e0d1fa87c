/*
 * Reacts to any living entity's death: when the player responsible for the killing blow plays the
 * nightwhisper character, the killer and the victim go to the Fear in Blood ability.
 */
package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.character.NightwhisperAbilities;
import com.lanletix.sealedsouls.data.PlayerCharacterData;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class FearInBloodHandler {

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof Player killer)) return;

        String characterId = PlayerCharacterData.getCharacterForPlayer(killer);
        // A null result means no character is chosen; the name match ignores case.
        if (characterId == null || !characterId.equalsIgnoreCase("nightwhisper")) return;

        NightwhisperAbilities.applyFearInBlood(killer, event.getEntity());
    }
}
