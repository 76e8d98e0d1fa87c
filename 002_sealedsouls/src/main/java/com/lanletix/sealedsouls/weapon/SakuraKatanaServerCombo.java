package com.lanletix.sealedsouls.weapon;

import com.lanletix.sealedsouls.entity.KatanaSlashEntity;
import com.lanletix.sealedsouls.entity.ModEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Серверный счётчик combo + спавн слэш-следа-волны.
 *
 * Сервер считает количество свингов от игрока с
 * катаной: 1-й замах → 1-я стадия, 2-й замах → 2-я стадия,… 5-й замах → 5-я стадия
 * → следующий возвращается к 1-й.
 */
public class SakuraKatanaServerCombo {

    /** Защитный минимум между серверными хитами. */
    private static final long MIN_TICKS_BETWEEN_HITS = 5;
    /** Таймаут combo, после которого счётчик возвращается к 1. */
    private static final long COMBO_RESET_TICKS = 30;

    /** Для подбора задержки хита под анимацию. */
    private static final double UPSWING_SECONDS = 0.25;
    private static final double BASELINE_ATTACK_SPEED = 1.6;
    private static final double ANIMATION_SPEED_SCALE = 0.75;

    private static final Map<UUID, Boolean> WAS_SWINGING = new HashMap<>();
    private static final Map<UUID, Integer> PREV_SWING_TIME = new HashMap<>();
    private static final Map<UUID, Float> PREV_ATTACK_SCALE = new HashMap<>();
    private static final Map<UUID, ComboState> COMBO_STATE = new HashMap<>();

    /** Текущая стадия combo сервера (1..5, 0 — если combo ещё не было) для игрока. */
    public static int getStage(UUID playerId) {
        ComboState state = COMBO_STATE.get(playerId);
        return state == null ? 0 : state.stage;
    }

    private static final class ComboState {
        int stage = 0;
        long lastAttackTick = Long.MIN_VALUE;
    }

    /** Проверка наличия катаны в любой руке — для быстрого условия. */
    private static boolean isHoldingKatana(Player player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return main.getItem() instanceof SakuraKatanaItem
                || off.getItem() instanceof SakuraKatanaItem;
    }

    public static void tick(ServerLevel level, Player player) {
        UUID id = player.getUUID();
        long now = level.getGameTime();

        boolean holdingKatana = isHoldingKatana(player);

        // 1) Отслеживание фронта свинга.
        boolean swinging = player.swinging;
        boolean wasSwinging = WAS_SWINGING.getOrDefault(id, false);
        WAS_SWINGING.put(id, swinging);
        int swingTime = player.swingTime;
        int prevSwingTime = PREV_SWING_TIME.getOrDefault(id, Integer.MAX_VALUE);
        PREV_SWING_TIME.put(id, swingTime);
        float attackScale = player.getAttackStrengthScale(0f);
        float prevAttackScale = PREV_ATTACK_SCALE.getOrDefault(id, Float.MAX_VALUE);
        PREV_ATTACK_SCALE.put(id, attackScale);
        boolean attackRestarted = attackScale < prevAttackScale - 0.01f;
        boolean newSwing = swinging && (!wasSwinging || swingTime < prevSwingTime || attackRestarted);

        if (!holdingKatana) return;
        if (!newSwing) return;

        // Блокировка при парировании.
        if (ParryAbility.isParrying(player)) return;
        // Во время петальной формы удар не засчитывается.
        if (PetalFormAbility.isActive(player)) return;

        // 2) Защита от случайных двойных: если прошло слишком мало времени — пропускаем.
        ComboState guard = COMBO_STATE.get(id);
        if (guard != null && now - guard.lastAttackTick < MIN_TICKS_BETWEEN_HITS) return;

        // 3) Инкремент combo стадии, reset по таймауту.
        ComboState combo = COMBO_STATE.computeIfAbsent(id, k -> new ComboState());
        if (combo.stage == 0 || now - combo.lastAttackTick > COMBO_RESET_TICKS) {
            combo.stage = 1;
        } else {
            combo.stage = (combo.stage % 5) + 1;
        }
        combo.lastAttackTick = now;

        KatanaSlashStage stage = KatanaSlashStage.byStage(combo.stage);
        performSlash(level, player, stage);
    }

    /** Флаг для диагностики — логируем ВСЕ главные события. Отключить: `DEBUG = false`. */
    public static boolean DEBUG = true;

    private static void performSlash(ServerLevel level, Player player, KatanaSlashStage stage) {
        int hitDelay = computeHitDelay(player);

        if (DEBUG) {
            com.lanletix.sealedsouls.SealedSouls.LOGGER.info(
                    "[katana] СЕРВЕР засчитал удар, стадия {}, задержка удара {} тиков",
                    stage.ordinal() + 1, hitDelay);
        }

        spawnSlashVisual(level, player, stage, hitDelay);
    }

    private static int computeHitDelay(Player player) {
        double attackSpeed = BASELINE_ATTACK_SPEED;
        AttributeInstance attr = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attr != null) attackSpeed = attr.getValue();
        double speedMul = (attackSpeed / BASELINE_ATTACK_SPEED) * ANIMATION_SPEED_SCALE;
        if (speedMul <= 0) speedMul = 1.0;
        double upswingAtRef = UPSWING_SECONDS / speedMul;
        return (int) Math.round(upswingAtRef * 20.0);
    }

    private static void spawnSlashVisual(ServerLevel level, Player player, KatanaSlashStage stage, int hitDelay) {
        KatanaSlashEntity slash = ModEntities.KATANA_SLASH.get().create(level);
        if (slash == null) return;
        slash.placeFor(player, stage, hitDelay);
        boolean added = level.addFreshEntity(slash);
        if (DEBUG) {
            com.lanletix.sealedsouls.SealedSouls.LOGGER.info(
                    "[katana] шлейф заспавнен: {}",
                    added);
        }
    }

    /**
     * Тупо для синхронизации. Без этого метода при следующем тике мы бы заметили изменение
     * {@code getAttackStrengthScale} и включили бы ложный new-swing.
     */
    public static void notifyInternalAttack(Player player) {
        UUID id = player.getUUID();
        PREV_ATTACK_SCALE.put(id, player.getAttackStrengthScale(0f));
        PREV_SWING_TIME.put(id, player.swingTime);
    }
}
