/*
 * Rolls a critical hit on server-side damage dealt by a player, using the player's crit chance and
 * crit damage stats. On a crit it multiplies the pending damage and shows the multiplier on the
 * player's action bar.
 */
package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.level.PlayerStatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class CritDamageHandler {

    /**
     * The crit damage stat adds to this, so a stat of 0.25 gives x1.75. A negative stat is clamped
     * to 0.
     */
    private static final float BASE_CRIT_MULTIPLIER = 1.5f;

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof Player attacker)) return;
        if (attacker.level().isClientSide()) return;

        double critChance = PlayerStatsData.getCritChance(attacker);
        if (critChance <= 0) return;

        // nextDouble falls in [0,1), so a chance of 0.3 crits on about 30% of hits, and a chance
        // of 1 or more always crits.
        if (attacker.getRandom().nextDouble() >= critChance) return;

        double critDamageBonus = Math.max(0, PlayerStatsData.getCritDamage(attacker));
        float multiplier = (float) (BASE_CRIT_MULTIPLIER + critDamageBonus);

        float boosted = event.getNewDamage() * multiplier;
        event.setNewDamage(boosted);

        attacker.displayClientMessage(
                Component.literal("§6✦ Критический удар! §7(x" + String.format("%.2f", multiplier) + ")"),
                true
        );
    }
}
