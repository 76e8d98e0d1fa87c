/*
 * Listens to incoming damage on players and reduces it in three stages before it lands. First,
 * magic or physical resistance from PlayerStatsData scales the amount. Next, any ShieldManager
 * shield absorbs what it can and triggers reactions chosen by the player's character id. Last, any
 * PlayerStatsData shield absorbs the rest. Each stage writes its result back to the event with
 * setAmount, or cancels the event and stops when nothing is left.
 */
package com.lanletix.sealedsouls.shield;

import com.lanletix.sealedsouls.character.DreadknightAbilities;
import com.lanletix.sealedsouls.character.FrostfuryAbilities;
import com.lanletix.sealedsouls.character.LifebloomAbilities;
import com.lanletix.sealedsouls.character.ThunderlordAbilities;
import com.lanletix.sealedsouls.character.VulcanAbilities;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.level.PlayerStatsTickHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Обработчик урона для системы щитов
 */
@EventBusSubscriber(modid = "sealedsouls")
public class ShieldDamageHandler {

    /**
     * HIGH priority runs this before normal-priority listeners, so they see the already reduced
     * amount or a cancelled event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();

        // Non-player entities are ignored entirely, including their ShieldManager shields.
        if (!(entity instanceof Player player)) {
            return;
        }

        float damage = event.getAmount();

        if (damage <= 0) {
            return;
        }

        // Only the MAGIC damage type uses magic resistance; every other source uses physical
        // resistance.
        boolean isMagicDamage = event.getSource().is(DamageTypes.MAGIC);
        double resistance = isMagicDamage
                ? PlayerStatsData.getMagicResistance(player)
                : PlayerStatsData.getPhysicalResistance(player);

        // Если есть сопротивление, уменьшаем урон
        if (resistance > 0) {
            // Resistance works as a fraction: 10 damage with 0.25 resistance becomes 7.5, and a
            // resistance of 1 or more leaves nothing, which cancels the event.
            damage = (float) (damage * (1 - resistance));

            // Если урон стал 0 после сопротивления - полностью отменяем
            if (damage <= 0) {
                event.setCanceled(true);
                return;
            }

            // Обновляем уменьшенный урон
            event.setAmount(damage);
        }

        // Сначала проверяем shield из ShieldManager
        if (ShieldManager.hasShield(player)) {
            int shieldBefore = ShieldManager.getShieldAmount(player);
            float remainingDamage = ShieldManager.applyDamageToShield(player, damage);
            // The shield counts as broken only when it was positive before this hit and is at zero
            // or below after it.
            boolean shieldBroken = shieldBefore > 0 && ShieldManager.getShieldAmount(player) <= 0;

            // Реакции персонажей на удар по щиту или его разрушение
            String characterId = PlayerCharacterData.getCharacterForPlayer(player);
            // Attacker is null for sources without a living causing entity, and the reactions
            // below receive that null.
            LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity
                ? (LivingEntity) event.getSource().getEntity()
                : null;

            if (characterId != null) {
                if (shieldBroken && characterId.equalsIgnoreCase("lifebloom")) {
                    LifebloomAbilities.onVinesShieldBroken(player);
                }

                // The dreadknight reaction fires on every shielded hit with a living attacker, not
                // only on a break. It receives the absorbed part, for example 10 damage into a
                // shield of 4 leaves 6, so 4 was blocked.
                if (characterId.equalsIgnoreCase("dreadknight") &&
                    attacker != null && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    float blockedDamage = damage - remainingDamage;
                    DreadknightAbilities.onVampiricShieldHit(serverPlayer, attacker, blockedDamage);
                }

                if (shieldBroken &&
                    characterId.equalsIgnoreCase("frostfury") &&
                    player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    FrostfuryAbilities.onGlacierShieldDestroyed(serverPlayer);
                }

                if (shieldBroken &&
                    characterId.equalsIgnoreCase("vulcan") &&
                    player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    VulcanAbilities.onFireShieldBroken(serverPlayer, attacker);
                }

                if (shieldBroken &&
                    characterId.equalsIgnoreCase("thunderlord") &&
                    player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    ThunderlordAbilities.onStormShieldBroken(serverPlayer, attacker);
                }
            }

            // From here the ShieldManager remainder replaces the resisted damage for the next
            // stage.
            damage = remainingDamage;

            // Сообщаем о получении урона
            PlayerStatsTickHandler.onPlayerDamaged(player);

            // Если остался урон после щита, обновляем событие
            if (damage > 0) {
                event.setAmount(damage);
            } else {
                // Fully absorbed hits cancel the event and skip the PlayerStatsData shield.
                event.setCanceled(true);
                return;
            }
        }

        // Затем проверяем PlayerStats shield (если есть)
        int shield = PlayerStatsData.getCurrentShield(player);

        if (shield > 0) {
            // The cast truncates toward zero, so 6.7 remaining damage is offered to this shield as
            // 6.
            int intDamage = (int) damage;
            int remainingDamage = PlayerStatsData.applyDamageToShield(player, intDamage);

            // Сообщаем о получении урона
            PlayerStatsTickHandler.onPlayerDamaged(player);

            // Если весь урон поглощен щитом
            if (remainingDamage == 0) {
                // Zero remainder cancels the hit; otherwise the integer remainder becomes the
                // final event amount.
                event.setCanceled(true);
            } else {
                // Частично поглощен - уменьшаем урон
                event.setAmount(remainingDamage);
            }
        } else {
            // Сообщаем о получении урона
            PlayerStatsTickHandler.onPlayerDamaged(player);
        }
    }
}
