package com.lanletix.sealedsouls.weapon;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Guard: a short parry stance. An incoming hit that lands within the first few ticks of the
 * stance is cancelled and countered back at a living attacker. Costs mana and has a cooldown.
 */
public final class ParryAbility {

    private static final int MANA_COST = 80;
    /** 4s. */
    private static final long COOLDOWN_TICKS = 80L;
    /** Total time the parry stays up, in ticks. */
    private static final long STANCE_TICKS = 30L;
    /** Only the first few ticks of the stance count as a "perfect" parry window. */
    private static final long PERFECT_WINDOW_TICKS = 8L;
    /** Multiplier on the incoming damage dealt back to the attacker. */
    private static final float COUNTER_MULTIPLIER = 2.0F;
    /** A successful parry shortens the cooldown by this divider. */
    private static final float SUCCESS_COOLDOWN_DIVIDER = 2.0F;

    private ParryAbility() {}

    /** Player UUID → game tick the current parry stance began. */
    private static final Map<UUID, Long> STANCE_START = new HashMap<>();

    /** Player UUID → game tick until which the ability is on cooldown. */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    public static boolean isParrying(Player player) {
        Long start = STANCE_START.get(player.getUUID());
        return start != null && player.level().getGameTime() - start <= STANCE_TICKS;
    }

    public static void start(ServerPlayer player) {
        UUID id = player.getUUID();
        long now = player.level().getGameTime();

        Long until = COOLDOWN_UNTIL.get(id);
        if (until != null && now < until) return;

        if (!PlayerStatsData.consumeMana(player, MANA_COST)) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.katana.parry_no_mana", MANA_COST), true);
            return;
        }

        STANCE_START.put(id, now);
        COOLDOWN_UNTIL.put(id, now + COOLDOWN_TICKS);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ITEM_BREAK,
                SoundSource.PLAYERS, 0.5F, 1.8F);
    }

    /**
     * Called from the incoming-damage hook. Counters the attacker when the parry is fresh
     * enough; returns whether it succeeded, in which case the hit should be cancelled.
     */
    public static boolean tryParry(ServerPlayer player, Entity attacker, float incoming) {
        Long start = STANCE_START.get(player.getUUID());
        if (start == null) return false;
        long elapsed = player.level().getGameTime() - start;
        if (elapsed < 0 || elapsed > PERFECT_WINDOW_TICKS) return false;

        STANCE_START.remove(player.getUUID());
        long now = player.level().getGameTime();
        // Successful parry: shorter cooldown.
        COOLDOWN_UNTIL.put(player.getUUID(), now + (long) (COOLDOWN_TICKS / SUCCESS_COOLDOWN_DIVIDER));

        if (attacker instanceof LivingEntity living) {
            float counter = incoming * COUNTER_MULTIPLIER * KatanaPower.scale(player);
            living.hurt(player.damageSources().playerAttack(player), counter);
        }
        // Layered parry sound: anvil clang, amethyst chime and crit.
        player.level().playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.45F, 2.0F);
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0F, 1.6F);
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS, 0.7F, 1.4F);
        if (player.level() instanceof ServerLevel level) {
            Vec3 pos = player.position().add(0, player.getBbHeight() * 0.6, 0);
            level.sendParticles(ModParticles.SAKURA_PETAL.get(), pos.x, pos.y, pos.z,
                    25, 0.5D, 0.5D, 0.5D, 0.25D);
        }
        return true;
    }
}
