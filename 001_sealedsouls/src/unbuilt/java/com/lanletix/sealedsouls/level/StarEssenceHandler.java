/*
 * Turns entity deaths into star essence. A player's death takes a share of that player's essence.
 * The share goes to a different player who caused the death, and both sides get an overlay
 * message. Any other death caused by a player spawns an essence orb. Its amount depends on the
 * victim's type and max health, a random factor, and the killer's luck and level. Changed totals
 * are pushed to the client through syncEssence.
 */
package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.entity.EssenceOrbEntity;
import com.lanletix.sealedsouls.entity.SummonedHusk;
import com.lanletix.sealedsouls.entity.SummonedSkeleton;
import com.lanletix.sealedsouls.entity.SummonedZombie;
import com.lanletix.sealedsouls.network.SyncLevelDataPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sealedsouls")
public class StarEssenceHandler {
    // Percentage of star essence lost when a player dies.
    private static final double DEATH_ESSENCE_LOSS_PERCENT = 0.20;

    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();

        // Handle player death (PvP / any player death)
        if (entity instanceof Player victim) {
            // Player deaths are handled whoever or whatever caused them, and the orb and minion
            // rules below do not apply.
            onPlayerDeath(victim, event);
            return;
        }

        // Only give essence when a player kills an entity
        Entity killer = event.getSource().getEntity();
        // The source's causing entity is used, so a player who shot a projectile counts as the
        // killer.
        if (!(killer instanceof Player player)) return;

        if (!(entity.level() instanceof ServerLevel level)) return;

        // Summoned minions give no essence
        if (entity instanceof SummonedZombie || entity instanceof SummonedSkeleton || entity instanceof SummonedHusk) {
            return;
        }

        // Only the ender dragon and the wither count as bosses; the flag also goes to the orb.
        boolean isBoss = isBoss(entity);
        long essence = calculateEssence(entity, player, isBoss);
        if (essence <= 0) return;

        // The orb appears at half the victim's bounding-box height.
        EssenceOrbEntity.spawn(level, entity.position().add(0, entity.getBbHeight() * 0.5, 0), essence, isBoss);
    }

    private static void onPlayerDeath(Player victim, LivingDeathEvent event) {
        PlayerLevelData victimData = PlayerLevelData.get(victim);
        if (victimData == null) return;

        long victimEssence = victimData.getStarEssence();
        if (victimEssence <= 0) return;

        // Rounded up, so any positive balance loses at least 1: 7 essence loses ceil(1.4) = 2 and
        // 100 loses 20.
        long lost = (long) Math.ceil(victimEssence * DEATH_ESSENCE_LOSS_PERCENT);
        if (lost <= 0) return;

        victimData.spendStarEssence(lost);
        syncEssence(victim, victimData);

        // The killer != victim check keeps self-caused deaths from paying back to the victim; the
        // loss still applies.
        boolean killedByPlayer = event.getSource().getEntity() instanceof Player killer && killer != victim;
        if (killedByPlayer) {
            Player killer = (Player) event.getSource().getEntity();
            PlayerLevelData killerData = PlayerLevelData.get(killer);
            if (killerData != null) {
                killerData.addStarEssence(lost);
                syncEssence(killer, killerData);
                killer.displayClientMessage(Component.literal("\u00A76 +" + lost + " \u00A76\u0417\u0432\u0451\u0437\u0434\u043D\u043E\u0439 \u042D\u0441\u0441\u0435\u043D\u0446\u0438\u0438 \u00A76(\u043E\u0442\u043D\u044F\u0442\u043E \u0443 \u00A7f" + victim.getName().getString() + "\u00A76)"), true);
            }
        }

        // The victim gets the loss message whenever essence was taken, whether or not anyone
        // received it.
        victim.displayClientMessage(Component.literal("\u00A76 -" + lost + " \u00A76\u0417\u0432\u0451\u0437\u0434\u043D\u043E\u0439 \u042D\u0441\u0441\u0435\u043D\u0446\u0438\u0438 \u00A76(20% \u043F\u0440\u0438 \u0441\u043C\u0435\u0440\u0442\u0438)"), true);
    }

    /**
     * Sends the whole level record, so level, points and stats on the client are refreshed along
     * with essence.
     */
    public static void syncEssence(Player player, PlayerLevelData data) {
        if (player instanceof ServerPlayer serverPlayer) {
            SyncLevelDataPacket packet = new SyncLevelDataPacket(
                serverPlayer.getUUID(),
                data.getStarEssence(),
                data.getLevel(),
                data.getAvailablePoints(),
                data.getStats()
            );
            PacketDistributor.sendToPlayer(serverPlayer, packet);
        }
    }

    private static boolean isBoss(LivingEntity entity) {
        return entity instanceof EnderDragon || entity instanceof WitherBoss;
    }

    /**
     * Worked example: a Monster with 20 max health gets base 40 + 6 = 46. The random factor of 0.8
     * to 1.2 gives 36.8 to 55.2. With luck 0 and killer level 10 (×1.2), truncation yields 44 to
     * 66. A boss with 200 max health starts at 500 + 500 = 1000.
     */
    private static long calculateEssence(LivingEntity entity, Player killer, boolean isBoss) {
        float hp = entity.getMaxHealth();

        boolean isHostile = entity instanceof Monster;
        // Animals that are not Monsters use the neutral tier; anything that is neither lands in
        // the last tier.
        boolean isNeutral = entity instanceof Animal && !isHostile;

        long base;
        if (isBoss) {
            // Boss: HP-scaled bonus
            base = 500L + (long)(hp * 2.5);
        } else if (isHostile) {
            // Hostile mob: HP-scaled
            base = 40L + (long)(hp / 3.0f);
        } else if (isNeutral) {
            // Passive/neutral mob
            base = 20L + (long)(hp / 6.0f);
        } else {
            // Other
            base = 10L + (long)(hp / 10.0f);
        }

        // Some randomness
        float randomFactor = 0.8f + entity.getRandom().nextFloat() * 0.4f;
        double total = base * randomFactor;

        // Small Luck scaling
        double luck = killer.getAttributeValue(Attributes.LUCK);
        // Negative luck counts as 0, so luck can only raise the reward, adding 12% per point.
        double luckBonus = 1.0 + Math.max(0.0, luck) * 0.12;

        // Level bonus
        PlayerLevelData killerData = PlayerLevelData.get(killer);
        // Killers without level data count as level 1, a ×1.02 bonus.
        int killerLevel = killerData != null ? killerData.getLevel() : 1;
        double levelBonus = 1.0 + (killerLevel * 0.02);

        total *= luckBonus * levelBonus;

        // The cast drops any fraction, so a total below 1 returns 0 and no orb spawns.
        return (long)total;
    }
}
