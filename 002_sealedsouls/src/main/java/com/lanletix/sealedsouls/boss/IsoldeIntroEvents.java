package com.lanletix.sealedsouls.boss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps players protected by {@link IsoldeEntity#isProtected} from taking damage.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class IsoldeIntroEvents {

    private IsoldeIntroEvents() {
    }

    /** Cancels incoming damage to a protected player. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!IsoldeEntity.isProtected(player)) {
            return;
        }

        // Sources that bypass invulnerability still go through.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        event.setCanceled(true);
    }
}
