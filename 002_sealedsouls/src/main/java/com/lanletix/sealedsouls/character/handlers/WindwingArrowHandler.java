package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.character.WindwingAbilities;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Handles Windwing's arrow-related abilities and passives.
 *
 * - Newly spawned arrows get the physical stat damage bonus
 * - Newly spawned arrows get +25% damage while airborne (Windwing = aerial advantage)
 * - Tailwind: arrows fly 30% faster
 * - Updraft: arrows have no gravity and deal splash damage on impact
 * - Tracked arrows are discarded after 12 seconds (12000 ms)
 */
@EventBusSubscriber(modid = "sealedsouls")
public class WindwingArrowHandler {

    /**
     * The key is the arrow UUID and the value is wall-clock spawn time. Entries leave only through
     * onLevelTick once the lifetime has passed, whether or not the arrow still exists.
     */
    private static final Map<UUID, Long> ARROW_SPAWN_TIME = new HashMap<>();
    private static final float SPLASH_BASE_DAMAGE = 2f;

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only Arrow instances are handled; other AbstractArrow types such as tridents are
        // ignored.
        if (!(event.getEntity() instanceof Arrow arrow)) return;

        if (!(arrow.getOwner() instanceof Player player)) return;

        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        if (characterId == null || !characterId.equalsIgnoreCase("windwing")) return;

        // Track arrow spawn time for lifetime management
        ARROW_SPAWN_TIME.put(arrow.getUUID(), System.currentTimeMillis());

        // Damage bonuses only apply to newly spawned arrows that can still be picked up
        if (arrow.pickup != AbstractArrow.Pickup.DISALLOWED && !(event.loadedFromDisk())) {
            // === Apply damage bonus for physical stat ===
            double physBonus = DamageCalculator.getPhysicalDamageBonus(player);
            // The pickup and loadedFromDisk check above keeps an arrow that rejoins from a saved
            // chunk from getting this bonus a second time.
            if (physBonus != 0) {
                arrow.setBaseDamage(arrow.getBaseDamage() + physBonus);
            }

            // === Aerial Hunter passive: arrows get +25% damage while airborne ===
            // Windwing = aerial advantage; airborne status is checked via isAirborne()
            if (!event.getLevel().isClientSide() && WindwingAbilities.isAirborne(player)) {
                // The flat physical bonus is added first, so it is scaled too: base 2.0 plus bonus
                // 1.0 gives 3.0, then 3.75.
                arrow.setBaseDamage(arrow.getBaseDamage() * 1.25);
                // Visually indicate the aerial bonus with a cloud puff at spawn
                if (event.getLevel() instanceof ServerLevel sl) {
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            arrow.getX(), arrow.getY(), arrow.getZ(),
                            3, 0.1, 0.1, 0.1, 0.02);
                }
            }
        }

        // === Tailwind ability: arrows fly 30% faster ===
        if (WindwingAbilities.isTailwindActive(player)) {
            var directionality = arrow.getDeltaMovement();
            // Tailwind runs before Updraft, so Updraft's 1.5 minimum is checked against the
            // boosted speed: 1.0 becomes 1.3 and is then raised to 1.5, while 2.0 becomes 2.6 and
            // stays. This block sits outside the pickup and loaded-from-disk check, so reloaded
            // arrows are sped up again.
            arrow.setDeltaMovement(
                    directionality.x * 1.3,
                    directionality.y * 1.3,
                    directionality.z * 1.3
            );
        }

        // === Updraft ability: empowered arrows have no gravity and a minimum speed ===
        if (WindwingAbilities.isUpdraftActive(player)) {
            arrow.setNoGravity(true);
            var currentMotion = arrow.getDeltaMovement();
            double len = currentMotion.length();
            // A near-still arrow has no usable direction, so it keeps its motion and only loses
            // gravity.
            if (len > 0.01) {
                var dir = currentMotion.normalize();
                // Speed is in blocks per tick; faster arrows keep their speed.
                double newSpeed = Math.max(1.5, len);
                arrow.setDeltaMovement(
                        dir.x * newSpeed,
                        dir.y * newSpeed,
                        dir.z * newSpeed
                );
            }
        }
    }

    /**
     * Handle arrow impacts for Windwing.
     * Deals splash damage around the impact point while Updraft is active.
     */
    @SubscribeEvent
    public static void onArrowImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof Arrow arrow)) return;

        if (!(arrow.getOwner() instanceof Player player)) return;

        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        if (characterId == null || !characterId.equalsIgnoreCase("windwing")) return;

        // === Splash Damage: Windwing splash on impact while Updraft is active ===
        if (WindwingAbilities.isUpdraftActive(player)) {
            Vec3 impactPos = arrow.position();
            double radius = 1.5;

            // Visual: updraft shockwave at impact point
            if (player.level() instanceof ServerLevel sl) {
                VfxUtil.shockwave(sl, impactPos, radius, 4, VfxUtil.dust(0x7FC8FF, 1.0f));
                // Additional cloud puffs for wind feel
                for (int i = 0; i < 30; i++) {
                    double ox = impactPos.x + (player.getRandom().nextDouble() - 0.5) * (radius * 2);
                    double oz = impactPos.z + (player.getRandom().nextDouble() - 0.5) * (radius * 2);
                    double oy = impactPos.y + player.getRandom().nextDouble() * 0.5;
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            ox, oy, oz, 1, (player.getRandom().nextDouble() - 0.5) * 0.2,
                            0.05, (player.getRandom().nextDouble() - 0.5) * 0.2, 0.02);
                }
                for (int i = 0; i < 15; i++) {
                    double ox = impactPos.x + (player.getRandom().nextDouble() - 0.5) * 2.5;
                    double oz = impactPos.z + (player.getRandom().nextDouble() - 0.5) * 2.5;
                    double oy = impactPos.y + player.getRandom().nextDouble() * 0.3;
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                            ox, oy, oz, 1, (player.getRandom().nextDouble() - 0.5) * 0.1,
                            0.05, (player.getRandom().nextDouble() - 0.5) * 0.1, 0.01);
                }
            }

            // Area damage to nearby enemies
            AABB splashArea = AABB.ofSize(impactPos, radius * 2, radius * 2, radius * 2);
            List<LivingEntity> targets = player.level().getEntitiesOfClass(
                    LivingEntity.class, splashArea,
                    e -> e != player && e != arrow.getOwner() && e.isAlive()
            );

            // Splash damage gets the physical bonus but not the airborne multiplier. A bonus of
            // 1.5 gives 3.5 per target.
            float splashDamage = SPLASH_BASE_DAMAGE + (float) DamageCalculator.getPhysicalDamageBonus(player);

            Entity directHit = event.getRayTraceResult() instanceof net.minecraft.world.phys.EntityHitResult ehr
                    ? ehr.getEntity() : null;

            for (LivingEntity target : targets) {
                // The entity hit directly already takes the arrow's own damage, so it is left out
                // of the splash.
                if (target == directHit) continue;
                // The box is a cube 3 blocks wide; this trims its corners to a sphere of radius
                // 1.5, a squared distance of 2.25.
                if (target.distanceToSqr(impactPos) > radius * radius) continue;
                if (WindwingAbilities.isAlly(player, target)) continue;

                // The damage source names the arrow as the direct cause and the player as the
                // attacker.
                target.hurt(player.damageSources().arrow(arrow, player), splashDamage);

                // hit cloud puffs on each impact target
                if (player.level() instanceof ServerLevel slib) {
                    slib.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            target.getX(), target.getY() + 0.5, target.getZ(),
                            8, 0.5, 0.5, 0.5, 0.05);
                    slib.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                            target.getX(), target.getY() + 0.5, target.getZ(),
                            5, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }
    }

    /**
     * Track and manage arrow lifetimes.
     * Discards tracked Windwing arrows once they exceed their lifetime.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        // Cleanup every second
        if (serverLevel.getGameTime() % 20 != 0) return;

        long currentTime = System.currentTimeMillis();
        // Removal is deferred so the map is not changed while its entry set is being iterated.
        List<UUID> toRemove = new java.util.ArrayList<>();

        // Find arrows that have exceeded their lifetime (12 seconds = 12000 ms)
        for (var entry : ARROW_SPAWN_TIME.entrySet()) {
            long spawnTime = entry.getValue();
            // Lifetime is measured in wall-clock milliseconds, not game ticks.
            if (currentTime - spawnTime > 12000) {
                UUID arrowId = entry.getKey();
                // Try to find and remove the entity
                for (ServerLevel level : serverLevel.getServer().getAllLevels()) {
                    if (level.getEntity(arrowId) instanceof Arrow arrow) {
                        arrow.remove(Entity.RemovalReason.DISCARDED);
                        break;
                    }
                }
                // The id is dropped even when no entity is found, because the arrow is already
                // gone.
                toRemove.add(arrowId);
            }
        }

        // Clean up the tracking map
        for (UUID uuid : toRemove) {
            ARROW_SPAWN_TIME.remove(uuid);
        }
    }

    /**
     * Handle incoming damage to a Windwing player.
     * Notifies the abilities of the hit and checks whether Updraft is interrupted.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        if (characterId == null || !characterId.equalsIgnoreCase("windwing")) return;

        // Track that player was just damaged
        WindwingAbilities.onPlayerDamaged(player);

        // Check if Updraft should be interrupted by this damage
        float damageAmount = event.getAmount();
        WindwingAbilities.shouldInterruptUpdraft(player, damageAmount);
    }
}
