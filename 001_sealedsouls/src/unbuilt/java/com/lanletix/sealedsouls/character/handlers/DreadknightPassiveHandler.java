package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.character.DreadknightAbilities;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.team.TeamManager;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Обработчик пассивных способностей Дредноута, связанных с уроном:
 * — Ронины Ветра: шанс 20% нанести 3 урона обратно атакующему.
 * — Жажда Крови: вампиризм 15% от нанесённого урона.
 * — Пробуждение Тьмы: перенаправление 50% урона по союзникам на себя.
 */
@EventBusSubscriber(modid = "sealedsouls")
public class DreadknightPassiveHandler {

    private static final double RISE_OF_DARKNESS_RADIUS = 8.0; // блоков — радиус перенаправления

    // ── Ронины Ветра -- шанс 20% нанести 3 урона атакующему ─────────────────

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getAmount() <= 0) return;

        // Проверяем, что игрок играет Дредноутом
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        if (characterId == null || !characterId.equalsIgnoreCase("dreadknight")) return;

        // Шанс 20% нанести 3 урона обратно
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        if (attacker == player) return; // нельзя бить себя

        if (player.getRandom().nextFloat() < 0.20f) {
            attacker.hurt(player.damageSources().playerAttack(player), 3.0f);
        }
    }

    // ── Вампиризм (Жажда Крови) — 15% от нанесённого урона ──────────

    @SubscribeEvent
    public static void onOutgoingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof Player player)) return;

        LivingEntity target = event.getEntity();
        if (target == null || target == player) return;

        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        if (characterId == null || !characterId.equalsIgnoreCase("dreadknight")) return;

        // Дредноут вампит 15% от нанесённого урона (включая эффекты спеллов).
        float dealtDamage = event.getNewDamage();
        if (dealtDamage <= 0) return;

        float lifesteal = dealtDamage * 0.15f;
        player.heal(lifesteal);
    }

    // ── Пробуждение Тьмы — перенаправление 50% урона по союзникам ────────────

    /**
     * Перехватывает входящий урон: если урон наносится союзнику Дредноута
     * в радиусе 8 блоков, 50% урона перенаправляется на самого Дредноута.
     * Это работает независимо от источника урона (мобы, ловушки, другие игроки).
     */
    @SubscribeEvent
    public static void onAllyDamageRedirect(LivingIncomingDamageEvent event) {
        // Быстрый выход если никто не активировал Пробуждение Тьмы
        if (!DreadknightAbilities.isRiseOfDarknessActiveAnywhere()) return;

        LivingEntity target = event.getEntity();
        if (target == null || event.getAmount() <= 0) return;

        // Определяем Дредноута, владеющего этой способностью
        Set<UUID> activeOwners = DreadknightAbilities.getActiveRiseOfDarknessOwners();
        if (activeOwners.isEmpty()) return;

        for (UUID ownerUUID : activeOwners) {
            if (!DreadknightAbilities.isRiseOfDarknessActive(ownerUUID)) continue;

            // Не перенаправляем урон если Дредноут получает его сам
            if (target.getUUID().equals(ownerUUID)) continue;

            // Проверяем, что цель — союзник владельца в радиусе
            var server = target.getServer();
            if (server == null) continue;

            ServerPlayer dreadknight = server.getPlayerList().getPlayer(ownerUUID);
            if (dreadknight == null) continue;
            if (dreadknight.level() != target.level()) continue;
            if (dreadknight.distanceTo(target) > RISE_OF_DARKNESS_RADIUS) continue;
            if (!TeamManager.areAllies(dreadknight, target)) continue;

            float amount = event.getAmount();
            float redirected = amount * 0.50f;

            // 50% урона идёт на Дредноута, остальное -- цели.
            event.setAmount(amount - redirected);
            dreadknight.hurt(target.damageSources().magic(), redirected);

            // Атакующий бьёт в ответ -- получает 30% от полученной доли.
            if (event.getSource().getEntity() instanceof LivingEntity originalAttacker) {
                if (originalAttacker != dreadknight) {
                    originalAttacker.hurt(
                            dreadknight.damageSources().playerAttack(dreadknight),
                            redirected * 0.30f
                    );
                }
            }

            break; // одного активного Дредноута достаточно
        }
    }
}
