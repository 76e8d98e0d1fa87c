/*
 * Intercepts hits on a server-side player whose Iron Inquisitor block is active. A projectile that
 * strikes such a player is cancelled and removed before impact, and its shooter, if living, is
 * reported as blocked. Melee hits are caught later in the incoming-damage event, where the direct
 * attacker is reported instead. Both handlers share only the blocking check.
 */
package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.character.IronInquisitorAbilities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class IronInquisitorBlockHandler {

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof Projectile projectile)) return;
        // Misses and block hits carry no entity, so only entity hits go on.
        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit)) return;
        if (!(entityHit.getEntity() instanceof ServerPlayer defender)) return;

        if (!IronInquisitorAbilities.isBlocking(defender)) return;

        // Сохраняем ссылку на стрелка до уничтожения проектиля.
        Entity shooterEntity = projectile.getOwner();

        // Cancelling stops the impact, and discarding also takes the projectile out of the world.
        event.setCanceled(true);
        projectile.discard();

        if (shooterEntity instanceof LivingEntity shooter) {
            IronInquisitorAbilities.onProjectileBlocked(defender, shooter);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer defender)) return;
        if (!IronInquisitorAbilities.isBlocking(defender)) return;

        // Урон от проектилей уже обработан в onProjectileImpact.
        // Здесь только ближний бой: направленный источник = атакер.
        if (!(event.getSource().getDirectEntity() instanceof LivingEntity attacker)) return;
        // Skips damage that the defender dealt to itself.
        if (attacker == defender) return;

        IronInquisitorAbilities.onMeleeBlocked(defender, attacker);
    }
}
