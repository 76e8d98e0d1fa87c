package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.character.ClaretAbilities;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.vfx.FeelUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Amplifies outgoing damage when a player rolls a crit.
 *
 * <p>We check {@code critChance} once per hit and on success scale damage by
 * {@code 1.5 + critDamage} (so at 0% bonus you still get the 1.5x baseline,
 * at +100% you hit 2.5x). Players with 100%+ crit chance always crit.
 * A double crit squares the multiplier.</p>
 *
 * <p>When a crit fires, the handler marks the target on {@link FeelUtil},
 * records the tick and shows the multiplier on the attacker's action bar.</p>
 */
@EventBusSubscriber(modid = "sealedsouls")
public class CritDamageHandler {

    /** Baseline crit multiplier before any crit-damage stat is stacked on. */
    private static final float BASE_CRIT_MULTIPLIER = 1.5f;

    /**
     * Per attacker UUID, the {@code gameTime} of the last tick that
     * produced a crit.
     */
    private static final Map<UUID, Long> LAST_CRIT_TICK =
            new ConcurrentHashMap<>();

    /**
     * True iff {@code attacker} already rolled a crit *this* server tick.
     */
    public static boolean critThisTick(Player attacker) {
        Long stamp = LAST_CRIT_TICK.get(attacker.getUUID());
        return stamp != null && stamp == attacker.level().getGameTime();
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof Player attacker)) return;
        if (attacker.level().isClientSide()) return;

        // ---- Base crit ----
        double critChance = PlayerStatsData.getCritChance(attacker);
        if (critChance <= 0) return;
        if (attacker.getRandom().nextDouble() >= critChance) return;

        double critBonus = Math.max(0.0, PlayerStatsData.getCritDamage(attacker));
        float multiplier = (float) (BASE_CRIT_MULTIPLIER + critBonus);

        // Double crit squares the multiplier.
        boolean doubleCrit = ClaretAbilities.rollDoubleCrit(attacker, critChance);
        if (doubleCrit) multiplier *= multiplier;

        float newDmg = event.getNewDamage() * multiplier;
        event.setNewDamage(newDmg);

        // Stash crit flag for the damage-number packet that fires when this hit lands.
        FeelUtil.markCrit(event.getEntity(), doubleCrit ? 2 : 1);

        // Record this tick for critThisTick.
        LAST_CRIT_TICK.put(attacker.getUUID(), attacker.level().getGameTime());

        // Show the multiplier on the attacker's action bar.
        attacker.displayClientMessage(
                Component.translatable(
                        "message.sealedsouls.combat.crit_hit",
                        String.format("%.2f", multiplier)),
                true);
    }
}
