package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.character.FrostfuryAbilities;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.effects.CharacterEffect;
import com.lanletix.sealedsouls.effects.EffectManager;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Handles Frostfury passive effects:
 * - "Bitter Blast" - Stacks frost status on damage, with bonus damage per stack
 * - "Frozen Shackle" - At 6 stacks, applies slowdown (freeze)
 * - 20% less damage taken from frosted attackers
 */
@EventBusSubscriber(modid = "sealedsouls")
public class FrostFuryPassiveHandler {
    
    /**
     * Handles damage dealt by Frostfury - adds frost stacks.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // Check if attacker is a player
        if (!(event.getSource().getEntity() instanceof Player attacker)) {
            return;
        }
        
        // Check if attacker is playing as Frostfury
        String charId = getPlayerCharacter(attacker);
        if (charId == null || !charId.equalsIgnoreCase("frostfury")) {
            return;
        }
        
        LivingEntity target = event.getEntity();
        if (target == null) return;
        
        // Apply frost stacks from Bitter Blast
        int stacksToAdd = FrostfuryAbilities.getFuryFrostStacks(attacker);

        CharacterEffect frostEffect = new CharacterEffect("frost", "Иней", 6, 60);
        frostEffect.addStacks(stacksToAdd);
        EffectManager.applyEffect(target, frostEffect);
        
        // Check if reached 6 stacks - freeze (slowdown)
        int currentStacks = EffectManager.getEffectStacks(target, "frost");
        if (currentStacks >= 6) {
            // Apply slowdown to simulate freeze
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 1));
            SealedSouls.LOGGER.debug("Frostfury froze {} (6 frost stacks)", target.getName().getString());
        }
        
        // Bonus damage per frost stack
        int frostStacks = EffectManager.getEffectStacks(target, "frost");
        if (frostStacks > 0) {
            float baseDamage = event.getNewDamage();
            float bonusDamage = Math.min(frostStacks, 3); // Max +3 bonus
            event.setNewDamage(baseDamage + bonusDamage);
        }
    }
    
    /**
     * Handles damage TO Frostfury - grants 20% damage resistance from Pure Ice.
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        
        // Check if the entity being damaged is Frostfury
        if (!(entity instanceof Player player)) {
            return;
        }
        
        String charId = getPlayerCharacter(player);
        if (charId == null || !charId.equalsIgnoreCase("frostfury")) {
            return;
        }
        
        // Check if damage is from an ice-affected enemy
        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            int frostStacks = EffectManager.getEffectStacks(attacker, "frost");
            if (frostStacks > 0) {
                // Reduce incoming damage by 20%
                float damage = event.getAmount();
                float reducedDamage = damage * 0.80f;
                event.setAmount(reducedDamage);
            }
        }
    }
    
    private static String getPlayerCharacter(Player player) {
        // Null for a missing or empty character id
        String charId = PlayerCharacterData.getCharacterForPlayer(player);
        if (charId != null && !charId.isEmpty()) {
            return charId;
        }
        return null;
    }
}
