package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.DreadknightAbilities;
import com.lanletix.sealedsouls.character.StatGrowth;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.team.TeamManager;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Handles Dreadknight passive effects.
 * "Dark Soul" — 20% chance to reflect damage, 15%+ lifesteal.
 * "Rise of Darkness" — the Dreadknight takes 30% less damage and takes half
 * of the damage dealt to allies within 8 blocks.
 */
@EventBusSubscriber(modid = "sealedsouls")
public class DreadknightPassiveHandler {

    /** Radius for Rise of Darkness damage redirection. */
    private static final double RISE_OF_DARKNESS_RADIUS = 8.0;

    /** Damage reduction for the Dreadknight during Rise of Darkness. */
    private static final float RISE_SELF_REDUCTION = 0.30f;

    /**
     * Reflect damage: 20% chance to deal a flat 3 damage back to the
     * attacker. Runs at LOW priority.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player defender)) return;
        if (event.getAmount() <= 0) return;

        String charId = PlayerCharacterData.getCharacterForPlayer(defender);
        if (charId == null || !charId.equalsIgnoreCase("dreadknight")) return;

        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        if (attacker == defender) return;

        // 20% reflect (flat 3 per incident)
        if (defender.getRandom().nextFloat() < 0.20f) {
            float reflect = 3.0f;
            attacker.hurt(defender.damageSources().playerAttack(defender), reflect);
        }
    }

    /**
     * Lifesteal: Dreadknight heals 15% base + StatGrowth's Dreadknight-only
     * lifesteal bonus of outgoing damage, +3% against burning targets
     * with the Orb of Ash Signature.
     */
    @SubscribeEvent
    public static void onOutgoingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof Player attacker)) return;

        // Don't lifesteal from self-hits
        LivingEntity target = event.getEntity();
        if (target == null || target == attacker) return;

        String charId = PlayerCharacterData.getCharacterForPlayer(attacker);
        if (charId == null || !charId.equalsIgnoreCase("dreadknight")) return;

        float damage = event.getNewDamage();
        if (damage <= 0) return;

        float lifestealPercent = 0.15f + (float) StatGrowth.dreadLifestealBonus(attacker);

        // Orb of Ash Signature — vs burning targets, +3% lifesteal.
        if (target.isOnFire() && AccessoryResonance.hasSignature(attacker, "orb_ash")) {
            lifestealPercent += 0.03f;
        }
        attacker.heal(damage * lifestealPercent);
    }

    /**
     * Rise of Darkness: the active Dreadknight takes 30% less damage.
     * Allies within 8 blocks have half of their incoming damage redirected
     * to the Dreadknight, and the attacker takes 30% of the redirected amount.
     */
    @SubscribeEvent
    public static void onAllyDamageRedirect(LivingIncomingDamageEvent event) {
        if (!DreadknightAbilities.isRiseOfDarknessActiveAnywhere()) return;

        LivingEntity entity = event.getEntity();

        // Am I a Dreadknight currently in Rise?
        if (DreadknightAbilities.isRiseOfDarknessActive(
                entity.getUUID(), entity.level().getGameTime())) {
            event.setAmount(event.getAmount() * 0.70f); // 30% less damage
            return;
        }

        if (entity == null || event.getAmount() <= 0) return;

        Set<UUID> activeUuids = DreadknightAbilities.getActiveRiseOfDarknessOwners();
        if (activeUuids.isEmpty()) return;

        for (UUID dkUuid : activeUuids) {
            if (!DreadknightAbilities.isRiseOfDarknessActive(
                    dkUuid, entity.level().getGameTime())) continue;
            if (entity.getUUID().equals(dkUuid)) continue;

            // Look up DK player via server
            ServerPlayer dk = entity.getServer() != null
                    ? entity.getServer().getPlayerList().getPlayer(dkUuid)
                    : null;
            if (dk == null) continue;
            if (dk.level() != entity.level()) continue;
            if (dk.distanceTo(entity) > RISE_OF_DARKNESS_RADIUS) continue;

            if (!TeamManager.areAllies(dk, entity)) continue;

            float original = event.getAmount();
            float reduced = original * 0.5f;
            float intercepted = original - reduced;

            event.setAmount(reduced);
            dk.hurt(entity.damageSources().magic(), intercepted);

            // Visual: redirect between the Dreadknight and the ally
            DreadknightAbilities.spawnRedirectVisual(dk, entity);

            if (event.getSource().getEntity() instanceof LivingEntity attackerLiving
                    && attackerLiving != dk) {
                attackerLiving.hurt(dk.damageSources().playerAttack(dk), intercepted * 0.3f);
                if (dk.level() instanceof ServerLevel serverLevel) {
                    // Visual: retribution burst
                    DreadknightAbilities.spawnRetributionVisual(
                            serverLevel, attackerLiving);
                    DreadknightAbilities.spawnRetributionPhantom(
                            dk, attackerLiving);
                }
            }
            break;
        }
    }
}
