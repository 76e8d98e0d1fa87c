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
 * Обработчик пассивки Frost Fury.
 *
 *   1. Каждый удар Frostfury накладывает Frost стаки (количество берётся из FrostfuryAbilities).
 *   2. На 6-м стаке цель получает короткое замедление.
 *   3. Удар по цели с Frost стаками наносит +1 дополнительный урон за каждый стак (макс +3).
 *   4. Входящий урон от атакующего с Frost стаками снижается на 20%.
 */
@EventBusSubscriber(modid = "sealedsouls")
public class FrostFuryPassiveHandler {

    /**
     * Обработчик при УДАРЕ — накладываем Frost стаки и даём бонусный урон.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof Player attacker)) {
            return;
        }

        // Проверяем, играет ли атакер Frostfury
        String characterId = getPlayerCharacter(attacker);
        if (characterId == null || !characterId.equalsIgnoreCase("frostfury")) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (target == null) {
            return;
        }

        // Определяем, сколько Frost стаков накладывать
        int stacksToAdd = FrostfuryAbilities.getFuryFrostStacks(attacker);

        // Накладываем Frost эффект
        CharacterEffect frost = new CharacterEffect("frost", "Иней", 6, 60);
        frost.addStacks(stacksToAdd);
        EffectManager.applyEffect(target, frost);

        // Проверяем замораживание -- на 6-м стаке враг замедляется
        int currentStacks = EffectManager.getEffectStacks(target, "frost");
        if (currentStacks >= 6) {
            target.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN,
                    20,  // 1 секунда - короткая заморозка
                    1    // Амплификация
            ));
            SealedSouls.LOGGER.info("Frostfury froze {} (6 frost stacks)", target.getName().getString());
        }

        // Бонусный урон: если цель имеет Frost стаки, добавляем +1 урона за каждый стак
        int frostStacks = EffectManager.getEffectStacks(target, "frost");
        if (frostStacks > 0) {
            float baseDamage = event.getNewDamage();
            float bonusDamage = Math.min(frostStacks, 3); // max +3

            float totalDamage = baseDamage + bonusDamage;

            event.setNewDamage(totalDamage);
        }
    }

    /**
     * Обработчик при ПОЛУЧЕНИИ УРОНА — если атакующий имеет Frost стаки,
     * Frostfury получает 20% снижения входящего урона.
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();

        // Проверяем, является ли цель урона Frostfury
        if (!(entity instanceof Player player)) {
            return;
        }

        String characterId = getPlayerCharacter(player);
        if (characterId == null || !characterId.equalsIgnoreCase("frostfury")) {
            return;
        }

        // Проверяем Frost стаки на источнике урона
        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            int frostStacksOnAttacker = EffectManager.getEffectStacks(attacker, "frost");

            if (frostStacksOnAttacker > 0) {
                float damage = event.getAmount();
                float reducedDamage = damage * 0.80f; // -20%
                event.setAmount(reducedDamage);
            }
        }
    }

    /**
     * Вспомогательный метод для получения текущего персонажа игрока.
     */
    private static String getPlayerCharacter(Player player) {
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        if (characterId != null && !characterId.isEmpty()) {
            return characterId;
        }
        return null;
    }
}
