package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.boss.IsoldeEntity;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.entity.EssenceOrbEntity;
import com.lanletix.sealedsouls.entity.SummonedHusk;
import com.lanletix.sealedsouls.entity.SummonedSkeleton;
import com.lanletix.sealedsouls.entity.SummonedZombie;
import com.lanletix.sealedsouls.network.SyncLevelDataPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sistema de Star Essence:
 * - No morte: jogador perde 20% da essencia (arredondado pra cima).
 *   Se morto por outro jogador, o killer ganha essa quantidade.
 * - No kill de mob: spawna essence orb flutuante.
 *
 * Regras de outorgacao:
 * - Nao da essencia por mortes de entidades invocadas pelo jogador.
 * - Mobs de spawner valem essencia so com a Config habilitada.
 */
@EventBusSubscriber(modid = "sealedsouls")
public class StarEssenceHandler {

    private static final double DEATH_ESSENCE_LOSS_PERCENT = 0.20;
    /** Tag marcada em onFinalizeSpawn para mobs vindos de spawner. */
    private static final String SPAWNER_TAG = "sealedsouls_from_spawner";

    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();

        // Caso 1: jogador morreu
        if (entity instanceof Player victim) {
            onPlayerDeath(victim, event);
            return;
        }

        // Caso 2: mob morreu e foi morto pelo jogador -> spawna orb
        if (!(event.getSource().getEntity() instanceof Player killer)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Mobs invocados pela classe/skills do jogador nao geram essence.
        if (entity instanceof SummonedZombie
                || entity instanceof SummonedSkeleton
                || entity instanceof SummonedHusk) return;
        // Mobs de spawner so concedem essencia se a Config estiver ativa.
        if (entity.getPersistentData().getBoolean(SPAWNER_TAG) && !Config.on(Config.ESSENCE_FROM_SPAWNERS)) {
            return;
        }

        boolean isBoss = isBoss(entity);
        long baseEssence = calculateEssence(entity, killer, isBoss);
        if (baseEssence <= 0) return;

        EssenceOrbEntity.spawn(level,
                entity.position().add(0, entity.getBbHeight() * 0.5, 0),
                baseEssence,
                isBoss);
    }

    /** Marca entidades que vieram de spawner para uso em onEntityDeath. */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        MobSpawnType type = event.getSpawnType();
        if (type == MobSpawnType.SPAWNER || type == MobSpawnType.TRIAL_SPAWNER) {
            event.getEntity().getPersistentData().putBoolean(SPAWNER_TAG, true);
        }
    }

    private static void onPlayerDeath(Player victim, LivingDeathEvent event) {
        PlayerLevelData victimData = PlayerLevelData.get(victim);
        if (victimData == null) return;

        long victimEssence = victimData.getStarEssence();
        if (victimEssence <= 0) return;

        long lost = (long) Math.ceil(victimEssence * DEATH_ESSENCE_LOSS_PERCENT);
        if (lost <= 0) return;

        victimData.spendStarEssence(lost);
        syncEssence(victim, victimData);

        boolean killedByPlayer = event.getSource().getEntity() instanceof Player killer
                && killer != victim;
        if (killedByPlayer) {
            Player killer = (Player) event.getSource().getEntity();
            PlayerLevelData killerData = PlayerLevelData.get(killer);
            if (killerData != null) {
                killerData.addStarEssence(lost);
                syncEssence(killer, killerData);
                killer.displayClientMessage(Component.translatable(
                        "message.sealedsouls.essence.stolen", lost, victim.getName()
                ), true);
            }
        }

        victim.displayClientMessage(Component.translatable(
                "message.sealedsouls.essence.lost_on_death", lost
        ), true);
    }

    public static void syncEssence(Player player, PlayerLevelData data) {
        if (!(player instanceof ServerPlayer sp)) return;
        SyncLevelDataPacket packet = new SyncLevelDataPacket(
                sp.getUUID(),
                data.getStarEssence(),
                data.getLevel(),
                data.getAvailablePoints(),
                data.getStats()
        );
        PacketDistributor.sendToPlayer(sp, packet);
    }

    private static boolean isBoss(LivingEntity entity) {
        return entity instanceof EnderDragon
                || entity instanceof WitherBoss
                || entity instanceof IsoldeEntity;
    }

    /**
     * Formula:
     * - Hostil: 40 + (maxHealth / 3)
     * - Animal nao hostil: 20 + (maxHealth / 6)
     * - Outros: 10 + (maxHealth / 10)
     * - Boss: 500 + (maxHealth * 2.5)
     * Variacao +-20% via random + bonus de Luck + bonus por level do player.
     */
    private static long calculateEssence(LivingEntity entity, Player killer, boolean isBoss) {
        float hp = entity.getMaxHealth();
        boolean isHostile = entity instanceof Monster;
        boolean isNeutral = entity instanceof Animal && !isHostile;
        long base;
        if (isBoss) {
            base = 500 + (long) (hp * 2.5);
        } else if (isHostile) {
            base = 40 + (long) (hp / 3.0f);
        } else if (isNeutral) {
            base = 20 + (long) (hp / 6.0f);
        } else {
            base = 10 + (long) (hp / 10.0f);
        }

        // Variacao +-20%
        float randomFactor = 0.8f + entity.getRandom().nextFloat() * 0.4f;
        double total = base * randomFactor;

        // Bonus de Luck: cada ponto de luck soma 12%.
        double luck = killer.getAttributeValue(Attributes.LUCK);
        double luckBonus = 1.0 + Math.max(0, luck) * 0.12;
        // Bonus por level do jogador: +2% por nivel
        PlayerLevelData killerData = PlayerLevelData.get(killer);
        int killerLevel = killerData != null ? killerData.getLevel() : 1;
        double levelBonus = 1.0 + (killerLevel * 0.02);

        total *= luckBonus * levelBonus;

        return (long) total;
    }
}
