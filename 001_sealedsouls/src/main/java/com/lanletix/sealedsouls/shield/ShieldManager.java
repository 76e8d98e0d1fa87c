/*
 * Keeps temporary damage-absorbing shields on living entities. A player's shield is stored through
 * PlayerSessionData, and every other entity's shield lives in a static map of ShieldData keyed by
 * UUID. Each public method first checks whether the entity is a Player, so the two stores never
 * mix. addShield grants or stacks shield, tickShields counts duration down by one per call against
 * a 20-per-second tick budget, and applyDamageToShield absorbs damage and returns what passes
 * through. clearAllShields empties only the map and leaves player shields in PlayerSessionData
 * untouched.
 */
package com.lanletix.sealedsouls.shield;

import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.network.SyncShieldPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Менеджер для управления временными щитами сущностей
 */
public class ShieldManager {

    // Хранилище щитов для сущностей, не являющихся игроками
    private static final Map<UUID, ShieldData> SHIELDS = new HashMap<>();

    /**
     * Класс для хранения данных щита
     */
    public static class ShieldData {
        /**
         * Current absorb points, clamped at zero by setShieldAmount.
         */
        private int shieldAmount;
        /**
         * Remaining lifetime in ticks; it can go below zero, and isExpired treats that the same as
         * zero.
         */
        private int durationTicks;
        /**
         * Fixed at the first grant: later stacking in addShield raises shieldAmount but leaves
         * this at the original value.
         */
        private final int maxShield;

        /**
         * The starting amount doubles as the maximum, so a new shield begins full.
         */
        public ShieldData(int shieldAmount, int durationTicks) {
            this.shieldAmount = shieldAmount;
            this.durationTicks = durationTicks;
            this.maxShield = shieldAmount;
        }

        public int getShieldAmount() {
            return shieldAmount;
        }

        public void setShieldAmount(int amount) {
            // Clamps to zero, so over-subtracting such as 3 - 5 stores 0 rather than -2.
            this.shieldAmount = Math.max(0, amount);
        }

        public int getDurationTicks() {
            return durationTicks;
        }

        /**
         * Decrements by one per call with no floor; expiry is decided by isExpired, not here.
         */
        public void tickDuration() {
            this.durationTicks--;
        }

        /**
         * A shield dies either by running out of time or by being drained to zero by damage,
         * whichever comes first.
         */
        public boolean isExpired() {
            return durationTicks <= 0 || shieldAmount <= 0;
        }

        public int getMaxShield() {
            return maxShield;
        }
    }

    /**
     * Добавляет щит сущности
     */
    public static void addShield(LivingEntity entity, int amount, int durationSeconds) {
        // Zero or negative grants are ignored, so they can never drain an existing shield.
        if (entity == null || amount <= 0) {
            return;
        }

        // Seconds are converted to ticks at 20 per second, for example 3 seconds becomes 60 ticks.
        int durationTicks = durationSeconds * 20;

        // Players stack onto their stored shield, and the max only grows: current 10 plus 5 gives
        // 15 with max max(15, oldMax).
        if (entity instanceof Player player) {
            int currentShield = com.lanletix.sealedsouls.data.PlayerSessionData.getShieldAmount(player);
            int newShield = currentShield + amount;
            int currentMax = com.lanletix.sealedsouls.data.PlayerSessionData.getShieldMax(player);
            int newMax = Math.max(newShield, currentMax);
            com.lanletix.sealedsouls.data.PlayerSessionData.setShield(player, newShield, newMax, durationTicks);
            syncShieldToClient(player);
            return;
        }

        UUID uuid = entity.getUUID();

        // Stacking on a non-player adds the amount and keeps the longer of the old and new
        // durations, so a short re-grant never shortens an existing shield.
        if (SHIELDS.containsKey(uuid)) {
            ShieldData data = SHIELDS.get(uuid);
            data.setShieldAmount(data.getShieldAmount() + amount);
            data.durationTicks = Math.max(data.durationTicks, durationTicks);
        } else {
            SHIELDS.put(uuid, new ShieldData(amount, durationTicks));
        }

        syncShieldToClient(entity);
    }


    /**
     * Проверяет, есть ли у сущности щит
     */
    public static boolean hasShield(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        // Players count as shielded only by a positive stored amount; duration is not checked
        // here.
        if (entity instanceof Player player) {
            return com.lanletix.sealedsouls.data.PlayerSessionData.getShieldAmount(player) > 0;
        }

        UUID uuid = entity.getUUID();
        // A map entry drained to zero still counts as no shield, since entries are removed only by
        // tickShields or removeShield.
        return SHIELDS.containsKey(uuid) && SHIELDS.get(uuid).getShieldAmount() > 0;
    }

    /**
     * Получает количество щита сущности
     */
    public static int getShieldAmount(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }

        if (entity instanceof Player player) {
            int shield = com.lanletix.sealedsouls.data.PlayerSessionData.getShieldAmount(player);
            return shield;
        }

        UUID uuid = entity.getUUID();
        if (!SHIELDS.containsKey(uuid)) {
            return 0;
        }

        return SHIELDS.get(uuid).getShieldAmount();
    }

    /**
     * Получает максимальное количество щита сущности
     */
    public static int getShieldMax(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }

        if (entity instanceof Player player) {
            return com.lanletix.sealedsouls.data.PlayerSessionData.getShieldMax(player);
        }

        UUID uuid = entity.getUUID();
        if (!SHIELDS.containsKey(uuid)) {
            return 0;
        }

        return SHIELDS.get(uuid).getMaxShield();
    }

    /**
     * Удаляет щит у сущности
     */
    public static void removeShield(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        // The player branch clears the session shield and pushes the zero amount so clients stop
        // showing it.
        if (entity instanceof Player player) {
            com.lanletix.sealedsouls.data.PlayerSessionData.clearShield(player);
            syncShieldToClient(player);
            return;
        }

        SHIELDS.remove(entity.getUUID());
        syncShieldToClient(entity);
    }

    /**
     * Уменьшает длительность щита и удаляет истёкший щит
     */
    public static void tickShields(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        // A player with no shield returns before the decrement, so their stored duration does not
        // keep running down.
        if (entity instanceof Player player) {
            if (com.lanletix.sealedsouls.data.PlayerSessionData.getShieldAmount(player) <= 0) {
                return;
            }

            com.lanletix.sealedsouls.data.PlayerSessionData.tickShieldDuration(player);
            // Both the duration and the amount are re-read after the decrement, so a shield
            // drained by damage earlier is also cleared on this tick.
            if (com.lanletix.sealedsouls.data.PlayerSessionData.getShieldDuration(player) <= 0
                    || com.lanletix.sealedsouls.data.PlayerSessionData.getShieldAmount(player) <= 0) {
                com.lanletix.sealedsouls.data.PlayerSessionData.clearShield(player);
                syncShieldToClient(player);
            }
            return;
        }

        UUID uuid = entity.getUUID();
        if (!SHIELDS.containsKey(uuid)) {
            return;
        }

        ShieldData data = SHIELDS.get(uuid);
        // The decrement happens before the expiry check, so a 60-tick shield is removed on the
        // 60th call.
        data.tickDuration();

        if (data.isExpired()) {
            SHIELDS.remove(uuid);
            syncShieldToClient(entity);

        }
    }

    /**
     * Поглощает урон через щит
     */
    public static float applyDamageToShield(LivingEntity entity, float damage) {
        // Null entities and non-positive damage pass through unchanged.
        if (entity == null || damage <= 0) {
            return damage;
        }

        // Damage is rounded up for the shield's integer arithmetic, for example 4.3 counts as 5
        // absorb points.
        int intDamage = (int) Math.ceil(damage);

        if (entity instanceof Player player) {
            int shield = com.lanletix.sealedsouls.data.PlayerSessionData.getShieldAmount(player);
            if (shield <= 0) {
                return damage;
            }

            // A shield of at least the rounded damage absorbs it all: a shield of 7 against 4.3
            // damage drops to 2, and 0 passes through.
            if (shield >= intDamage) {
                com.lanletix.sealedsouls.data.PlayerSessionData.setShieldAmount(player, shield - intDamage);
                syncShieldToClient(player);
                return 0;
            }

            com.lanletix.sealedsouls.data.PlayerSessionData.setShieldAmount(player, 0);
            syncShieldToClient(player);
            // A smaller shield is emptied and the overflow is returned from the unrounded damage:
            // a shield of 3 against 4.3 damage returns 1.3.
            return damage - shield;
        }

        UUID uuid = entity.getUUID();
        if (!SHIELDS.containsKey(uuid)) {
            return damage;
        }

        ShieldData data = SHIELDS.get(uuid);
        int shield = data.getShieldAmount();

        if (shield >= intDamage) {
            data.setShieldAmount(shield - intDamage);
            syncShieldToClient(entity);
            return 0;
        }

        data.setShieldAmount(0);
        syncShieldToClient(entity);
        // The non-player overflow works the same way as the player case; the drained entry stays
        // in the map until the next tickShields call removes it.
        return damage - shield;
    }

    /**
     * Синхронизирует щит с клиентом
     */
    private static void syncShieldToClient(LivingEntity entity) {
        // Only server-side players get a packet; changes to non-player shields send nothing.
        if (entity instanceof ServerPlayer serverPlayer) {
            // The amount is re-read through getShieldAmount, so the packet carries the value
            // stored after the caller's change.
            int shieldAmount = getShieldAmount(serverPlayer);
            SyncShieldPacket packet = new SyncShieldPacket(serverPlayer.getUUID(), shieldAmount);
            PacketDistributor.sendToPlayer(serverPlayer, packet);
            // The player and everyone tracking them receive the same packet, so other clients can
            // show this player's shield too.
            PacketDistributor.sendToPlayersTrackingEntity(serverPlayer, packet);
        }
    }

    /**
     * Очищает все щиты
     */
    public static void clearAllShields() {
        // Only non-player shields are cleared; player shields held in PlayerSessionData stay.
        SHIELDS.clear();
    }
}
