package com.lanletix.sealedsouls.character.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * Bow Draw Speed Handler — speeds up bow pulling via accumulated tick skipping.
 *
 * Bow draw animations only use whole ticks, so instead of trying to adjust
 * the timer directly, we accumulate fractional tick skips and reduce the
 * charge duration by the whole ticks gathered once the accumulator reaches 1.0.
 *
 * The player's attack speed above the vanilla base of 4.0 converts to a
 * fractional tick-skip rate, which accumulates each tick.
 */
@EventBusSubscriber(modid = "sealedsouls")
public class BowDrawSpeedHandler {

    /** Vanilla base attack speed. */
    private static final double VANILLA_BASE_ATTACK_SPEED = 4.0;

    /** Per-player accumulated fractional tick skip from previous ticks. */
    private static final Map<UUID, Double> DRAW_ACCUMULATOR = new HashMap<>();

    @SubscribeEvent
    public static void onUseTick(LivingEntityUseItemEvent.Tick event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof Player player)) return;

        // Only affect bows
        ItemStack stack = event.getItem();
        if (!(stack.getItem() instanceof BowItem)) return;

        double attrAtkSpeed = player.getAttributeValue(Attributes.ATTACK_SPEED);

        // extraPerTick = how many extra charge-ticks the player gets each tick
        // beyond the vanilla baseline.  E.g. 4.4 atk speed → 0.1 extra/tick
        double extraPerTick = (attrAtkSpeed / VANILLA_BASE_ATTACK_SPEED) - 1.0;
        if (extraPerTick <= 0.0) return;

        UUID uuid = player.getUUID();
        double accumulated = DRAW_ACCUMULATOR.merge(uuid, extraPerTick, Double::sum);

        // Only skip whole ticks
        int skipTicks = (int) Math.floor(accumulated);
        if (skipTicks <= 0) return;

        // Keep the fractional remainder for next tick
        DRAW_ACCUMULATOR.put(uuid, accumulated - skipTicks);

        // Subtract ticks from the remaining use duration.
        int newDuration = Math.max(0, event.getDuration() - skipTicks);
        event.setDuration(newDuration);
    }

    @SubscribeEvent
    public static void onUseStop(LivingEntityUseItemEvent.Stop event) {
        cleanup(event.getEntity());
    }

    @SubscribeEvent
    public static void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        cleanup(event.getEntity());
    }

    private static void cleanup(LivingEntity entity) {
        if (entity instanceof Player player) {
            DRAW_ACCUMULATOR.remove(player.getUUID());
        }
    }
}
