/*
 * Runs a charged katana throw with a teleport recall for server players, tracking each player by
 * UUID in three static maps. A key press teleports the player to a katana already in flight.
 * Otherwise, after the held-item, cooldown and mana checks, it records the tick the charge
 * started. Release spends the mana, scales speed and damage by how long the key was held, spawns
 * the thrown entity and starts the cooldown. The in-flight link stays until the player teleports
 * or clearFlightByKatana drops it, and isLocked reports it.
 */
package com.lanletix.sealedsouls.weapon;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.ThrownKatanaEntity;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class KatanaThrowAbility {
    private KatanaThrowAbility() {}

    private static final int MANA_COST = 110;
    private static final long COOLDOWN_TICKS = 300;
    private static final long MAX_CHARGE_TICKS = 100;
    private static final double SPEED_MIN = 0.85;
    private static final double SPEED_MAX = 2.6;
    private static final float DAMAGE_MIN = 6.0F;
    private static final float DAMAGE_MAX = 22.0F;

    /**
     * Game tick at which an accepted press began; release removes it, so a release with no
     * accepted press does nothing.
     */
    private static final Map<UUID, Long> CHARGE_START = new HashMap<>();
    /**
     * Game tick from which the next throw is allowed; entries are overwritten on each throw, never
     * removed.
     */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Entity id of the katana each player has in flight.
     */
    private static final Map<UUID, Integer> IN_FLIGHT = new HashMap<>();

    public static boolean isLocked(Player player) {
        return IN_FLIGHT.containsKey(player.getUUID());
    }

    public static void onPress(ServerPlayer player) {
        UUID id = player.getUUID();
        Integer flyingId = IN_FLIGHT.get(id);
        // A press while a katana flies becomes the recall and skips the cooldown and mana checks.
        if (flyingId != null) {
            teleportTo(player, flyingId);
            return;
        }
        if (!isHoldingKatana(player)) return;
        long now = player.level().getGameTime();
        Long until = COOLDOWN_UNTIL.get(id);
        if (until != null && now < until) {
            // Rounds the remaining ticks up to whole seconds at 20 ticks each, e.g. 21 ticks left
            // gives (21 + 19) / 20 = 2.
            long seconds = (until - now + 19) / 20;
            player.displayClientMessage(
                    Component.translatable("message.sealedsouls.katana.throw_cooldown", seconds), true);
            return;
        }
        // Mana is only checked here; it is spent on release, and the throw is dropped if it ran
        // short by then.
        if (PlayerStatsData.getCurrentMana(player) < MANA_COST) {
            player.displayClientMessage(
                    Component.translatable("message.sealedsouls.katana.throw_no_mana", MANA_COST), true);
            return;
        }
        CHARGE_START.put(id, now);
    }

    public static void onRelease(ServerPlayer player) {
        UUID id = player.getUUID();
        Long started = CHARGE_START.remove(id);
        // The in-flight check blocks a second throw while one katana is still linked.
        if (started == null || IN_FLIGHT.containsKey(id)) return;
        if (!isHoldingKatana(player)) return;
        if (!PlayerStatsData.consumeMana(player, MANA_COST)) return;
        // Charge caps at 100 ticks, e.g. a 50-tick hold gives charge 0.5, speed 0.85 + 1.75 * 0.5
        // = 1.725 and base damage 6 + 16 * 0.5 = 14 before scaling.
        long held = Math.min(MAX_CHARGE_TICKS, player.level().getGameTime() - started);
        float charge = held / (float) MAX_CHARGE_TICKS;
        double speed = SPEED_MIN + (SPEED_MAX - SPEED_MIN) * charge;
        float damage = (DAMAGE_MIN + (DAMAGE_MAX - DAMAGE_MIN) * charge) * KatanaPower.scale(player);
        ThrownKatanaEntity katana = ModEntities.THROWN_KATANA.get().create(player.level());
        if (katana == null) return;
        katana.launch(player, player.getLookAngle(), speed, damage);
        player.level().addFreshEntity(katana);
        IN_FLIGHT.put(id, katana.getId());
        // The cooldown counts from the release, not from the press.
        COOLDOWN_UNTIL.put(id, player.level().getGameTime() + COOLDOWN_TICKS);
        player.level().playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                SoundSource.PLAYERS, 0.9F, 1.3F);
    }

    private static void teleportTo(ServerPlayer player, int katanaId) {
        // If the id no longer resolves to a thrown katana, only the link is cleared, so the next
        // press can throw again.
        if (player.level().getEntity(katanaId) instanceof ThrownKatanaEntity katana) {
            katana.freeze();
            Vec3 to = katana.position();
            player.teleportTo(to.x, to.y, to.z);
            player.resetFallDistance();
            player.level().playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.PLAYERS, 0.8F, 1.4F);
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(ModParticles.SAKURA_PETAL.get(), to.x, to.y, to.z, 30, 0.5, 0.7, 0.5, 0.15);
            }
            IN_FLIGHT.remove(player.getUUID());
            katana.discard();
        } else {
            IN_FLIGHT.remove(player.getUUID());
        }
    }

    public static void clearFlightByKatana(int katanaId) {
        // Removes one entry whose value equals this entity id, unlocking its thrower.
        IN_FLIGHT.values().remove(katanaId);
    }

    private static boolean isHoldingKatana(Player player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // A katana in either hand counts.
        return main.getItem() instanceof SakuraKatanaItem || off.getItem() instanceof SakuraKatanaItem;
    }
}
