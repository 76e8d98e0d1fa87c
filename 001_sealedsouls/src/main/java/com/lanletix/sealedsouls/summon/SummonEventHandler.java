package com.lanletix.sealedsouls.summon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Обработчик событий для системы призывов
 */
@EventBusSubscriber(modid = "sealedsouls")
public class SummonEventHandler {

    /**
     * Когда игрок получает урон - сообщаем менеджеру призывов об атакующем
     */
    @SubscribeEvent
    public static void onPlayerDamaged(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        // Проверяем есть ли атакующий
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }

        SummonManager.onPlayerDamaged(player, attacker);
    }

    /**
     * Когда игрок атакует - сообщаем менеджеру призывов о цели
     */
    @SubscribeEvent
    public static void onPlayerAttack(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof Player player)) {
            return;
        }

        if (!((Object) event.getEntity() instanceof LivingEntity target)) {
            return;
        }

        SummonManager.onPlayerAttack(player, target);
    }

    /**
     * Контроль целей призывов - обнуляет урон по целям, которые призыв не должен атаковать
     */
    @SubscribeEvent
    public static void onSummonDamage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();

        // Проверяем что атакует призыв
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }

        if (!SummonManager.isSummon(attacker)) {
            return;
        }

        // Отменяем урон если призыв не должен атаковать эту цель
        if (!SummonManager.shouldAttack(attacker, target)) {
            event.setNewDamage(0);
        }
    }

    /**
     * Когда призыв умирает - обработка
     */
    @SubscribeEvent
    public static void onSummonDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();

        if (!SummonManager.isSummon(entity)) {
            return;
        }

        Player owner = SummonManager.getSummonOwner(entity);
        if (owner == null) {
            return;
        }
    }
}
