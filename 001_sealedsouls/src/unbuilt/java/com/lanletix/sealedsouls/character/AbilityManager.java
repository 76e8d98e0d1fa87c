/*
 * Server-side entry point for casting a character's active ability. useAbility resolves the
 * player's selected character through PlayerCharacterData and CharacterRegistry, finds the ability
 * by id, and rejects passive abilities and stunned players. It then checks the cooldown stored in
 * PlayerSessionData and the mana held in PlayerStatsData, and hands the cast to the per-character
 * ability class. Only a successful cast that is not on the bypass list spends mana and records a
 * cooldown end tick. That end tick is then sent to the client in a SyncCooldownPacket.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.SyncCooldownPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Менеджер способностей (server-side only)
 */
public class AbilityManager {
    
    /**
     * Использовать способность игроком (server-side only)
     */
    public static boolean useAbility(Player player, String abilityId) {
        // Returning early on the client keeps all cooldown and mana state changes on the server,
        // so the packet sent at the end stays the only source the client gets.
        if (player.level().isClientSide()) {
            return false;
        }

        // A null result covers both an unset and an empty character id, because getPlayerCharacter
        // turns empty into null.
        String characterId = getPlayerCharacter(player);
        if (characterId == null || characterId.isEmpty()) {
            SealedSouls.LOGGER.warn("No character selected!");
            return false;
        }
        
        Character character = CharacterRegistry.getCharacter(characterId);
        if (character == null) {
            SealedSouls.LOGGER.warn("Character not found: {}", characterId);
            return false;
        }
        
        // The ability id is matched case-sensitively, and the first match in the character's list
        // wins. Character ids, by contrast, are compared without regard to case below.
        Ability ability = character.getAbilities().stream()
                .filter(a -> a.getId().equals(abilityId))
                .findFirst()
                .orElse(null);
        
        if (ability == null) {
            SealedSouls.LOGGER.warn("Ability not found: {}", abilityId);
            return false;
        }
        
        if (ability.isPassive()) {
            // Пассивные способности не используются вручную
            return false;
        }

        // ❌ Блокировка способностей во время оглушения
        if (IronInquisitorAbilities.isStunned(player)) {
            return false;
        }
        
        // Специальная обработка для Dream Eater - не проверяем кулдаун/ману если способность уже активна
        boolean isDreamEaterActive = false;
        // When Dream Eater is already active, this call is treated as the exit from it, so it must
        // not be blocked by the cooldown or charged mana.
        if (abilityId.equals("dream_eater") && characterId.equalsIgnoreCase("nightwhisper")) {
            isDreamEaterActive = NightwhisperAbilities.isDreamEaterActive(player);
            if (isDreamEaterActive) {
                SealedSouls.LOGGER.info("Dream Eater is active, skipping cooldown check for exit");
            }
        }

        // Специальная обработка для Hellish Breath и Fireball (Vulcan)
        boolean isVulcanBreathToggleOff = false;
        if (abilityId.equals("hellish_breath") && characterId.equalsIgnoreCase("vulcan")) {
            // If Hellish Breath is already running, this use switches it off, so it is exempt from
            // cooldown and cost.
            isVulcanBreathToggleOff = VulcanAbilities.isHellishBreathActive(player);
        }
        boolean isVulcanFireball = abilityId.equals("fireball") && characterId.equalsIgnoreCase("vulcan");

        // Специальная обработка для способностей без кулдауна
        boolean isInquisitorSweep = abilityId.equals("sweeping_strike") && characterId.equalsIgnoreCase("ironinquisitor");
        boolean isThunderlordStormStep = abilityId.equals("storm_step") && characterId.equalsIgnoreCase("thunderlord");
        boolean isInquisitorBladesJudgment = abilityId.equals("vengeance_blades") && characterId.equalsIgnoreCase("ironinquisitor") && com.lanletix.sealedsouls.character.IronInquisitorAbilities.isJudgment(player);
        // Any true flag skips the cooldown check, the mana check, the mana charge and the new
        // cooldown record all together.
        boolean bypassCooldownAndCost = isDreamEaterActive || isVulcanBreathToggleOff || isVulcanFireball
                || isInquisitorSweep || isThunderlordStormStep || isInquisitorBladesJudgment;

        // Проверка кулдауна
        if (!bypassCooldownAndCost && PlayerSessionData.isOnCooldown(player, abilityId)) {
            return false;
        }
        
        // Проверка маны с учётом множителя PlayerStatsData (только если способность не обходит кулдаун и стоимость)
        int baseManaCost = ability.getManaCost();
        double manaCostMultiplier = 1.0 - PlayerStatsData.getManaCost(player);
        // The stat reduces cost as a fraction. For example, a base cost of 50 with getManaCost of
        // 0.2 gives a multiplier of 0.8 and a cost of 40. The int cast truncates, and a stat above
        // 1 would make the result negative, which is clamped to 0.
        int finalManaCost = Math.max(0, (int) (baseManaCost * manaCostMultiplier));
        
        // A cost of 0 skips the mana lookup entirely. The cost is still computed for bypassing
        // abilities but is never charged.
        if (finalManaCost > 0 && !bypassCooldownAndCost) {
            int currentMana = PlayerStatsData.getCurrentMana(player);
            if (currentMana < finalManaCost) {
                player.displayClientMessage(
                        Component.literal("§cНедостаточно маны! Нужно: §e" + finalManaCost + " (есть: §e" + currentMana + "§c)"),
                        true
                );
                return false;
            }
        }
        
        // Использование способности по персонажу
        boolean success;
        try {
            // Lowercasing the id lets mixed-case stored ids reach the right handler. An id with no
            // case returns false without touching the cooldown.
            success = switch (characterId.toLowerCase()) {
                case "moonpriest" -> MoonpriestAbilities.useAbility(player, ability);
                case "frostfury" -> FrostfuryAbilities.useAbility(player, ability);
                case "corpselord" -> CorpseLordAbilities.useAbility(player, ability);
                case "nightwhisper" -> NightwhisperAbilities.useAbility(player, ability);
                case "windwing" -> WindwingAbilities.useAbility(player, ability);
                case "dreadknight" -> DreadknightAbilities.useAbility(player, ability);
                case "lifebloom" -> LifebloomAbilities.useAbility(player, ability);
                case "vulcan" -> VulcanAbilities.useAbility(player, ability);
                case "thunderlord" -> ThunderlordAbilities.useAbility(player, ability);
                case "ironinquisitor" -> IronInquisitorAbilities.useAbility(player, ability);
                default -> {
                    SealedSouls.LOGGER.warn("Unknown character: {}", characterId);
                    yield false;
                }
            };
        } catch (Exception e) {
            // Ловим исключения чтобы не крашить сервер и игрока
            SealedSouls.LOGGER.error("Ability '{}' of character '{}' threw an exception for player {}",
                    abilityId, characterId, player.getName().getString(), e);
            // On an exception, no mana is spent and no cooldown is set, because the method returns
            // before the charge step.
            player.displayClientMessage(
                    Component.literal("§cОшибка при использовании способности! Сообщите об этом администратору/разработчику."),
                    true
            );
            return false;
        }
        
        // A false result from the handler leaves mana and cooldown untouched, so a failed cast can
        // be retried at once.
        if (success && !bypassCooldownAndCost) {
            // Списываем ману через PlayerStatsData
            if (finalManaCost > 0) {
                PlayerStatsData.consumeMana(player, finalManaCost);
            }

            // Вычисляем кулдаун с учетом множителя навыков
            int baseCooldown = ability.getCooldown();
            double cdMultiplier = 1.0 - PlayerStatsData.getCooldownReduction(player);
            // Seconds are turned into ticks at 20 per second, with a floor of one second. For
            // example, a base cooldown of 10 with a 0.25 reduction gives 10×20×0.75 = 150 ticks. A
            // base of 0 still yields 20.
            long finalCooldownTicks = Math.max(20L, Math.round(baseCooldown * 20L * cdMultiplier)); // 20 тиков в секунду

            // Храним конечное время кулдауна в игровых тиках сервера (endGameTick)
            long endTick = player.level().getGameTime() + finalCooldownTicks;
            // Storing an absolute game-time tick rather than a remaining count lets the cooldown
            // check compare against the current time without updating it every tick.
            PlayerSessionData.setCooldown(player, abilityId, endTick);
            
            // Отправляем ключ кулдауна и его конечное время клиенту через сеть
            syncCooldownToPlayer(player, abilityId, endTick);
        }
        
        return success;
    }
    
    // =========================================================================
    // КУЛДАУНЫ (server-side only) — хранятся в PlayerSessionData
    // =========================================================================
    
    /**
     * Очистить все кулдауны игрока
     */
    public static void clearCooldowns(Player player) {
        // Removes every stored end tick for the player. No packet is sent from here.
        PlayerSessionData.clearCooldowns(player);
    }

    // =========================================================================
    // СИНХРОНИЗАЦИЯ С КЛИЕНТОМ
    // =========================================================================

    public static void syncCooldownToPlayer(Player player, String abilityId, long endGameTick) {
        // Only server-side players have a network connection to send to. Any other Player instance
        // is silently skipped.
        if (player instanceof ServerPlayer serverPlayer) {
            SyncCooldownPacket packet = new SyncCooldownPacket(abilityId, endGameTick);
            PacketDistributor.sendToPlayer(serverPlayer, packet);
        }
    }


    /**
     * Logs a warning for each lookup that finds no character, so useAbility logs twice in that
     * case.
     */
    private static String getPlayerCharacter(Player player) {
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);

        if (characterId != null && !characterId.isEmpty()) {
            return characterId;
        }

        SealedSouls.LOGGER.warn("No character selected for player: {}", player.getName().getString());
        return null;
    }
}
